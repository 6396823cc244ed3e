/*
 * Hosts the settings fragment under a toolbar and forwards picked file paths to it. While the
 * activity is started, it keeps a settings service client connected and a preference listener
 * registered. onCreate builds the client and the listener that onStart connects and registers, and
 * onStop undoes both in reverse order.
 */
package com.torlatra.torrent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torlatra.atorrent.utils.AddressUtils;
import com.torlatra.torrent.prof.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements FileSelectionListener {
	public boolean hasPendingChange = false;
	public boolean hasPendingRestart = false;
	SettingsFragment prefsFragment;
	com.torlatra.torrent.ClientService.SettingsClient service;

	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	public SettingsFragment getPrefsFragment() {
		return prefsFragment;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation lock comes from a resource flag and is set before super.onCreate, so it
		// is in place before the layout is built.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBarToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setSubtitle(R.string.menu_item_settings);
		if (savedInstanceState == null) {
			prefsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_fragment_frame, prefsFragment)
					.commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up by its frame id instead of being added a second time.
			prefsFragment = (SettingsFragment)getFragmentManager().findFragmentById(R.id.settings_fragment_frame);
		}
		service = new com.torlatra.torrent.ClientService.SettingsClient(this);
		prefsListener = new SettingsPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's home arrow acts as Back, and the event still goes on to the
				// superclass.
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Shows the no-pro dialog and leaves the button handling to BuyProDialogCallback, which is
	 * given the same activity.
	 */
	public static void showNoProDialog(final Activity activity) {
		new MaterialDialog.Builder(activity)
		.title(R.string.dialog_noPro_title)
		.content(R.string.dialog_noPro_summary)
		.positiveText(R.string.menu_string_buy_pro)
		.negativeText(R.string.cancel)
		.callback(new BuyProDialogCallback(activity))
		.show();
	}

	@Override
	public void onFileSelected(String path) {
		// Relies on prefsFragment, which onCreate sets on both a fresh start and a recreation.
		prefsFragment.applySelectedPath(path);
	}
	@Override
	protected void onStart() {
		super.onStart();
		service.connect();
		MainView.getPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	protected void onStop() {
		MainView.getPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
		service.disconnect();
		super.onStop();
	}
}
