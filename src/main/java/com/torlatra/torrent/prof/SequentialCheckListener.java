/*
 * Applies the details tab's sequential toggle: it updates the fragment's DownloadInfo and the
 * matching entry from MainView.getAllAdapter(), then sends message 21 to the client service with
 * the torrent id as arg1 and a "sequential" boolean.
 */
package com.torlatra.torrent.prof;

import android.os.Message;
import android.widget.CompoundButton;

class SequentialCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final DownloadOverviewFragment screen;

	SequentialCheckListener(DownloadOverviewFragment screen)
	{
		this.screen = screen;
	}

	public void onCheckedChanged(CompoundButton checkBox,
			boolean enabled)
	{
		screen.info.setSequential(enabled);
		MainView.getAllAdapter().findById(screen.info.getInfoId())
				.setSequential(enabled);
		Message msg = Message.obtain(null,
				21, screen.info.getInfoId(),
				0);
		msg.getData().putBoolean("sequential", enabled);
		MainView.instance.clientService.send(msg);
	}
}
