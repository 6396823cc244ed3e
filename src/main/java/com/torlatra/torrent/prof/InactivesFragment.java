/*
 * Hosts the inactive downloads list and the notification list, both fed by adapters that MainView
 * keeps statically. onActivityCreated wires the downloads list to the inactive adapter for drag
 * sorting and lets that adapter find row views through findViewByTag. Taps and long presses on
 * notifications both end in handleNotificationClick, and the items of the Wi-Fi menu come back
 * through onContextItemSelected. instance is set in onStart and cleared in onStop.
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

/**
 * Shows the inactive downloads list together with the notification stack from MainView.
 */
public class InactivesFragment extends Fragment implements ViewTagFinder {

	/**
	 * Non-null only between onStart and onStop.
	 */
	public static InactivesFragment instance = null;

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
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Because there is no parent when inflating, the layout_ parameters of the layout root are
		// not applied.
		return inflater.inflate(R.layout.inactives_list_view, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		this.instance = this;
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);     
        
        View view = getView();
        
        DownloadInfoAdapter adapter = MainView.getInactiveAdapter();
        
        DragSortListView list = (DragSortListView)view.findViewById(R.id.downloads_list);

        // Lets the adapter look up row views by tag through findViewByTag.
        adapter.setViewTagFinder(InactivesFragment.this);
                
        DownloadInfoAdapter.setupListView(list, adapter);
        
        // The same controller builds the float view and handles touches; the adapter receives the
        // drag and drop events.
        dragController = adapter.createDragController(list);
        list.setFloatViewManager(dragController);
        list.setOnTouchListener(dragController);
        
        list.setDragEnabled(true);
        list.setDragListener(adapter);
        list.setDropListener(adapter);
        
        
        ListView notificationList = (ListView)view.findViewById(R.id.notification_stack);
        notificationList.setAdapter(MainView.getNotifyAdapter());
        notificationList.setOnCreateContextMenuListener(new InactiveNotificationMenuListener(this));
        notificationList.setOnItemClickListener(new NotificationItemClickListener(this));        
    }	
    private com.mobeta.android.dslv.DragSortController dragController;
    
    @Override
    public void onStop() {
        this.instance = null;
        super.onStop();        
    }
    
	/**
	 * Types without a case do nothing. NoWifiConnection only registers the anchor view for a
	 * context menu and opens nothing itself.
	 */
	void handleNotificationClick(NotificationType notificationType, View anchorView){
		switch (notificationType){
		case NoExternalPower:
		{
			Intent settingsActivity = new Intent(MainView.instance, PreferenceView.class);
			startActivity(settingsActivity);
			break;
		}
		case PausedByUser:
		{
			MainView.instance.startOrStopAll(1);
			break;
		}
		case NoInternetConnection:
		{
			startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			break;
		}
		case NoWifiConnection:
		{
			registerForContextMenu(anchorView);
			break;
			
		}
		case TeamMessage:
		{
			String newUrl = MainView.getNotifyAdapter().getTeamMessageUrl();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
			MainView.getNotifyAdapter().dismissTeamMessage();
			break;
		}
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handles the two items that InactiveNotificationMenuListener adds for a Wi-Fi
		// notification; other ids go to the default handling.
		switch (item.getItemId()){
		case R.id.wifi_settings:
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			return true;
		case R.id.app_settings:
			Intent settingsActivity = new Intent(getActivity(), PreferenceView.class);
			startActivity(settingsActivity);
			return true;
		default:
			return super.onContextItemSelected(item);
		}	
	}
	
	@Override
	public View findViewByTag(Object tag) {
		return getView() == null ? null : getView().findViewById(R.id.downloads_list).findViewWithTag(tag);		
	}
	

}
