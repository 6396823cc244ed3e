/*
 * Settings screen built from R.xml.preferences. onCreate publishes the static instance and
 * context, shows the version, gives the download folder a default and creates it, and sends folder
 * clicks, and paid-setting clicks when the feature flag is off, to PreferenceClickListener. Four
 * number lists get custom-value handling through customValue, buildSummary and createInputDialog.
 * Dialogs 2 and 3 come from onCreateDialog, and the folder picker's answer comes back through
 * onActivityResult.
 */
package com.torlatra.torrent.prof;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.google.code.dvsrc.FeatureFlags;
import com.torlatra.atorrent.utils.TorrentUtils;

import java.io.File;

/**
 * Settings screen. Changes reach the app preferences and the service through MainView's
 * PreferenceChangeListener.
 */
public class PreferenceView
	extends PreferenceActivity
{
	/**
	 * Cleared in onDestroy only if it still points to the closing screen, so a newer screen keeps
	 * its entry.
	 */
	public static PreferenceView instance;
	/** Context of the open screen, for the custom-value dialogs. */
	public static Context appContext;
	
	/**
	 * Request code matched in onActivityResult to recognise the folder picker's answer.
	 */
	public static int REQUEST_SELECT_FOLDER = 401;
	
	EditTextPreference folderPreference;
	/** The paid settings: proxy type, battery limit, auto-trackers and proxy host. */
	DialogPreference firstPreference, secondPreference, thirdPreference, fourthPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		instance = this;
		appContext = this;
		
		addPreferencesFromResource(R.xml.preferences);
		
		Preference pref = findPreference("version");
		com.torlatra.atorrent.utils.VersionInfo ver;
		ver = TorrentUtils.getAppInfo(this);
		pref.setTitle(getString(R.string.version, ver.versionName));
		pref.setSummary(getString(R.string.code, ver.versionCode));
		// Disabled so the version row is information only.
		pref.setEnabled(false);
		folderPreference =(EditTextPreference)findPreference("default_folder");
		
		// The default is the external storage path plus "/Download".
		folderPreference.setDefaultValue(Environment.getExternalStorageDirectory().getPath().toString()+"/Download");
		
		// If that folder is missing it is created; mkdir makes only the last directory.
		if (!(new File(Environment.getExternalStorageDirectory().getPath().toString(), "Download")).exists())
		{
			(new File(Environment.getExternalStorageDirectory().getPath().toString(), "Download")).mkdir();
		}
		// The summary shows the folder currently stored.
		folderPreference.setSummary(folderPreference.getText());
		
		PreferenceClickListener clickListener = new PreferenceClickListener(this);
		folderPreference.setOnPreferenceClickListener(clickListener);
		firstPreference = (DialogPreference) findPreference("proxy_types");
		secondPreference = (DialogPreference) findPreference("batteryLevel");
		thirdPreference = (DialogPreference) findPreference("autotrackers");
		fourthPreference = (DialogPreference) findPreference("proxy_host");
		// Unpaid, the paid settings open the "no pro" notice instead of their editor.
		if (!FeatureFlags.isEnabled())
		{
			firstPreference.setOnPreferenceClickListener(clickListener);
			secondPreference.setOnPreferenceClickListener(clickListener);
			thirdPreference.setOnPreferenceClickListener(clickListener);
			fourthPreference.setOnPreferenceClickListener(clickListener);
		}

		// For example the list "global_max_download_choice" edits the value stored as
		// "global_max_download".
		customValue("global_max_download", R.array.speed_limit_values);
		customValue("global_max_upload", R.array.speed_limit_values);
		customValue("maxConnectionsPerDownlaod", R.array.connections_values);
		customValue("max_downloads", R.array.max_downloads_values);

		findPreference("stop_service").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the stop-service confirmation built under id 2 in onCreateDialog.
				showDialog(2);
				return true;
			}
		});

		updateNotifyColorSummary(MainView.getAppPreferences(this));
	}

	/**
	 * The list (key + "_choice") of a setting whose "-1" entry takes a typed number; the setting
	 * itself is stored under key.
	 */
	private void customValue(String key, int valuesArray)
	{
		ListPreference list = (ListPreference) findPreference(key + "_choice");
		// The value saved under key wins; the list's own value is used only while key has never
		// been saved.
		String value = MainView.getAppPreferences(this).getString(key, list.getValue());
		// The summary lookup is done on the "_choice" list, since buildSummary receives the list's
		// key.
		list.setSummary(buildSummary(this, value, list.getKey()));
		list.setOnPreferenceChangeListener(new CustomValueChangeListener(this, list, key, list.getTitle().toString(),
				new ArrayValueValidator(this, valuesArray)));
	}

	@Override
	protected void onDestroy()
	{
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/** The entry shown for a list value, or the typed number itself. */
	public static String buildSummary(PreferenceView view, String value, String key)
	{
		ListPreference list = (ListPreference) view.findPreference(key);
		int index = list.findIndexOfValue(value);
		// If "50" is an entry at index 2, its label is returned; "-1" or a typed "75" with no
		// entry is shown as the number itself.
		if (index >= 0 && !"-1".equals(value))
			return list.getEntries()[index].toString();
		return value;
	}

	/** The dialog where a custom value is typed. */
	public static Dialog createInputDialog(PreferenceView view, EditText input, DialogInterface.OnClickListener okListener)
	{
		// Only number input is offered, so the typed value is digits.
		input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		return new AlertDialog.Builder(view)
				.setView(input)
				.setPositiveButton(R.string.ok, okListener)
				.setNegativeButton(R.string.cancel, new CancelDialogListener(view))
				.create();
	}

	/** 2: confirm stopping the service; 3: the paid feature notice. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				return new AlertDialog.Builder(this)
						.setMessage(R.string.stop_service_question)
						.setPositiveButton(R.string.yes, new StopServiceClickListener(this))
						.setNegativeButton(R.string.no, new CancelDialogListener(this))
						.create();
			case 3:
				return new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_noPro_title)
						.setMessage(R.string.dialog_noPro_summary)
						.setPositiveButton(R.string.ok, new CancelDialogListener(this))
						.create();
		}
		// Ids other than 2 and 3 go to the default handling.
		return super.onCreateDialog(id);
	}
	
	void updateNotifyColorSummary(SharedPreferences prefs)
	{
        // "default" is used when no colour was ever saved.
        String value = prefs.getString("notifyTextColor", "default");
        
        String[] values = getResources().getStringArray(R.array.notify_text_colors_values);
        for (int i = 0; i < values.length; ++i)
        {
        	// The value and label arrays run in parallel, so the match index picks the label; with
        	// no match the summary stays unchanged.
        	if (values[i].equals(value))
        	{
                String labels[] = getResources().getStringArray(R.array.notify_text_colors);
        		findPreference("notifyTextColor").setSummary(labels[i]);
        		break;
        	}
        }
        
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the request code and a "path" extra are checked; the result code is not.
		if (REQUEST_SELECT_FOLDER == requestCode) {
			if(intent != null && intent.hasExtra("path")) {
				Bundle bundle = intent.getExtras();						
				String path = bundle.getString("path");

				// setText stores the new folder, and the summary is refreshed from the stored
				// text.
				folderPreference.setText(path);
				folderPreference.setSummary(folderPreference.getText());
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
