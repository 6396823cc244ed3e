/*
 * Read-only summary tab that fills size, creation date, comment and destination from the
 * "downloadInfo" parcelable, on create and again on each new intent. It does not register with the
 * client service, so the values change only when a new intent arrives.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.torrent.prof.R;

public class SummaryTabActivity
	extends Activity
{
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		if(MainView.instance != null)
		{
			// In single mode with a single view, back clicks that view; otherwise MainView's task
			// is sent to the background instead of finishing.
			if (MainView.instance.isSingleMode() && MainView.instance.singleView != null)
					MainView.instance.singleView.performClick();
			else
				MainView.instance.moveTaskToBack(true);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	loadFromIntent(intent);
	}
    
    private void loadFromIntent(Intent intent)
    {    	
    	DownloadInfo info = intent.getParcelableExtra("downloadInfo");
    	
    	((TextView)findViewById(R.id.size)).setText(com.torlatra.atorrent.utils.SizeFormatter.format(info.getTotalSize(), 3).getText());
    	((TextView)findViewById(R.id.creation_date)).setText(info.getCreationDate());
    	((TextView)findViewById(R.id.comment)).setText(info.getComment());
    	((TextView)findViewById(R.id.destination_text)).setText(info.getDestination());
    	
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download_tab_summary);
		((ScrollView)findViewById(R.id.downloadSummaryScroll)).setOnTouchListener(MainView.instance.getSwipeDetector());
		loadFromIntent(getIntent());
	}
}
