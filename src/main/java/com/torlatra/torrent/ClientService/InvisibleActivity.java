/*
 * Shows a dialog with OK and Cancel that cannot be dismissed any other way, themed from
 * MainView.themeMode, and passes this activity to NotVpnDialogCallback to handle the choice.
 */
package com.torlatra.torrent.ClientService;

import android.app.Activity;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torlatra.torrent.MainView;
import com.torlatra.torrent.prof.R;

public class InvisibleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 1 selects the dark theme
		if (MainView.themeMode == 1)
			setTheme(R.style.Theme_aTorrent_Dark_Dialog);
		else
			setTheme(R.style.Theme_aTorrent_Light_Dialog);
		
		
		// The theme is set before super.onCreate so that the window is created with it.
		super.onCreate(savedInstanceState);

		new MaterialDialog.Builder(this)
				.content(R.string.notvp_dialog_msg)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.cancelable(false)
				.callback(new NotVpnDialogCallback(this))
				.show();
	}
}
