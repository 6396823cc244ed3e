/*
 * Hosts a dialog-themed activity that shows one alert with OK and Cancel, passing each button and
 * any cancellation to its own listener built on this activity.
 */
package com.torlatra.atorrent.ClientService;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.google.code.dvsrc.ThemeUtils;
import com.torlatra.atorrent.MainView;
import com.torlatra.torrent.prof.R;

public class InvisibleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dark dialog style is used only when themeMode is 1 and the system also reports a
		// dark theme.
		if ((MainView.themeMode == 1) && ThemeUtils.isDarkTheme(this)) {
			setTheme(R.style.Theme_aTorrent_Dark_Dialog);
		} else {
			setTheme(R.style.Theme_aTorrent_Light_Dialog);
		}
		// The theme is set before super.onCreate so that the chosen style applies.
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.notvp_dialog_msg);
		builder.setPositiveButton(R.string.ok, new NotVpOkListener(this));
		builder.setNegativeButton(R.string.cancel, new NotVpCancelListener(this));
		builder.setOnCancelListener(new NotVpDismissListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
