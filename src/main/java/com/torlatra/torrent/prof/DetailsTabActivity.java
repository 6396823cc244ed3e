/*
 * Details tab for one download: it reads a DownloadInfo parcel from the intent, fills in size,
 * progress, ETA, peers, health and speeds, and registers itself and the download id with the main
 * screen's manager. The manager then pushes updates through the public update methods, and
 * onNewIntent reuses the activity for another download. onCreate, showDetails and onDestroy
 * dereference MainView.instance directly.
 */
package com.torlatra.torrent.prof;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.util.SizeFormatter;

public class DetailsTabActivity extends Activity
{
	private int downloadId;

	public int getDownloadId()
	{
		return downloadId;
	}

	@Override
	public void onBackPressed()
	{
		if (MainView.instance != null)
		{
			// Back first closes the details view through the main screen's back button when it is
			// showing; otherwise it moves the task to the background.
			if (MainView.instance.isDetailsShown() && MainView.instance.backButton != null)
			{
				MainView.instance.backButton.performClick();
			}
			else
			{
				MainView.instance.moveTaskToBack(true);
			}
		}
		else
		{
			super.onBackPressed();
		}

	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters this activity so the manager stops pushing updates to it.
		MainView.instance.manager.setDetailsActivity((DetailsTabActivity)null);
	}

	private void showDetails(Intent intent)
	{
		DownloadInfo downloadInfo = intent.getParcelableExtra("downloadInfo");
		downloadId = downloadInfo.getId();
		((TextView)findViewById(R.id.download_details_size)).setText(SizeFormatter.format(downloadInfo.getSize(), 5).toString());
		// Peers and speeds start at zero and DHT at -1, which displays "-", until the manager
		// sends live values.
		updatePeers(0, 0, -1);
		updateHealth(downloadInfo.getHealth());
		updateSpeeds(0, 0);
		updateFromInfo(downloadInfo);
		MainView.instance.manager.setDetailsDownload(downloadId);
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		showDetails(intent);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_tab_details);

		MainView.instance.manager.setDetailsActivity(this);

		showDetails(getIntent());
	}

	public void updateProgress(long downloaded, int completed)
	{
		((TextView)findViewById(R.id.download_details_completed)).setText(completed + "%");
		((TextView)findViewById(R.id.download_details_downloaded)).setText(SizeFormatter.format(downloaded, 5).toString());
	}

	public void updateFromInfo(DownloadInfo downloadInfo)
	{
		updateProgress(downloadInfo.getDownloaded(), downloadInfo.getPercentDone());
		((TextView)findViewById(R.id.download_details_eta)).setText(
				downloadInfo.isEtaUnknown() ? "-" :
						downloadInfo.getEta());
	}

	public void updatePeers(int seeds, int leechers, int dhtPeers)
	{
		((TextView)findViewById(R.id.download_details_seeds)).setText(String.valueOf(seeds));
		((TextView)findViewById(R.id.download_details_peers)).setText(String.valueOf(leechers));
		((TextView)findViewById(R.id.download_details_dht_peers)).setText(dhtPeers == -1 ? "-" : String.valueOf(dhtPeers));
	}

	public void updateHealth(int health)
	{
		((TextView)findViewById(R.id.download_details_health)).setText(health + "%");
	}

	public void updateSpeeds(long downSpeed, long upSpeed)
	{
		long dl = downSpeed;

		// A non-zero limit caps the shown download speed; for example, a speed of 300000 with a
		// limit of 200000 displays the formatted 200000, while a limit of 0 means no cap.
		if (MainView.getDownloadSpeedLimit() != 0 && MainView.getDownloadSpeedLimit() < dl)
			dl = MainView.getDownloadSpeedLimit();

		((TextView)findViewById(R.id.download_details_down_speed)).setText(SizeFormatter.format(dl, 4).toString() + "/S");
		((TextView)findViewById(R.id.download_details_up_speed)).setText(SizeFormatter.format(upSpeed, 4).toString() + "/S");
	}
}
