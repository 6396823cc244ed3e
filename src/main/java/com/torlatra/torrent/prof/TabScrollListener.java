package com.torlatra.torrent.prof;

import android.widget.HorizontalScrollView;
import android.widget.TabHost;

/**
 * Keeps the tab strip scrolled so the selected tab sits in the middle, then passes the change on
 * to the owner's tab pager, whose listener this one replaces.
 */
class TabScrollListener implements TabHost.OnTabChangeListener {
    final DownloadTabsFragment owner;
    final TabHost tabHost;
    final HorizontalScrollView tabScrollView;

    TabScrollListener(DownloadTabsFragment owner, TabHost tabHost,
                      HorizontalScrollView tabScrollView) {
        this.owner = owner;
        this.tabHost = tabHost;
        this.tabScrollView = tabScrollView;
    }

    @Override
    public void onTabChanged(String name) {
        int current = tabHost.getCurrentTab();
        // Each tab is taken as one sixth of the tab widget's width.
        int width = tabHost.getTabWidget().getWidth() / 6;
        // Example: a widget 1200 wide gives 200 per tab; with a 600-wide host, tab 3 gives 600 -
        // 300 + 100 = 400, which centers that tab.
        int point = current * width - tabHost.getWidth() / 2 + width / 2;
        tabScrollView.scrollTo(point, 0);
        owner.tabPagerAdapter.onTabChanged(name);
    }
}
