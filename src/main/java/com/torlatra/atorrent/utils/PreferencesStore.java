/*
 * Keeps per-torrent settings in SharedPreferences under keys of the form "<id>_<field>", alongside
 * one entry, "keys", that holds the comma-joined list of known ids. The getters and put methods
 * only read or stage single fields and leave committing to the caller. addKey, clearKeys and
 * deleteTorrent commit the editor they are given. deleteTorrent removes a torrent's fields and
 * rebuilds the id list without it.
 */
package com.torlatra.atorrent.utils;

import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesStore
{
  private static String keysKey = "keys";

  /**
   * An absent list gives an empty array; "3,5" gives {"3", "5"}.
   */
  public static String[] getKeys(SharedPreferences pref) {
    if (pref.contains(keysKey)) {
      return pref.getString(keysKey, null).split(",");
    }
    return new String[0];
  }

  /**
   * For id "5" and field "name" the key is "5_name".
   */
  private static String joinKey(String id, String prefKey) {
    return id + "_" + prefKey;
  }

  /**
   * Missing values come back as null here, false from getPrefBoolean and 0 from getPrefLong.
   */
  public static String getPrefString(SharedPreferences pref, String id, String prefKey) {
    return pref.getString(joinKey(id, prefKey), null);
  }

  public static boolean getPrefBoolean(SharedPreferences pref, String id, String prefKey) {
    return pref.getBoolean(joinKey(id, prefKey), false);
  }

  public static long getPrefLong(SharedPreferences pref, String id, String prefKey) {
    return pref.getLong(joinKey(id, prefKey), 0L);
  }

  /**
   * Like the other put methods, this only stages the change; nothing is stored until the editor is
   * committed.
   */
  public static void putPrefString(SharedPreferences.Editor editor, String id, String prefKey, String string) {
    editor.putString(joinKey(id, prefKey), string);
  }

  public static void putPrefBoolean(SharedPreferences.Editor editor, String id, String prefKey, boolean boolValue) {
    editor.putBoolean(joinKey(id, prefKey), boolValue);
  }

  public static void putPrefLong(SharedPreferences.Editor editor, String id, String prefKey, long longValue) {
    editor.putLong(joinKey(id, prefKey), longValue);
  }

  /**
   * Appends newKey to the id list unless an equal entry is already there, then commits. With list
   * "3,5", newKey "7" gives "3,5,7"; newKey "5" leaves it unchanged; with no list at all it
   * becomes "7". The commit runs in every case, so other changes staged on the same editor are
   * written too.
   */
  public static void addKey(SharedPreferences preferences, SharedPreferences.Editor editor, String newKey)
  {
    String keys = null;
    if (preferences.contains(keysKey)) {
      keys = preferences.getString(keysKey, null);
    }

    boolean keyAbsent = true;
    if (keys != null) {
      String[] keyArray = keys.split(",");
      for (String key : keyArray) {
        Log.d("delete_metadata", "Add in HashPref " + newKey);
        if (key.equals(newKey)) {
          keyAbsent = false;
          break;
        }
      }
      if (keyAbsent) {
        if (keyArray.length > 0) {
          keys = keys + ",";
        }
        keys = keys + newKey;
        editor.putString(keysKey, keys);
      }
    }
    else {
      Log.d("delete_metadata", "Add in HashPref " + newKey);
      editor.putString(keysKey, newKey);
    }

    editor.commit();
  }

  public static void clearKeys(SharedPreferences.Editor editor) {
    editor.remove(keysKey);
    editor.commit();
  }

  /**
   * With list "3,5,7" and id 5, the "5_" fields are staged for removal, then the list is removed
   * and committed together with them. After that 3 and 7 are added back one at a time, leaving
   * "3,7". Each addKey reads the committed preferences, so the clear must be committed before the
   * loop.
   */
  public static void deleteTorrent(SharedPreferences preferences, SharedPreferences.Editor editor, int id) {
    String IDStr = String.valueOf(id);

    String[] keys = getKeys(preferences);

    // The fields go first, while the id is still listed under "keys".
    removeTorrentFields(preferences, editor, id);
    clearKeys(editor);

    for (String key : keys) {
      Log.d("delete_metadata", "Delete in HashPref " + key);
      if (!key.equals(IDStr)) {
        addKey(preferences, editor, key);
      }
    }
  }

  private static void removeTorrentFields(SharedPreferences preferences, SharedPreferences.Editor editor, int id) {
    if (!preferences.contains(keysKey)) {
      return;
    }
    String keyList = preferences.getString(keysKey, null);
    // Nothing is staged when the id's digits do not appear in the stored list text.
    if (keyList.contains(Integer.toString(id))) {
      // Only these fields are removed; any other key starting with the id and "_" stays.
      String[] fields = {
        "name", 
        "uri", 
        "scaned", 
        "destinationFolder", 
        "bytesDownloaded", 
        "totalBytes", 
        "timeElapsed", 
        "hash", 
        "paused", 
        "selected", 
        "magnetLink", 
        "cachedPath", 
        "timeStart", 
        "queuePosition", 
        "shortLink", 
        "queueFilesDownload", 
        "queueFilesDownloadPositions", 
        "sequential" };

      String IDStr = String.valueOf(id);
      for (String field : fields) {
        String key = joinKey(IDStr, field);
        if (preferences.contains(key))
          editor.remove(key);
      }
    }
  }
}
