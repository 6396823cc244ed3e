/*
 * Switches the main screen's tab when an entry in the navigation list is tapped. Each position
 * from 0 to 5 selects the matching TabHost tab, passes that tab's tag to the pager adapter and
 * points MainView.instance.listAdapter at that tab's adapter. The nav adapter is marked selected
 * first and redrawn last, so its highlight follows the tap.
 */
package com.torlatra.torrent.prof;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;

class TabNavigationClickListener implements AdapterView.OnItemClickListener {
    final MainView mainView;
    final TabHost tabHost;

    TabNavigationClickListener(MainView mainView, TabHost tabHost) {
        this.mainView = mainView;
        this.tabHost = tabHost;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mainView.navAdapter.setSelected(position);
        Log.i("show_details", "navigtion showDetails " + mainView.showDetails);

        // An open details pane is closed before the tab switch.
        if (mainView.showDetails)
            mainView.closeDetails(false);

        // A position outside 0 to 5 matches no case: the nav adapter's selection still moves, but
        // the tab and list adapter keep their old values.
        switch(position) {
            case 0:
                tabHost.setCurrentTab(0);
                mainView.pagerAdapter.onTabChanged("all");
                MainView.instance.listAdapter = MainView.getAllAdapter();
                break;
            case 1:
                tabHost.setCurrentTab(1);
                mainView.pagerAdapter.onTabChanged("downloads");
                MainView.instance.listAdapter = MainView.getActiveAdapter();
                break;
            case 2:
                tabHost.setCurrentTab(2);
                mainView.pagerAdapter.onTabChanged("complete");
                MainView.instance.listAdapter = MainView.getCompleteAdapter();
                break;
            case 3:
                tabHost.setCurrentTab(3);
                mainView.pagerAdapter.onTabChanged("seeding");
                MainView.instance.listAdapter = MainView.getSeedingAdapter();
                break;
            // Note the pairing: tag active uses getDownloadsAdapter here, while tag downloads at
            // position 1 uses getActiveAdapter.
            case 4:
                tabHost.setCurrentTab(4);
                mainView.pagerAdapter.onTabChanged("active");
                MainView.instance.listAdapter = MainView.getDownloadsAdapter();
                break;
            case 5:
                tabHost.setCurrentTab(5);
                mainView.pagerAdapter.onTabChanged("inactive");
                MainView.instance.listAdapter = MainView.getInactiveAdapter();
                break;
        }
        mainView.navAdapter.notifyDataSetChanged();
    }
}
