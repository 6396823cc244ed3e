/*
 * Shows one download's details in a tabbed fragment below a custom action-bar title that holds its
 * name and state icon. onCreate picks the theme from MainView.themeMode and reads the DownloadInfo
 * extra. It builds the screen only in portrait and only while MainView's client service is
 * connected, and finishes otherwise. Back, home and landscape all leave through closeDetails,
 * which either returns a deleted result or brings MainView forward.
 */
package com.torlatra.torrent.prof;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.bitTorrent.DownloadInfo;

public class DownloadDetailsActivity extends ActionBarActivity {
	
	DownloadInfo downloadInfo;
	String torrentUri;
	
    DownloadTabsFragment tabsFragment;
    
    View titleView;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
    	// The theme must be set before super.onCreate so it applies to the views built afterwards;
    	// themeMode 1 selects dark, any other value light.
    	if (MainView.themeMode == 1)
    		this.setTheme(R.style.Theme_aTorrent_Dark);
    	else
    		this.setTheme(R.style.Theme_aTorrent_Light);
    	
		super.onCreate(savedInstanceState);
		Log.w("fragments", "act onCre");

		Intent thisIntent = this.getIntent();
		downloadInfo = thisIntent.getExtras().getParcelable("download_info");
		
		// In landscape this activity closes at once and brings MainView forward without calling
		// MainView.closeDetails.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			closeDetails(false, true);
		else
			if (downloadInfo != null && MainView.instance != null && MainView.instance.clientService != null && MainView.instance.clientService.isConnected())
			{
		    	torrentUri = downloadInfo.getUri();
		    	
		    	LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		    	// Inflated without a parent because the action bar takes it as a custom view
		    	// below.
		    	titleView = inflater.inflate(R.layout.title_info_item, null);
				
		    	TextView nameView = (TextView) titleView.findViewById(R.id.downloadName);
				nameView.setText(downloadInfo.toString());
				ImageView stateView = ((ImageView) titleView.findViewById(R.id.torrent_state_image));
		    	stateView.setImageResource(getStateIcon(downloadInfo.getState()));
				
				this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
				this.getSupportActionBar().setCustomView(titleView);
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				this.setContentView(R.layout.download_details_activity);
				
		    	tabsFragment = new DownloadTabsFragment();
		    	
		    	// The tab to open defaults to 0 and reaches DownloadTabsFragment through its
		    	// arguments, together with the DownloadInfo.
		    	int tabPosition = thisIntent.getIntExtra("tab_position", 0);
		    	
		    	Bundle bundle = new Bundle();                
		    	bundle.putParcelable("download_info", downloadInfo);
		    	bundle.putInt("tab_position", tabPosition);
		    	tabsFragment.setArguments(bundle);
		    	
		        // After recreation the fragment manager restores the earlier fragment, so this
		        // check keeps it instead of replacing it with a fresh one, and the new
		        // tabsFragment then goes unused.
		        if (savedInstanceState == null) {
		            // Do first time initialization -- add initial fragment.
		           getSupportFragmentManager().beginTransaction().replace(R.id.content, tabsFragment).commit();
		        }
			}
			else
				finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);	
	}
	
	public void closeDetails(boolean isDeleted, boolean keepMainViewDetails) {
		
		Log.i("resuld", "onResuld 1");
		
		Intent data = new Intent();
		// A deletion returns result code 11 with the deleted extra to the caller; otherwise
		// MainView is started with FLAG_ACTIVITY_SINGLE_TOP so an instance already on top receives
		// the intent instead of a new one being created.
		if (isDeleted) {
			data.putExtra("deleted", isDeleted);
			this.setResult(11, data);
		} else {
			final Intent mainIntent = new Intent(this, MainView.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(mainIntent);
		}
		
		// Landscape passes true so MainView.closeDetails is skipped; back and home pass false and
		// it runs.
		if (keepMainViewDetails == false)
			MainView.instance.closeDetails(false);
			
		finish();
	}
	
	@Override
	public void onBackPressed() {
		closeDetails(false, false);
	}
	
    @Override
    protected void onDestroy() 
    {
		Log.w("fragments", "act onDes");
		super.onDestroy();
    }
    
    /**
     * Maps a download state number to its icon: 4 and 5 keep the finished icon, 8 gives pause, and
     * any other value, e.g. 3, gives download.
     */
    public static int getStateIcon(int state){
		int resourceId = R.drawable.torrent_state_finished;
		switch (state) {
		case 4:
		case 5:
			break;

		case 8:
			resourceId = R.drawable.torrent_state_pause;
			break;

		default:
			resourceId = R.drawable.torrent_state_download;
			break;
		}
		
		return resourceId;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.w("fragments", "act onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.w("fragments", "act onStop");
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case android.R.id.home:
				closeDetails(false, false);
	          return true;

	      default:
	        return super.onOptionsItemSelected(item);
	    }
	  }
}
