package com.torlatra.atorrent.utils;

import java.util.Date;

/**
 * The app's version, as TorrentUtils.getAppInfo reads it.
 */
public class VersionInfo
{
  public String versionName;
  public int versionCode;
  public Date lastUpdate;
}
