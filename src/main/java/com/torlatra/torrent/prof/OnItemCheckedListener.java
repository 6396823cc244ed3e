/*
 * Callback that receives a list position and its new checked state.
 */
package com.torlatra.torrent.prof;

public abstract interface OnItemCheckedListener
{
  public abstract void onItemChecked(int position, boolean checked);
}
