/*
 * On each tab change it forwards the id to the pager adapter and shows the up arrow on every tab
 * but "all". While action mode is active, it then points MainView.instance.listAdapter at an
 * adapter picked by the tab's index; otherwise, when there is no navigation list, it selects the
 * matching action-bar navigation item.
 */
package com.torlatra.torrent.prof;

import android.widget.TabHost;

class MainTabChangeListener implements TabHost.OnTabChangeListener {

	final MainView mainView;
	
	MainTabChangeListener(MainView mainView){
		this.mainView = mainView;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// This listener replaces the pager's own, so the page change is passed on first.
		mainView.pagerAdapter.onTabChanged(tabId);
		if ("all".equals(tabId))
			mainView.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		else
			mainView.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (MainView.actionModeActive){
			switch(tabIndex(tabId)){
			case 0:
				MainView.instance.listAdapter = MainView.getAllAdapter();				
				break;
			case 1:
				MainView.instance.listAdapter = MainView.getActiveAdapter();			
				break;
			case 2:
				MainView.instance.listAdapter = MainView.getCompleteAdapter();			
				break;
			case 3:
				MainView.instance.listAdapter = MainView.getSeedingAdapter();			
				break;
			case 4:
				MainView.instance.listAdapter = MainView.getDownloadsAdapter();			
				break;
			case 5:
				MainView.instance.listAdapter = MainView.getInactiveAdapter();			
				break;
			}
		}
		else
			if (!mainView.hasNavigationList)
				mainView.getSupportActionBar().setSelectedNavigationItem(tabIndex(tabId));
	}

	/**
	 * Maps the six known ids to 0 through 5; any other id, including null, falls back to 0, the
	 * same as "all".
	 */
	private int tabIndex(String tabId){
		if ("all".equals(tabId)) return 0;
		if ("downloads".equals(tabId)) return 1;
		if ("complete".equals(tabId)) return 2;
		if ("seeding".equals(tabId)) return 3;
		if ("active".equals(tabId)) return 4;
		if ("inactive".equals(tabId)) return 5;
		
		return 0;
		
	}
}
