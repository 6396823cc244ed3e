/*
 * Reacts to each changed setting by reading the new value and copying it into the app preferences
 * through saveStringSetting or saveBooleanSetting. Many keys are also forwarded to the client
 * service. Booleans and numbers go out through sendSetting with a numeric setting id, and strings
 * go out as a raw Message. Proxy and encryption keys only raise mainView.proxyPending or
 * encryptPending. Theme and language changes restart or recreate the activities, and a few values
 * also update static fields on MainView and DownloadInfoAdapter.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.util.Log;

import com.google.code.dvsrc.FeatureFlags;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Activity whose clientService and pending flags this listener drives; it is also the context
     * for the app preferences.
     */
    final MainView mainView;

    PreferenceChangeListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i("preference", "service got settings changed!!: " + key);
        if(key.equals("wifiOnly")){
            // Each branch reads with its own default, which applies only when the key has no
            // stored value, and stores the value before sending it.
            boolean wifiOnly=sharedPreferences.getBoolean(key, false);
            saveBooleanSetting(key, wifiOnly);
            Log.i("preference", "wifi changed: " + wifiOnly);
            mainView.clientService.sendSetting(6, wifiOnly);
            // Only switching the option off removes the NoWifiConnection entry; switching it on
            // leaves the notification list unchanged here.
            if(!wifiOnly)
                mainView.clientService.getDownloadList().getNotifyAdapter().remove(NotificationType.NoWifiConnection);
        }
        else if(key.equals("powerOnly")){
            boolean powerOnly=sharedPreferences.getBoolean(key, false);
            saveBooleanSetting(key, powerOnly);
            Log.i("preference", "power only changed: " + powerOnly);
            mainView.clientService.sendSetting(1, powerOnly);
            // Same pattern for external power: turning it off removes NoExternalPower.
            if(!powerOnly)
                mainView.clientService.getDownloadList().getNotifyAdapter().remove(NotificationType.NoExternalPower);
        }
        else if(key.equals("shutdownWhenCompleted")){
            // Reads by the literal key name, which equals key in this branch.
            boolean shutdown = sharedPreferences.getBoolean("shutdownWhenCompleted", false);
            saveBooleanSetting(key, shutdown);
            Log.i("preference", "shutdownWhenCompleted: " + shutdown);
            mainView.clientService.sendSetting(28, shutdown);
        }
        else if(key.equals("alwaysShowIcon")) {
            // Defaults to true, unlike the flags above.
            boolean alwaysShowIcon = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, alwaysShowIcon);
            Log.i("preference", "alwaysShowIcon: " + alwaysShowIcon);
            mainView.clientService.sendSetting(7, alwaysShowIcon);
        }
        else if(key.equals("notifyTextColor")) {
            String color = sharedPreferences.getString(key, "default");
            saveStringSetting(key, color);
            Log.i("preference", "notifyTextColor: " + color);
            // A text value goes out as a raw Message rather than through sendSetting: what 6, arg1
            // 8, arg2 0, with the colour under "color" in its data bundle.
            Message msg = Message.obtain(null, 6, 8, 0);
            msg.getData().putString("color", color);
            mainView.clientService.send(msg);
        }
        else if(key.equals("maxConnectionsPerDownlaod")) {
            String sConns = sharedPreferences.getString(key, "64");
            // parseInt throws NumberFormatException for non-numeric text; otherwise the saved copy
            // is the re-formatted number, so "064" is stored as "64".
            int conns = Integer.parseInt(sConns);
            saveStringSetting(key, String.valueOf(conns));
            Log.i("preference", "max conns per download: " + conns);
            mainView.clientService.sendSetting(9, conns);
        }
        else if(key.equals("delete_deselected_files")) {
            String sVal = sharedPreferences.getString(key, "2");
            // Only stored; nothing goes to the service for this key.
            int deleteMode = Integer.parseInt(sVal);
            saveStringSetting(key, String.valueOf(deleteMode));
            Log.i("preference", "delete deselected files: " + deleteMode);
        }
        else if(key.equals("p2p_port")) {
            String sPort = sharedPreferences.getString(key, "6881");
            // parseLimit gets the text with 5, 1024, 65535 and the fallback 6881, which is also
            // the read default; its result, not the raw text, is what gets saved and sent.
            int port =  mainView.parseLimit(sPort, 5, 1024, 65535, 6881);
            saveStringSetting(key, String.valueOf(port));
            Log.i("preference", "p2p port: " + port);
            mainView.clientService.sendSetting(10, port);
        }
        else if(key.equals("dht_port")) {
            String sPort = sharedPreferences.getString(key, "43133");
            // Same handling as p2p_port, with 43133 as default and fallback, sent as setting 11.
            int port =  mainView.parseLimit(sPort, 5, 1024, 65535, 43133);
            saveStringSetting(key, String.valueOf(port));
            Log.i("preference", "dht port: " + port);
            mainView.clientService.sendSetting(11, port);
        }
        else if(key.equals("udp_tracker_port")) {
            String sPort = sharedPreferences.getString(key, "43130");
            // Same again for the UDP tracker port, default 43130, sent as setting 12.
            int port =  mainView.parseLimit(sPort, 5, 1024, 65535, 43130);
            saveStringSetting(key, String.valueOf(port));
            Log.i("preference", "udp tracker port: " + port);
            mainView.clientService.sendSetting(12, port);
        }
        else if(key.equals("global_max_download")) {
            String sLimit = sharedPreferences.getString(key, "0");
            // Limits pass 6, 0, 999999 and fallback 0 to parseLimit; 0 is also the read default.
            int limit =  mainView.parseLimit(sLimit, 6, 0, 999999, 0);
            saveStringSetting(key, String.valueOf(limit));
            Log.i("preference", "global_max_download: " + limit);
            mainView.clientService.sendSetting(13, limit);
            // The static copy is the limit times 1024, so 250 becomes 256000; a value of at most
            // 999999 gives at most 1023998976, which still fits in an int.
            MainView.globalMaxDownload = limit*1024;
        }
        else if(key.equals("global_max_upload")) {
            String sLimit = sharedPreferences.getString(key, "0");
            int limit =  mainView.parseLimit(sLimit, 6, 0, 999999, 0);
            saveStringSetting(key, String.valueOf(limit));
            Log.i("preference", "global_max_upload: " + limit);
            // Unlike the download limit, the upload limit has no static copy.
            mainView.clientService.sendSetting(14, limit);
        }
        else if(key.equals("default_folder")) {
            // The default is the external storage path plus /Download; the value is only stored.
            String val = sharedPreferences.getString(key, Environment.getExternalStorageDirectory().getPath().toString()+"/Download");
            saveStringSetting(key, String.valueOf(val));
            Log.i("preference", "default_folder: " + val);
        }
        else if(key.equals("autorun")) {
            // Stored only, not sent.
            boolean val = sharedPreferences.getBoolean(key, false);
            saveBooleanSetting(key, val);
            Log.i("preference", "autorun: " + val);
        }
        else if(key.equals("upnp")) {
            // upnp, natpmp and lsd are boolean flags that default to true and are sent as settings
            // 16, 17 and 18.
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "upnp: " + val);
            mainView.clientService.sendSetting(16, val);
        }
        else if(key.equals("natpmp")) {
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "natpmp: " + val);
            mainView.clientService.sendSetting(17, val);
        }
        else if(key.equals("lsd")) {
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "lsd: " + val);
            mainView.clientService.sendSetting(18, val);
        }
        else if(key.equals("themeChange")) {
            String sVal = sharedPreferences.getString(key, "0");
            // The theme number is saved before the FeatureFlags check, so that check doesn't
            // prevent the write.
            int theme = Integer.parseInt(sVal);
            saveStringSetting(key, String.valueOf(theme));
            if (!FeatureFlags.isEnabled()) {
                if (theme == 1) {
                    ((ListPreference) PreferenceView.instance.findPreference(key)).setValue("0");
                    PreferenceView.instance.showDialog(3);
                }
            }
            else {
                // The static themeMode is set before the restart or recreate below.
                MainView.themeMode = theme;
                // recreate() is only available from API 11 on
                if (MainView.sdkVersion < 11) {
                    MainView.instance.finish();
                    Intent i = new Intent(PreferenceView.instance, MainView.class);
                    mainView.startActivity(i);
                    PreferenceView.instance.finish();
                }
                else
                    mainView.recreate();
                Log.i("preference", "theme change: " + theme);
            }
        }
        else if(key.equals("languageChange")) {
            String lang = sharedPreferences.getString(key, "default");
            saveStringSetting(key, String.valueOf(lang));
            Log.i("preference", "languageChange: " + lang);
            // HONEYCOMB is API 11, so this is the same cutoff as the theme branch; on newer
            // versions both the main and the settings activities are recreated.
            if (MainView.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                MainView.instance.finish();
                Intent i = new Intent(PreferenceView.instance, MainView.class);
                mainView.startActivity(i);
                PreferenceView.instance.finish();
            }
            else {
                mainView.recreate();
                PreferenceView.instance.recreate();
            }
            // The language is sent after the restart calls, as what 6, arg1 19, arg2 0, with
            // "language" in the data bundle.
            Message msg = Message.obtain(null, 6, 19, 0);
            msg.getData().putString("language", lang);
            mainView.clientService.send(msg);
        }
        else if(key.equals("batteryLevel")) {
            String sVal = sharedPreferences.getString(key, "20");
            // The battery level stays text and is sent under min_battery_level with what 6, arg1
            // 20.
            saveStringSetting(key, String.valueOf(sVal));
            Log.i("preference", "min battery level change: " + sVal);
            Message msg = Message.obtain(null, 6, 20, 0);
            msg.getData().putString("min_battery_level", sVal);
            mainView.clientService.send(msg);
        }
        else if(key.equals("proxy_types")) {
            // Proxy keys send nothing to the service here; they only set proxyPending and store
            // the value.
            mainView.proxyPending = true;
            String sVal = sharedPreferences.getString(key, "0");
            saveStringSetting(key, String.valueOf(sVal));
            Log.i("preference", "proxy change (" + key + "): " + sVal);
        }
        else if(key.equals("proxy_user") || key.equals("proxy_pass")) {
            mainView.proxyPending = true;
            String sVal = sharedPreferences.getString(key, "");
            saveStringSetting(key, String.valueOf(sVal));
            // The password itself stays out of the log.
            Log.i("preference", "proxy change (" + key + ")" + (key.equals("proxy_pass") ? "" : ": " + sVal));
        }
        else if(key.equals("proxy_port")) {
            mainView.proxyPending = true;
            String sPort = sharedPreferences.getString(key, "3128");
            int port;
            // Handled like the p2p port, with 3128 as default and fallback.
            port = mainView.parseLimit(sPort, 5, 1024, 65535, 3128);
            saveStringSetting(key, String.valueOf(port));
            Log.i("preference", "proxy change (" + key + "): " + port);
        }
        else if(key.equals("proxy_host")) {
            mainView.proxyPending = true;
            String sVal = sharedPreferences.getString(key, "");
            // The value is read again after validateHostname, so what gets saved is the stored
            // value at that point rather than sVal.
            mainView.validateHostname(sVal, key);
            String address;
            address = sharedPreferences.getString(key, "");
            saveStringSetting(key, String.valueOf(address));
            Log.i("preference", "proxy change (" + key + "): " + address);
        }
        else if(key.equals("download_complete_notification")) {
            // The three download-complete flags default to true and go out as settings 23, 24 and
            // 25.
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "download_complete_notification: " + val);
            mainView.clientService.sendSetting(23, val);
        }
        else if(key.equals("download_complete_sound")) {
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "download_complete_sound: " + val);
            mainView.clientService.sendSetting(24, val);
        }
        else if(key.equals("download_complete_vibration")) {
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "download_complete_vibration: " + val);
            mainView.clientService.sendSetting(25, val);
        }
        else if(key.equals("in_enc_policy")) {
            // The encryption keys follow the proxy pattern: encryptPending is raised and the value
            // stored, with nothing sent here.
            mainView.encryptPending = true;
            String sVal = sharedPreferences.getString(key, "0");
            saveStringSetting(key, sVal);
            Log.i("preference", "in_enc_policy: " + sVal);
        }
        else if(key.equals("out_enc_policy")) {
            mainView.encryptPending = true;
            String sVal = sharedPreferences.getString(key, "0");
            saveStringSetting(key, sVal);
            Log.i("preference", "out_enc_policy: " + sVal);
        }
        else if(key.equals("allowed_enc_level")) {
            mainView.encryptPending = true;
            String sVal = sharedPreferences.getString(key, "1");
            saveStringSetting(key, sVal);
            Log.i("preference", "allowed_enc_level: " + sVal);
        }
        else if(key.equals("prefer_rc4")) {
            mainView.encryptPending = true;
            boolean val = sharedPreferences.getBoolean(key, true);
            saveBooleanSetting(key, val);
            Log.i("preference", "prefer_rc4: " + val);
        }
        else if(key.equals("max_downloads")) {
            String sLimit = sharedPreferences.getString(key, "0");
            // Parsed with the same arguments as the global limits; the result is sent as setting
            // 27 and copied into the static DownloadInfoAdapter.maxDownloads.
            int limit =  mainView.parseLimit(sLimit, 6, 0, 999999, 0);
            saveStringSetting(key, String.valueOf(limit));
            Log.i("preference", "max_downloads: " + limit);
            mainView.clientService.sendSetting(27, limit);
            DownloadInfoAdapter.maxDownloads = limit;
        }
        else if(key.equals("autotrackers")) {
            String sVal = sharedPreferences.getString(key, "");
            // filterTrackers rewrites the tracker text; when the settings screen and its field
            // exist, the cleaned text is put back into the field, so it shows what gets stored.
            sVal = mainView.filterTrackers(sVal);
            if (PreferenceView.instance != null) {
                EditTextPreference ep = (EditTextPreference)PreferenceView.instance.findPreference(key);
                if (ep != null) {
                    ep.setText(sVal);
                }
            }
            // Stored only; nothing is sent for the tracker list.
            saveStringSetting(key, String.valueOf(sVal));
        }
    }

    /**
     * Copies a string into the preferences from MainView.getAppPreferences; commit() blocks until
     * the write finishes.
     */
    private void saveStringSetting(String key, String value) {
        SharedPreferences.Editor prefs = MainView.getAppPreferences(mainView).edit();
        prefs.putString(key, value);
        prefs.commit();
    }

    /**
     * Boolean twin of saveStringSetting, with the same blocking commit.
     */
    private void saveBooleanSetting(String key, boolean value) {
        SharedPreferences.Editor prefs = MainView.getAppPreferences(mainView).edit();
        prefs.putBoolean(key, value);
        prefs.commit();
    }
}
