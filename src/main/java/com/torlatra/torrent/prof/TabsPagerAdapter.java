/*
 * Keeps a TabHost and a ViewPager in step, and each added tab also becomes a pager page whose
 * fragment is built from the stored class and arguments. The constructor registers this object as
 * the tab host's change listener and as the pager's adapter and page listener. As a result,
 * choosing a tab moves the pager, and swiping the pager selects the tab. Tabs and pages share one
 * index, which holds because addTab appends to both together.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener{

    private final Context context;
    private final TabHost tabHost;
	private final ViewPagerWithStopPaging pager;
    private final ArrayList tabs = new ArrayList();

    public TabsPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPagerWithStopPaging pager) {
		    super(activity.getSupportFragmentManager());

        this.context = activity;
        this.tabHost = tabHost;
	    this.pager = pager;
        this.tabHost.setOnTabChangedListener(this);
	    this.pager.setAdapter(this);
	    this.pager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class clss, Bundle args) {
        // The tab host shows empty content from EmptyTabFactory; the visible page comes from the
        // pager.
        tabSpec.setContent(new EmptyTabFactory(context));
	    String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        tabs.add(info);
        tabHost.addTab(tabSpec);
	    // Tells the pager that the page count grew.
	    notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return tabs.size();
	}

    @Override
	public Fragment getItem(int position) {
	    TabInfo info = (TabInfo) tabs.get(position);
	    // A new fragment is built from the class name and arguments. FragmentPagerAdapter calls
	    // this only for a position whose fragment the fragment manager doesn't already hold.
	    return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    @Override
    public void onTabChanged(String tabId) {
	    // The tab index is used directly as the page index.
	    int position = tabHost.getCurrentTab();
	    pager.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
	    TabWidget widget = tabHost.getTabWidget();
	    int oldFocusability = widget.getDescendantFocusability();
	    // Blocking descendant focus during the switch keeps setCurrentTab from moving focus into
	    // the tab widget, and the previous setting is restored afterwards. The switch also fires
	    // onTabChanged, which points the pager at the page it is already on.
	    widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	    tabHost.setCurrentTab(position);
	    widget.setDescendantFocusability(oldFocusability);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

	public void setPagingEnabled(boolean enabled) {
		pager.setPagingEnabled(enabled);
	}
}
