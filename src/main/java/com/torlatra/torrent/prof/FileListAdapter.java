/*
 * Renders java.io.File items as directory_item rows and reuses convertView when one is given.
 * Directories are shown in bold in the theme's primary text color with an empty size. Files are
 * shown in the secondary text color with a size formatted through FileSize. The two colors are
 * read once, in the constructor.
 */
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

class FileListAdapter extends ArrayAdapter
{
	final Context context;
	private int directoryColor;
	private int fileColor;

	public FileListAdapter(Context context, int textViewResourceId,
			ArrayList files)
	{
		super(context, textViewResourceId, files);
		this.context = context;
		// Index 0 (textColorSecondary) becomes the file color and index 1 (textColorPrimary) the
		// directory color; the given numbers are used when the theme lacks an attribute. recycle
		// returns the TypedArray once both colors are read.
		TypedArray colors = context.getTheme().obtainStyledAttributes(
				new int[] {
						android.R.attr.textColorSecondary, android.R.attr.textColorPrimary
				});
		this.fileColor = colors.getColor(0, 10526880);
		this.directoryColor = colors.getColor(1, 16777215);
		colors.recycle();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.directory_item, null);
		}
		File file = (File) getItem(position);
		// A null item returns the row unchanged, so a recycled row keeps its previous contents.
		if (file != null) {
			TextView nameView = (TextView) rowView.findViewById(R.id.filename);
			TextView sizeView = (TextView) rowView.findViewById(R.id.size);
			String str = file.getName();
			if (str.startsWith("/")) {
				str = str.substring(1);
			}
			nameView.setText(file.getName());
			if (file.isDirectory()) {
				nameView.setTextColor(this.directoryColor);
				nameView.setTypeface(Typeface.DEFAULT_BOLD);
				sizeView.setText("");
			} else {
				nameView.setTextColor(this.fileColor);
				nameView.setTypeface(Typeface.DEFAULT);
				sizeView.setText(FileSize.fromBytes(file.length(), 3).format());
			}
		}
		return rowView;
	}
}
