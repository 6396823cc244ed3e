package com.torlatra.torrent;

import android.view.View;

class DownloadDetailsActivity$2 implements View.OnClickListener {
	final DownloadDetailsActivity activity;

	DownloadDetailsActivity$2(DownloadDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {

		if (activity.downloadInfo == null)
			return;

		activity.toggleDownload();
	}
}
