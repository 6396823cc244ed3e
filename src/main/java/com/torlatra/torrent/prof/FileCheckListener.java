/*
 * Connects one row's checkbox to the adapter's OnItemCheckedListener, reporting the row position
 * captured at bind time and the new state; no call is made when the adapter has no listener.
 */
package com.torlatra.torrent.prof;

import android.widget.CompoundButton;

class FileCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final CheckableFileListAdapter adapter;

	final int position;

	FileCheckListener(CheckableFileListAdapter adapter, int pos)
	{
		this.adapter = adapter;

		this.position = pos;
	}

	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		if (this.adapter.checkListener != null)
			this.adapter.checkListener.onItemChecked(this.position, isChecked);
	}
};
