/*
 * Static, stateless helpers: free-space and storage-directory lookup, hex encoding and decoding of
 * bytes, package version info, CSV joining, and a syntax check for hosts and URLs.
 */
package com.torlatra.atorrent.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrentUtils
{
  /**
   * Returns 0 when StatFs fails, for example on a missing path, after printing the stack trace.
   */
  public static long getAvailableSpace(String path)
  {
    long sdAvailSize = 0L;
    try {
      StatFs stat = new StatFs(path);
      long availableBlocks = stat.getAvailableBlocks();
      // The int block size is promoted to long in the product, so large volumes do not wrap
      // around.
      sdAvailSize = stat.getBlockSize() * availableBlocks;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return sdAvailSize;
  }

  public static String toHexByte(byte b) {
    // Gives two uppercase digits; a negative byte prints as its unsigned value, so (byte) -1 gives
    // "FF".
    return String.format("%02X", b);
  }

  public static String toHexString(byte[] bytes) {
    String s = "";
    // null yields the marker "--NULL--" and an empty array yields "", so the result is never null.
    if (bytes == null) {
      s = "--NULL--";
    } else {
      for (int i = 0; i < bytes.length; i++)
        s = s + toHexByte(bytes[i]);
    }
    return s;
  }
  public static String toHexInt(int value) {
    // Gives eight uppercase digits, with negatives in two's complement: 255 gives "000000FF" and
    // -1 gives "FFFFFFFF".
    return String.format("%08X", value);
  }

  /**
   * Returns a non-null VersionInfo on both paths shown. When the package is not found, only
   * versionName is set, to "unknown". lastUpdate is the APK file's modification time, or null if
   * that file is missing.
   */
  public static VersionInfo getAppInfo(Context context) {
    VersionInfo info = null;
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      info = new VersionInfo();
      info.versionName = pi.versionName;
      info.versionCode = pi.versionCode;

      File file = new File(pi.applicationInfo.sourceDir);
      if (file.exists()) {
        info.lastUpdate = new Date(file.lastModified());
      }
      else {
        info.lastUpdate = null;
      }
    }
    catch (PackageManager.NameNotFoundException e) {
      info = new VersionInfo();
      info.versionName = "unknown";
      e.printStackTrace();
    }
    return info;
  }

  public static File getExternalStorageDir() {
    File file = Environment.getExternalStorageDirectory();
    if (file != null) {
      // Picks the first child that StorageDirFilter accepts, though File.listFiles gives no order
      // guarantee. With no match, the storage directory itself is returned.
      File[] fileList = file.listFiles(new StorageDirFilter());
      if ((fileList != null) && (fileList.length > 0)) {
        file = fileList[0];
      }
    }
    else {
      // With no external storage directory, the filesystem root is used.
      file = new File("/");
    }
    return file;
  }

  public static byte[] fromHex(String hex) {
    byte[] bytes = new byte[(hex.length() + 1) / 2];
    for (int i = 0; i < bytes.length; i++) {
      // Each two characters become one byte: "0aff" yields {0x0A, (byte) 0xFF}, and a 40-digit
      // hash yields 20 bytes. Non-hex characters throw NumberFormatException.
      bytes[i] = ((byte)Integer.parseInt(String.valueOf(hex.charAt(i * 2)) + String.valueOf(hex.charAt(i * 2 + 1)), 16));
    }
    return bytes;
  }

  public static String joinCsv(String[] strings) {
    String result = "";
    for (String s : strings) {
      // Values containing a comma or a quote are wrapped in quotes. Each value is followed by a
      // comma, so {"a", "b,c"} gives a,"b,c", and an empty array gives "".
      if ((s.contains(",")) || (s.contains("\""))) {
        s = "\"" + s + "\"";
      }
      result = result + s + ",";
    }
    return result;
  }

  public static boolean isValidHostOrUrl(String hostOrUrl) {
    Pattern ipPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
    Matcher ipMatcher = ipPattern.matcher(hostOrUrl);
    Pattern urlPattern = Pattern.compile("^((https?|ftp|udp)://|(www|ftp|udp)\\.)?[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+(:[0-9]+)?([/?].*)?$");
    Matcher urlMatcher = urlPattern.matcher(hostOrUrl);
    return (ipMatcher.matches()) || (urlMatcher.matches());
  }
}
