package com.torlatra.torrent;

import android.view.View;

class DownloadDetailsActivity$1 implements View.OnClickListener {
	final DownloadDetailsActivity activity;

	DownloadDetailsActivity$1(DownloadDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (this.activity.downloadInfo.isError()){
			this.activity.confirmDelete();
		}else{
			this.activity.toggleDownload();
		}
	}
}
