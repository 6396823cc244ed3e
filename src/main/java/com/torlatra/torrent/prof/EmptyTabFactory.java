package com.torlatra.torrent.prof;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content of a tab whose page the pager shows: an empty view.
 */
public class EmptyTabFactory implements TabHost.TabContentFactory {
    private final Context context;

    public EmptyTabFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(context);
    }
}
