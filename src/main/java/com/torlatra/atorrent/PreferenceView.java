package com.torlatra.atorrent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.torlatra.torrent.prof.R;

import java.io.File;

/**
 * Settings screen. It also receives DHT status from the client service to show on the "useDht"
 * entry.
 */
public class PreferenceView
	extends PreferenceActivity
	implements com.torlatra.atorrent.ClientService.DhtStatusListener
	
{
	public static PreferenceView instance;
	
	/**
	 * Request code for the folder picker; onActivityResult acts only on results carrying it.
	 */
	public static int folderRequestCode = 401;
	
	com.torlatra.atorrent.ClientService.ServiceBinder clientService;
	
	EditTextPreference defaultFolderPref;
	
	@Override
	protected void onDestroy()
	{
		// Undoes the listener registration and service binding made in onCreate, so this relies on
		// onCreate having completed.
		MainView.getCommonPrefs(this).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		this.clientService.unbind();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		instance = this;
		MainView.getCommonPrefs(this);
		
		addPreferencesFromResource(R.xml.preferences);
		
		// The incoming-connections option is taken out of "downloading_rules", so it never shows.
		Preference pref = findPreference("enableIncomingConnections");
		PreferenceCategory category = (PreferenceCategory)findPreference("downloading_rules");
		category.removePreference(pref);
		// The version entry shows name and code and is disabled, so it can't be clicked.
		pref = findPreference("version");
		com.torlatra.atorrent.utils.VersionInfo ver;
		ver = com.torlatra.atorrent.utils.DeviceInfo.getVersionInfo(this);
		pref.setTitle(getString(R.string.version, ver.versionName));
		pref.setSummary(getString(R.string.code, ver.versionCode));
		pref.setEnabled(false);
		defaultFolderPref =(EditTextPreference)findPreference("default_folder");
		
		// The default folder is Download under the external storage root, e.g. /sdcard gives
		// /sdcard/Download.
		defaultFolderPref.setDefaultValue(Environment.getExternalStorageDirectory().getPath().toString()+"/Download");
		
		// Created when missing so the default folder exists on disk.
		if (!(new File(Environment.getExternalStorageDirectory().getPath().toString(), "Download")).exists())
		{
			(new File(Environment.getExternalStorageDirectory().getPath().toString(), "Download")).mkdir();
		}
		defaultFolderPref.setDialogLayoutResource(R.layout.def_folder);
		// Shows the stored folder; onActivityResult refreshes it after a pick.
		defaultFolderPref.setSummary(defaultFolderPref.getText());
		
		defaultFolderPref.setOnPreferenceClickListener(defaultFolderClickListener);
		
       
		pref = findPreference("libTorrent_license");
		pref.setOnPreferenceClickListener(new LicenseClickListener(this));
		
		// The binder gets this activity as its DhtStatusListener, so onDhtStateChanged can arrive
		// once bound.
		clientService = new com.torlatra.atorrent.ClientService.ServiceBinder(this, this);
		prefChangeListener = new PrefChangeListener(this);
		SharedPreferences prefs = MainView.getCommonPrefs(this);
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
		updateNotifyColorSummary(prefs);
	}
	
	Preference.OnPreferenceClickListener defaultFolderClickListener = new DefaultFolderClickListener(this);
	
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
	
	void updateNotifyColorSummary(SharedPreferences prefs)
	{
        // An unset preference counts as "default".
        String value = prefs.getString("notifyTextColor", "default");
        
        String[] values = getResources().getStringArray(R.array.notify_text_colors_values);
        // Labels are matched by index, so both arrays must list colours in the same order. With no
        // match the summary stays as it was.
        for (int i = 0; i < values.length; ++i)
        {
        	if (values[i].equals(value))
        	{
                String labels[] = getResources().getStringArray(R.array.notify_text_colors);
        		findPreference("notifyTextColor").setSummary(labels[i]);
        		break;
        	}
        }
        
	}

	/**
	 * DHT off shows the trackerless description. DHT on with zero or fewer nodes shows "not
	 * available", otherwise the count, e.g. 42 nodes.
	 */
	@Override
	public void onDhtStateChanged(int nodesCount, int peersCount)
	{
		SharedPreferences prefs = MainView.getCommonPrefs(this);
		Preference pref = findPreference("useDht");
		
		boolean useDht = prefs.getBoolean("useDht", false);
		
		CharSequence summary;
		
		if (useDht)
		{
			if (nodesCount <= 0)
				summary = this.getString(R.string.not_availiable);
			else
				summary = this.getString(R.string.nodes, nodesCount);			
		}
		else
		{
			summary = this.getString(R.string.support_for_trackerless_torrents);
		}
		
		pref.setSummary(summary);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not checked; only a returned "path" extra updates the folder.
		if (folderRequestCode == requestCode) {
			if(intent != null && intent.hasExtra("path")) {
				Bundle bundle = intent.getExtras();						
				String path = bundle.getString("path");

				defaultFolderPref.setText(path);
				defaultFolderPref.setSummary(defaultFolderPref.getText());
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
