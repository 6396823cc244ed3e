/*
 * Gathers candidate storage root paths from the EXTERNAL_STORAGE, SECONDARY_STORAGE and
 * EMULATED_STORAGE_TARGET environment variables. A HashSet collects them, so duplicates collapse
 * and the order of the returned array is not defined.
 */
package com.torlatra.atorrent.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageLocations
{
  private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

  public static String[] getStorageDirs() {
    Set rv = new HashSet();

    String defaultStorage = System.getenv("EXTERNAL_STORAGE");
    String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
    String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

    // Without an emulated target, the primary path comes from EXTERNAL_STORAGE, falling back to a
    // fixed sdcard path when that variable is unset or empty.
    if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
      if (TextUtils.isEmpty(defaultStorage)) {
        rv.add("/storage/sdcard0");
      }
      else {
        rv.add(defaultStorage);
      }
    } else {
      String rawUserId;
      // Below API 17 the target is used without a user suffix.
      if (Build.VERSION.SDK_INT < 17) {
        rawUserId = "";
      }
      else {
        // The last path segment is the user id when it is numeric.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[] folders = DIR_SEPARATOR.split(path);
        String lastFolder = folders[(folders.length - 1)];
        boolean isDigit = false;
        try {
          Integer.valueOf(lastFolder);
          isDigit = true;
        }
        catch (NumberFormatException ignored)
        {
        }

        // For example "/storage/emulated/0" splits to a last segment "0", which parses as a
        // number, so the target plus "/0" is added. A non-numeric last segment adds just the
        // target.
        rawUserId = isDigit ? lastFolder : "";
      }

      if (TextUtils.isEmpty(rawUserId)) {
        rv.add(rawEmulatedStorageTarget);
      }
      else {
        rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
      }

    }

    if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
      // Entries are split on File.pathSeparator, which is ":" on Android, so "/a:/b" adds two
      // paths.
      String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
      Collections.addAll(rv, rawSecondaryStorages);
    }
    return (String[])rv.toArray(new String[rv.size()]);
  }
}
