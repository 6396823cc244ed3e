package com.torlatra.atorrent.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks a removable card mounted inside the external storage directory, as some devices do
 * ("external_sd", "extSdCard"), when it can be written.
 */
public class StorageDirFilter implements FileFilter
{
  public boolean accept(File file)
  {
    String name = file.getName();
    return file.isDirectory() && file.canWrite()
        && (name.equalsIgnoreCase("external_sd") || name.equalsIgnoreCase("extSdCard"));
  }
}
