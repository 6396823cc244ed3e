/*
 * Passes clicks on its view to AddTorrentDetails.handleAction on the fragment it was built with.
 */
package com.torlatra.torrent;

import android.view.View;

class AddTorrentDetails$4 implements View.OnClickListener {
  final AddTorrentDetails fragment;

  AddTorrentDetails$4(AddTorrentDetails fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    this.fragment.handleAction();
  }
}
