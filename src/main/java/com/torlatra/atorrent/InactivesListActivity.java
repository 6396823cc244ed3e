/*
 * Tab that lists the downloads of MainView's shared seeding adapter above a notification stack.
 * onCreate publishes the static instance, binds the list and notifications to adapters owned by
 * MainView, and wires swipe detection and the notification listeners. onResume makes this screen
 * MainView's listener, and onDestroy clears both the listener and the instance. handleNotification
 * turns a tapped notification into its action, and findViewByTag lets the adapter find a row here.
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

public class InactivesListActivity
	extends Activity
	implements MainViewCallback,
			   TagViewFinder
{
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while no such screen exists.
	 */
	public static InactivesListActivity instance;
	
	@Override
	public void onBackPressed()
	{
		// Back switches MainView to its first tab; without a MainView it falls back to the default
		// close.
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
	public void onResume()
	{
		// The listener is set again on every resume and cleared in onDestroy.
		MainView.instance.setListener(this);
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		instance = null;
		MainView.instance.setListener(null);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
	
	@Override
	public void refresh()
	{
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	 super.onCreate(savedInstanceState);
         instance = this;
         setContentView(R.layout.inactives_list_view);
    	
    	 DownloadInfoAdapter listAdapter = MainView.getSeedingAdapter();
    	
    	 // Prepare DownloadsListView
    	 ListView downloadsList = (ListView)findViewById(R.id.downloads_list);
    	 MainView.getDownloadsAdapter();
    	 MainView.getCompleteAdapter();

    	 // The same detector is put on the list and on the whole layout, so a swipe counts whether
    	 // it starts on a row or on empty space.
    	 downloadsList.setOnTouchListener(MainView.instance.getSwipeDetector());
    	 ((LinearLayout)findViewById(R.id.inactives_list_view)).setOnTouchListener(MainView.instance.getSwipeDetector());
    	 
    	 // Lets the adapter look up this screen's rows through findViewByTag.
    	 listAdapter.setViewFinder(this);
    	 DownloadInfoAdapter.attach(downloadsList, listAdapter);
    	 
    	 
    	 // Prepare Notification Stack
    	 ListView notificationStack = (ListView)findViewById(R.id.notification_stack);
    	 
    	 // The notification stack uses MainView's statistics adapter, which also serves the
    	 // seeding screen.
    	 notificationStack.setAdapter(MainView.getStatistics());
    	 
    	 notificationStack.setOnCreateContextMenuListener(
    			 new InactivesContextMenuListener(this));
    	 
    	 notificationStack.setOnItemClickListener(
    			 new InactivesItemClickListener(this));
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
			intent = new Intent(InactivesListActivity.this, PreferenceView.class);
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
        // The search is limited to the downloads list, so a matching tag in the notification stack
        // is not returned.
        View row = findViewById(R.id.downloads_list).findViewWithTag(info);
        return row;
	}
}
