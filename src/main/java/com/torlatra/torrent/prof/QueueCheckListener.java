package com.torlatra.torrent.prof;

import android.os.Message;
import android.widget.CompoundButton;

class QueueCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final DownloadOverviewFragment s;

	QueueCheckListener(DownloadOverviewFragment s)
	{
		this.s = s;
	}

	/**
	 * Updates both the fragment's info and the shared list entry, then sends message 22 with the
	 * torrent id as arg1 and the flag under "queue_download".
	 */
	public void onCheckedChanged(CompoundButton checkBox, boolean enabled) {
		this.s.info.setQueueFiles(enabled);
		MainView.getAllAdapter().findById(s.info.getInfoId())
				.setQueueFiles(enabled);
		Message localMessage = Message.obtain(null,
				22, this.s.info.getInfoId(), 0);
		localMessage.getData().putBoolean("queue_download", enabled);
		MainView.instance.clientService.send(
				localMessage);
	}
	
}
