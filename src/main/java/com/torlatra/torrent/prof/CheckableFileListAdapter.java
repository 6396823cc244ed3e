/*
 * Adds a checkbox to the plain file rows built by FileListAdapter. Directory rows get a hidden,
 * disabled box. Each file row's box mirrors the ListView's checked state for that position, and a
 * user toggle is passed through FileCheckListener to the OnItemCheckedListener given to the
 * constructor.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class CheckableFileListAdapter extends FileListAdapter
{
	OnItemCheckedListener checkListener = null;

	public CheckableFileListAdapter(Context context, int textViewResourceId,
			ArrayList files, OnItemCheckedListener checkListener)
	{
		super(context, textViewResourceId, files);
		this.checkListener = checkListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = super.getView(position, convertView, parent);
		ListView listView = (ListView) parent;
		File file = (File) getItem(position);
		if (file != null) {
			CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
			if (file.isDirectory()) {
				checkBox.setVisibility(View.GONE);
				checkBox.setEnabled(false);
			} else {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setEnabled(true);
				// The old listener is removed before setChecked, so restoring the state of a
				// recycled row cannot fire a listener bound to an earlier row's position.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(listView.isItemChecked(position));
				// A new listener is made for each bind because the position it reports changes
				// when the row view is reused.
				checkBox.setOnCheckedChangeListener(new FileCheckListener(this, position));
			}
		}
		return rowView;
	}
}
