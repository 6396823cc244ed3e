/*
 * Dialog click handler that checks external storage again: when it is mounted it rebuilds the main
 * layout, otherwise it finishes the activity, whichever button was pressed.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Environment;

class StorageCheckClickListener implements OnClickListener{
	
	final MainView mainView;
	
	StorageCheckClickListener(MainView mainView){
		this.mainView = mainView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			mainView.initMainLayout();
		} else {
			mainView.finish();
		}		
	}
}
