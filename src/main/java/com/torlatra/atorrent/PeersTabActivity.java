/*
 * Shows the peers of one download as a tab of the download details screen. onCreate registers the
 * activity with the client service for updates through showInfo, then builds the list from the
 * "downloadInfo" parcelable of the intent. onNewIntent repeats this for a new intent, and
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

public class PeersTabActivity
	extends Activity
{
	ListView peersList;
	
	private PeersAdapter peersAdapter;
	private int downloadId;
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the registration from onCreate so no updates reach a destroyed tab.
		MainView.instance.clientService.setPeersTab((PeersTabActivity)null);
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
		peersList = (ListView)findViewById(R.id.peerList);
		// Every load starts from a fresh adapter with an empty list, holding the given download.
		peersAdapter = new PeersAdapter(this, R.layout.download_tab_peers, R.id.peerIp, new ArrayList<>(), info);
		peersList.setAdapter(peersAdapter);
		peersList.setOnItemClickListener(new PeersItemClickListener(this));
    }
    
	public void showInfo(DownloadInfo info)
	{
		// Valid only after loadFromIntent has created the adapter.
		peersAdapter.update(info);
	}
	
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_tab_peers);
		
		MainView.instance.clientService.setPeersTab(this);
		
		((ListView)findViewById(R.id.peerList)).setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		
		loadFromIntent(getIntent());
	}

}
