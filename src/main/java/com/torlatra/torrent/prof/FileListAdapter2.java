package com.torlatra.torrent.prof;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlatra.atorrent.utils.FileSize;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists File rows. Directories are bold in the primary text color with an empty size; files use
 * the secondary color and a formatted size.
 */
class FileListAdapter2 extends ArrayAdapter
{
	final Context context;
	private int directoryColor;
	private int fileColor;

	public FileListAdapter2(Context context, int textViewResourceId,
			ArrayList files)
	{
		super(context, textViewResourceId, files);
		this.context = context;
		// Index 0 is the secondary color used for files and index 1 the primary color for
		// directories. The literal fallbacks apply when the theme lacks the attribute.
		TypedArray localTypedArray = context.getTheme().obtainStyledAttributes(
				new int[] {
						android.R.attr.textColorSecondary, android.R.attr.textColorPrimary
				});
		this.fileColor = localTypedArray.getColor(0, 10526880);
		this.directoryColor = localTypedArray.getColor(1, 16777215);
		// The TypedArray is recycled once both colors have been read.
		localTypedArray.recycle();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Reuses a recycled row and inflates only when none is given.
		if (rowView == null) {
			LayoutInflater localLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = localLayoutInflater.inflate(R.layout.directory_item, null);
		}
		File localFile = (File) getItem(position);
		// A null item leaves a recycled row showing its previous content.
		if (localFile != null) {
			TextView nameView = (TextView) rowView.findViewById(R.id.filename);
			TextView localTextView2 = (TextView) rowView.findViewById(R.id.size);
			String str = localFile.getName();
			if (str.startsWith("/")) {
				str = str.substring(1);
			}
			nameView.setText(localFile.getName());
			if (localFile.isDirectory()) {
				nameView.setTextColor(this.directoryColor);
				nameView.setTypeface(Typeface.DEFAULT_BOLD);
				localTextView2.setText("");
			} else {
				nameView.setTextColor(this.fileColor);
				nameView.setTypeface(Typeface.DEFAULT);
				localTextView2.setText(FileSize.fromBytes(localFile.length(), 3).format());
			}
		}
		return rowView;
	}
}
