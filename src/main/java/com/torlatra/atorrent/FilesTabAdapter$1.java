/*
 * Click handler for the checkbox of one file row. It tells the client service whether that file
 * should be downloaded, then records the same choice in the row's FileItem (1 checked, 0 not) and
 * redraws the list.
 */
package com.torlatra.atorrent;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

class FilesTabAdapter$1 implements View.OnClickListener
{

	final FilesTabAdapter adapter;
	final int position;
	
	FilesTabAdapter$1(FilesTabAdapter filestabadapter, int i)
	{
		adapter = filestabadapter;
		position = i;
	}

	public void onClick(View v)
	{
		// Message code 16 carries the download id as arg1 and the row position as arg2; the flag
		// goes in its data bundle.
		Message message = Message.obtain(null, 16, adapter.downloadInfo.getId(), position);
		boolean checked = ((CheckBox)v).isChecked();
		System.out.println((new StringBuilder("Sending download:")).append(checked).append(" for:").append(((FileItem)adapter.getItem(position)).path).toString());
		message.getData().putBoolean("download", checked);
		MainView.instance.clientService.sendMessage(message);
		((FileItem)adapter.getItem(position)).download = checked ? 1 : 0;
		adapter.notifyDataSetChanged();
	}
}
