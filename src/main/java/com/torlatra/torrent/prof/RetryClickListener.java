/*
 * Dialog click handler that rebuilds the main screen by calling initMainLayout again, whichever
 * button was pressed.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class RetryClickListener implements OnClickListener{
	
	final MainView mainView;
	
	RetryClickListener(MainView mainView){
		this.mainView = mainView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mainView.initMainLayout();
	}
}
