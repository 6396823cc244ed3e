package com.torlatra.torrent;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.torlatra.torrent.prof.R;

class CreateTorrentActivity$1 implements View.OnClickListener {
	final CreateTorrentActivity activity;

	CreateTorrentActivity$1(CreateTorrentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		FileDialogFragment fileDialogFragment = new FileDialogFragment();
		Bundle args = new Bundle();
		args.putString("action",
				this.activity.getResources()
						.getString(R.string.select_source).toString());
		SharedPreferences preferences = MainView.getPreferences(this.activity);
		String location = preferences.getString("default_folder",
				Environment.getExternalStorageDirectory().getPath().toString()
						+ "/Download");
		args.putString("path", location);
		args.putBoolean("create_torrent", true);
		fileDialogFragment.setArguments(args);
		fileDialogFragment.show(
				this.activity.getSupportFragmentManager(),
				"FileDialogFragment");
	}
}
