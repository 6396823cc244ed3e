/*
 * Handles the action bar's drop-down navigation with the same tab switch as
 * TabNavigationClickListener, then scrolls the horizontal tab strip so the chosen tab sits near
 * the centre. Each item from 0 to 5 sets the TabHost tab, the pager tag and
 * MainView.instance.listAdapter, and records the index used for the scroll. Afterwards the nav
 * adapter and the list adapter are refreshed.
 */
package com.torlatra.torrent.prof;

import android.support.v7.app.ActionBar;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

class TabNavigationListener implements ActionBar.OnNavigationListener {
    final MainView mainView;
    final TabHost tabHost;

    TabNavigationListener(MainView mainView, TabHost tabHost) {
        this.mainView = mainView;
        this.tabHost = tabHost;
    }


    @Override
    public boolean onNavigationItemSelected(int item, long id) {
        // Stays 0 for an item outside 0 to 5, so the scroll then targets the first tab while the
        // tab and adapter keep their previous values.
        int tabIndex=0;
        // The layout must contain tabscroll, since scrollTo is called on it without a null check.
        HorizontalScrollView tabScroll = (HorizontalScrollView)mainView.findViewById(R.id.tabscroll);
        switch(item) {
            case 0:
                tabHost.setCurrentTab(0);
                mainView.pagerAdapter.onTabChanged("all");
                MainView.instance.listAdapter = MainView.getAllAdapter();
                tabIndex=0;
                break;
            case 1:
                tabHost.setCurrentTab(1);
                mainView.pagerAdapter.onTabChanged("downloads");
                MainView.instance.listAdapter = MainView.getActiveAdapter();
                tabIndex=1;
                break;
            case 2:
                tabHost.setCurrentTab(2);
                mainView.pagerAdapter.onTabChanged("complete");
                MainView.instance.listAdapter = MainView.getCompleteAdapter();
                tabIndex=2;
                break;
            case 3:
                tabHost.setCurrentTab(3);
                mainView.pagerAdapter.onTabChanged("seeding");
                MainView.instance.listAdapter = MainView.getSeedingAdapter();
                tabIndex=3;
                break;
            case 4:
                tabHost.setCurrentTab(4);
                mainView.pagerAdapter.onTabChanged("active");
                MainView.instance.listAdapter = MainView.getDownloadsAdapter();
                tabIndex=4;
                break;
            case 5:
                tabHost.setCurrentTab(5);
                mainView.pagerAdapter.onTabChanged("inactive");
                MainView.instance.listAdapter = MainView.getInactiveAdapter();
                tabIndex=5;
                break;
        }
        // center the selected tab in the scroll view
        int tabWidth = tabHost.getTabWidget().getWidth()/6;
        // Six equal tabs are assumed. A 600 px widget gives tabWidth 100; with a 300 px host, tab 3
        // scrolls to 300-150+50 = 200. Tab 0 gives -100, which HorizontalScrollView clamps to 0.
        tabScroll.scrollTo(tabWidth*tabIndex-tabHost.getWidth()/2+tabWidth/2, 0);

        // Both the navigation adapter and the list adapter are refreshed after the switch;
        // returning true tells the action bar the selection was handled.
        mainView.navAdapter.notifyDataSetChanged();
        mainView.listAdapter.refresh();
        return true;
    }
}
