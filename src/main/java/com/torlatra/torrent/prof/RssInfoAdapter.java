/*
 * Renders one row per feed from a Bundle of feed fields: a name line, and a count line showing
 * either the feed's item count or, for a failed feed, its error text in red.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RssInfoAdapter extends ArrayAdapter {
    int layoutResId;

    public RssInfoAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
        layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a new one is inflated only when none is offered.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(layoutResId, null);
        }

        // Items must be Bundles, or the cast throws.
        Bundle info = (Bundle)getItem(position);
        TextView countView = (TextView) convertView.findViewById(R.id.rss_count);

        String count = "";
        if (info.getBoolean("rss_is_error"))
        {
            count = info.getString("rss_error");
            // Both branches set a colour because a recycled row may still be red from an error
            // feed.
            countView.setTextColor(Color.RED);
        } else
        {
            // Appending to the empty string turns the int into text, so 12 becomes "12".
            count = count + info.getInt("rss_size");
            countView.setTextColor(Color.BLACK);
        }

        String name = info.getString("rss_name");
        // A feed with no name is shown by its URL.
        if (name == null || name.equals(""))
            name = info.getString("rss_url");
        TextView nameText = (TextView) convertView.findViewById(R.id.rss_name);
        nameText.setText(name);
        countView.setText(count);


        return convertView;
    }
}
