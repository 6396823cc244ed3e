/*
 * Handles the destination-folder button of the add-torrent details screen and picks one of two
 * folder pickers based on MainView.sdkVersion.
 */
package com.torlatra.torrent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torlatra.torrent.prof.R;

class AddTorrentDetails$1 implements View.OnClickListener {
  final AddTorrentDetails fragment;

  AddTorrentDetails$1(AddTorrentDetails fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    // Below 40 the in-app FileDialogFragment is shown, opened at the destination folder of
    // AddTorrent.current; otherwise the system document-tree picker is started.
    if (MainView.sdkVersion < 40) {
      FileDialogFragment fileDialogFragment = new FileDialogFragment();
      Bundle args = new Bundle();
      args.putString("action", fragment.getResources().getString(R.string.select_destination_folder).toString());
      args.putString("path", AddTorrent.current.destinationFolder);
      fileDialogFragment.setArguments(args);
      fileDialogFragment.show(fragment.getActivity().getSupportFragmentManager(), "FileDialogFragment");
      return;
    }
    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
    // AddTorrent.retryDelay is the request code, so the fragment's onActivityResult must test for
    // that same value.
    this.fragment.startActivityForResult(intent, AddTorrent.retryDelay);
  }
}
