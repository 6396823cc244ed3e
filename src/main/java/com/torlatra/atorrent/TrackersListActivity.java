/*
 * Shows the trackers of one download as a tab of the download details screen. onCreate registers
 * the activity with the client service so updates reach showInfo, then builds the list from the
 * "downloadInfo" parcelable of the intent. onNewIntent rebuilds it from the new intent, and
 * onDestroy removes the registration.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.torrent.prof.R;

import java.util.ArrayList;

public class TrackersListActivity
	extends Activity
{
	ListView trackersList;
	
	private TrackersAdapter trackersAdapter;
	private int downloadId;

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the registration from onCreate so no updates reach a destroyed tab.
		MainView.instance.clientService.setTrackersTab((TrackersListActivity)null);
	}

	@Override
	public void onBackPressed()
	{
		// Back goes through the details screen rather than closing only this tab.
		DownloadDetailsActivity.instance.goBack(false);
	}
	
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	loadFromIntent(intent);
	}
    
    public int getDownloadId()
    {
    	return downloadId;
    }
    
    private void loadFromIntent(Intent intent)
    {
        DownloadInfo info = intent.getParcelableExtra("downloadInfo");
        downloadId = info.getId();
        
        trackersList = (ListView)findViewById(R.id.trackerList);
        // Every load replaces the adapter with a fresh one over an empty list, holding the given
        // download.
        trackersAdapter = new TrackersAdapter(this, R.layout.download_tab_trackers, R.id.name, new ArrayList<>(), info);
		trackersList.setAdapter(trackersAdapter);
		trackersList.setOnItemClickListener(new TrackersItemClickListener(this));
    }
    
	public void showInfo(DownloadInfo info)
	{
		// Valid only after loadFromIntent has created the adapter.
		trackersAdapter.update(info);
	}

	
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_tab_trackers);
		
		MainView.instance.clientService.setTrackersTab(this);
		((ListView)findViewById(R.id.trackerList)).setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		
		loadFromIntent(getIntent());
	}

}
