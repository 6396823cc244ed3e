/*
 * Shows the download list with a notification stack above it, and both are fed by adapters that
 * MainView owns. onActivityCreated wires the drag-sort list to the shared all-downloads adapter
 * and hooks the stack to click and context-menu listeners, which call back into handleItemAction.
 * The static instance is set in onStart and cleared in onStop. onContextItemSelected handles the
 * Wi-Fi menu that a NoWifiConnection entry opens.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Timer;

public class DownloadListFragment extends Fragment implements ViewTagFinder{
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	    }
	
	
	
	public static DownloadListFragment instance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	  // With a null root, layout params from container are not applied to the inflated view.
	  return inflater.inflate(R.layout.all_list_view, null);
	 }
	
	@Override
	public void onStart() {
		super.onStart();
		
		instance=this;
	}
	
	
	
	DownloadInfoAdapter adapter;
	
	DragSortListView list;
	
	Timer timer = new Timer();
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// The adapter is shared through MainView, so the fragment reattaches itself to it each
		// time its activity is created.
		adapter = MainView.getAllAdapter();
		 adapter.setFragment(this);
		  View v= getView();
		    
		    list = (DragSortListView)v.findViewById(R.id.downloads_list);
		    adapter.setViewTagFinder(this);
		DownloadInfoAdapter.setupListView(list, adapter);
		 // One controller serves as both float-view manager and touch listener, and drag and drop
		 // events go back to the adapter.
		 touchController = adapter.createDragController(list);
		    list.setFloatViewManager(touchController);
		    
		    list.setOnTouchListener(touchController);
		    list.setDragEnabled(true);
		    list.setDragListener(adapter);
		    list.setDropListener(adapter);
	
		    ListView notificationsStack=((ListView) v.findViewById(R.id.notification_stack));
		    // MainView's notify adapter is the adapter for the notification stack.
		    notificationsStack.setAdapter(MainView.getNotifyAdapter());
		    notificationsStack.setOnCreateContextMenuListener(new NotificationMenuListener(this));
		    notificationsStack.setOnItemClickListener(new AllNotificationClickListener(this));
	}

	@Override
	public void onStop() {
		instance=null;
		super.onStop();
	}
	private com.mobeta.android.dslv.DragSortController touchController;
	
	
	/**
	 * Maps a notification to its action: a settings screen, startOrStopAll, a browser view of the
	 * team message, or registering the anchor view for a context menu. Any other type does
	 * nothing.
	 */
	void handleItemAction(final NotificationType item, View anchorView) {
		switch (item) {
			case NoExternalPower:
				Intent preferenceIntent = new Intent(MainView.instance, PreferenceView.class);
				startActivity(preferenceIntent);
				break;
			case PausedByUser:
				MainView.instance.startOrStopAll(1);
				break;
			case NoInternetConnection:
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				break;
			case NoWifiConnection:
				// This only registers the view; NotificationMenuListener builds the menu when one
				// is requested.
				this.registerForContextMenu(anchorView);
				break;
			case TeamMessage:
				String url=MainView.getNotifyAdapter().getTeamMessageUrl();
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				this.startActivity(intent);
				// The message is dismissed right after its link is opened.
				MainView.getNotifyAdapter().dismissTeamMessage();
				break;
			case PausedByBattery:
				Intent intent2=new Intent(MainView.instance, PreferenceView.class);
				startActivity(intent2);
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.wifi_settings:
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				break;
			case R.id.app_settings:
				Intent preferenceIntent = new Intent(getActivity(), PreferenceView.class);
				startActivity(preferenceIntent);
				break;
			default:
				// For unknown ids the superclass result is returned instead of true.
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public View findViewByTag(Object tag) {
		// There is no view before onCreateView has run or after the view is destroyed.
		if (getView()==null)
			return null;
		// The search covers only the downloads list, so a tag elsewhere in the layout is not
		// found.
		return getView().findViewById(R.id.downloads_list).findViewWithTag(tag);
	}
}
