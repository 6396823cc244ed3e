/*
 * Shows the file list of one download as a tab of the download details screen. onCreate registers
 * the activity with the client service, so later updates reach showInfo, then builds the list from
 * the "downloadInfo" parcelable of the starting intent. onNewIntent rebuilds the list from the new
 * intent, and onDestroy removes the registration again. Back returns through the details screen
 * instead of closing this tab.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;
import com.torlatra.torrent.prof.R;

import java.util.ArrayList;

public class FilesTabActivity
	extends Activity
{
	ListView filesList;
	private FilesTabAdapter filesAdapter;
	private int downloadId;
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the registration made in onCreate so the service no longer hands updates to this
		// destroyed tab.
		MainView.instance.clientService.setFilesTab((FilesTabActivity)null);
	}

	@Override
	public void onBackPressed()
	{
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
    	// Kept so callers can tell which download this tab shows.
    	downloadId = info.getId();
    	
    	DownloadInfo.FileInfoStack files = info.getFileInfoStack();
    	
		filesList = (ListView)findViewById(R.id.list);
		// A new adapter with an empty list replaces the old one on every load, so a new intent
		// never mixes rows of two downloads.
		filesAdapter = new FilesTabAdapter(this, R.layout.download_tab_files, R.id.filePath, new ArrayList<FileItem>(), info);
		filesList.setAdapter(filesAdapter);
		filesList.setOnItemClickListener(new FilesItemClickListener(this));

		// The files fill the adapter only after it is attached to the list.
		filesAdapter.setFiles(files);
    }
    
	public void showInfo(DownloadInfo info)
	{
		// Needs loadFromIntent to have run first; before that filesAdapter is null.
		filesAdapter.update(info);
	}
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_tab_files);
		
		MainView.instance.clientService.setFilesTab(this);
		
		((ListView)findViewById(R.id.list)).setOnTouchListener(DownloadDetailsActivity.instance.getSwipeDetector());
		
		loadFromIntent(getIntent());
	}
}
