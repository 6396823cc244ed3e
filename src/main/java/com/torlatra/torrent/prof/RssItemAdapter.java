/*
 * Lists feed items, putting each item's URL and title into the two text views of the supplied row
 * layout.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlatra.bitTorrent.RssItem;

import java.util.ArrayList;

public class RssItemAdapter extends ArrayAdapter {
    int layoutResId;

    public RssItemAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
        layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Items must be RssItem objects. The URL and title are read before any row is inflated.
        RssItem item = (RssItem)getItem(position);
        String rssUrl = item.getUrl();
        String title = item.getTitle();
        // A new row is inflated only when no recycled one is offered.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(layoutResId, null);
        }

        // The URL goes to the view with id rss_name and the title to rss_count, the same ids
        // RssInfoAdapter uses for name and count.
        TextView rssUrlText = (TextView) convertView.findViewById(R.id.rss_name);
        rssUrlText.setText(rssUrl);
        TextView titleText = (TextView) convertView.findViewById(R.id.rss_count);
        titleText.setText(title);

        return convertView;
    }
}
