/*
 * Opens a content picker aimed at the download's save folder when the details tab's button is
 * clicked, and falls back to a short toast when no app can handle the request.
 */
package com.torlatra.torrent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;

class DetailsTabActivity$3 implements View.OnClickListener {
	final DetailsTabFragment fragment;

	DetailsTabActivity$3(DetailsTabFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		// Does nothing until the fragment has download info.
		if (this.fragment.downloadInfo != null) {
			try {
				new File(this.fragment.downloadInfo.getSavePath());
				Uri uri = Uri.parse(this.fragment.downloadInfo.getSavePath());
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setDataAndType(uri, "*/*");
				fragment.startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this.fragment.getActivity(), "File manager not installed", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}
}
