/*
 * Applies the details tab's queue-files toggle: it updates the fragment's DownloadInfo and the
 * matching entry from MainView.getAllAdapter(), then sends message 22 to the client service with
 * the torrent id as arg1 and a "queue_download" boolean.
 */
package com.torlatra.torrent.prof;

import android.os.Message;
import android.widget.CompoundButton;

class QueueCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final DownloadOverviewFragment fragment;

	QueueCheckListener(DownloadOverviewFragment fragment)
	{
		this.fragment = fragment;
	}

	public void onCheckedChanged(CompoundButton checkBox, boolean enabled) {
		this.fragment.info.setQueueFiles(enabled);
		MainView.getAllAdapter().findById(fragment.info.getInfoId())
				.setQueueFiles(enabled);
		Message localMessage = Message.obtain(null,
				22, this.fragment.info.getInfoId(), 0);
		localMessage.getData().putBoolean("queue_download", enabled);
		MainView.instance.clientService.send(
				localMessage);
	}
	
}
