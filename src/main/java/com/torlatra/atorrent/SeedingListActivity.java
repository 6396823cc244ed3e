/*
 * Tab that lists the downloads of MainView's shared active adapter above a notification stack.
 * onCreate publishes the static instance, binds both lists to adapters owned by MainView, and
 * wires swipe detection and the notification listeners. onResume makes this screen MainView's
 * listener, and onDestroy clears both the listener and the instance. handleNotification turns a
 * tapped notification into its action, and findViewByTag lets the adapter find a row here.
 */
package com.torlatra.atorrent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torlatra.torrent.prof.R;

public class SeedingListActivity extends Activity implements MainViewCallback, TagViewFinder
{
	/**
	 * Set in onCreate and cleared in onDestroy; null while no such screen exists.
	 */
	public static SeedingListActivity instance;
	
	@Override
	public void onBackPressed()
	{
		// With a MainView, back switches to its first tab; otherwise the default close runs.
		if(MainView.instance != null)
		{
			MainView.instance.selectTab(0);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
    @Override
	protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
	}
	
	
	@Override
	public void onResume()
	{
		// The listener is set again on every resume and cleared in onDestroy.
		MainView.instance.setListener(this);
		super.onResume();
	}

	
	@Override
	protected void onDestroy() {
		instance = null;
		MainView.instance.setListener(null);
		super.onDestroy();
	}

	@Override
	public void refresh() {
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
         instance = this;
         setContentView(R.layout.seeding_list_view);

         DownloadInfoAdapter listAdapter = MainView.getActiveAdapter();
         
         listAdapter.setViewFinder(this);
    	 
    	 ListView refList = (ListView)findViewById(R.id.downloads_list);
    	 // The list gets the adapter directly and is then also passed to
    	 // DownloadInfoAdapter.attach.
    	 refList.setAdapter(listAdapter);
    	 // Swipes are caught on the list and on the whole layout, so they work from a row or from
    	 // empty space.
    	 refList.setOnTouchListener(MainView.instance.getSwipeDetector());
    	 ((LinearLayout)findViewById(R.id.seeding_list_view)).setOnTouchListener(MainView.instance.getSwipeDetector());
    	 
    	 DownloadInfoAdapter.attach(refList, listAdapter);
    	 
    	 // Prepare Notification Stack
    	 ListView notificationStack = (ListView)findViewById(R.id.notification_stack);
    	 
    	 // The notification stack uses MainView's statistics adapter, which also serves the
    	 // inactives screen.
    	 notificationStack.setAdapter(MainView.getStatistics());
    	 
    	 notificationStack.setOnCreateContextMenuListener(
    			 new SeedingContextMenuListener(this));
    	 
    	 notificationStack.setOnItemClickListener(
    			 new SeedingItemClickListener(this));
    }
    
	/**
	 * Maps each notification type to one action: settings for no external power, global state 1
	 * when paused by user, wireless settings for no internet, the target's context menu for no
	 * wifi, and the message link for a team message. Other types do nothing.
	 */
	void handleNotification(NotificationType type, View target)
	{
		Intent intent;
		
		switch (type)
		{
		case NoExternalPower:
			intent = new Intent(SeedingListActivity.this, PreferenceView.class);
			startActivity(intent);
			break;
			
		case PausedByUser:
			MainView.instance.setGlobalState(1);
			break;
			
		case NoInternetConnection:
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(intent);
			break;
			
		case NoWifiConnection:
			openContextMenu(target);
			break;

		case TeamMessage:
			String uri = MainView.getStatistics().getMessageUrl();
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
			// The message is removed once its link has been opened.
			MainView.getStatistics().removeMessage();
			break;
		}		
	}

	@Override
	public View findViewByTag(Object info)
	{
        // Only the downloads list is searched, not the notification stack.
        View row = findViewById(R.id.downloads_list).findViewWithTag(info);
        return row;
	}
}
