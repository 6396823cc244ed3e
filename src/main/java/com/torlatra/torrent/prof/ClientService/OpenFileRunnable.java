/*
 * Builds and shows a prompt saying that fileName cannot be opened. Yes starts a store search
 * through OpenFileSearchListener, while No and cancelling close the activity through the other two
 * listeners.
 */
package com.torlatra.torrent.prof.ClientService;

import android.app.AlertDialog;
import android.content.Context;

import com.torlatra.torrent.prof.R;

class OpenFileRunnable implements Runnable{
	
	final OpenSingleFileActivity activity;	
	final String fileName;
	final Context context;
	
	OpenFileRunnable(OpenSingleFileActivity _activity, Context _context, String _fileName){
		activity = _activity;
		context = _context;
		fileName = _fileName;
	}

	@Override
	public void run() {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage( context.getString(R.string.can_not_open_file_of_this_type, fileName) )
		       .setPositiveButton("Yes", new OpenFileSearchListener(this))
		       .setNegativeButton(context.getString(R.string.no), new OpenFileNegativeListener(this))
		       .setOnCancelListener(new OpenFileCancelListener(this));
		AlertDialog alert = builder.create();
		
		// Any Throwable from show is only printed; the dialog then does not appear and the
		// activity stays open.
		try {
			alert.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
