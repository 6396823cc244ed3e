/*
 * Lists the trackers of one download. When MainView is running, they are preceded by three fixed
 * rows named from string resources. setTrackers rebuilds the whole list from a tracker array, and
 * setInfo swaps in a new download and refreshes the list. getView shows peer and seed counts from
 * the current download only in the first three rows.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Tracker;

import java.util.List;

public class TrackerAdapter extends ArrayAdapter
{
    final Context context;
    DownloadInfo info;

    public TrackerAdapter(Context context, int resId, int textViewResId, List objects, DownloadInfo info)
    {
        super(context, resId, textViewResId, objects);
        this.info = info;
        this.context = context;
        // info must be non-null, since its trackers are read immediately.
        setTrackers(info.getTrackers());
    }

    public void setTrackers(Tracker[] trackers)
    {
        // clear and add work on the adapter's backing list, so each call replaces every row.
        clear();
        // The fixed rows need MainView's resources for their names, so without an instance only
        // real trackers are listed.
        if (MainView.instance != null)
        {
            add(new TrackerItem(getDhtTracker()));
            add(new TrackerItem(getLocalDiscoveryTracker()));
            add(new TrackerItem(getPeersExchangeTracker()));
        }
        // A null array leaves only the fixed rows, or no rows at all.
        if (trackers != null)
        {
            for (Tracker tracker : trackers)
            {
                add(new TrackerItem(tracker));
            }
        }
    }

    private Tracker getPeersExchangeTracker()
    {
        return new Tracker(MainView.instance.getResources().getString(R.string.download_details_peers_exchange), 0);
    }

    private Tracker getLocalDiscoveryTracker()
    {
        return new Tracker(MainView.instance.getResources().getString(R.string.download_details_loc_serv_discovery), 0);
    }

    private Tracker getDhtTracker()
    {
        return new Tracker(MainView.instance.getResources().getString(R.string.download_details_dht_exchange), 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated only when no recycled one is offered.
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.tracker_info_item, null);
        }

        TrackerItem item = (TrackerItem)getItem(position);

        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        nameView.setText(item.tracker.url);

        // Counts restart at 0 for each row, so a recycled view never keeps a previous row's
        // numbers, and rows past 2 show 0.
        int seeders = 0;
        int leechers = 0;
        TextView peersView = (TextView) convertView.findViewById(R.id.trackerPeers);
        TextView seedsView = (TextView) convertView.findViewById(R.id.trackerSeeds);

        // The first three rows are DHT, local discovery and peer exchange
        switch (position)
        {
            case 0:
                leechers = info.getSeedPeers();
                seeders = info.getSeedEncryptedPeers();
                break;
            case 1:
                leechers = info.getUploadingPeers();
                seeders = info.getUploadingEncryptedPeers();
                break;
            case 2:
                leechers = info.getDownloadingPeers();
                seeders = info.getDownloadingEncryptedPeers();
                break;
        }

        // Each label is a resource string, a space and the count.
        peersView.setText(MainView.instance.getResources().getString(R.string.download_details_peers) + " " + String.valueOf(leechers));
        seedsView.setText(MainView.instance.getResources().getString(R.string.download_details_seeds) + " " + String.valueOf(seeders));

        // Only the first three rows show the counts panel. With MainView running and two trackers,
        // there are five rows, and rows 3 and 4 hide it.
        if (position > 2)
        {
            convertView.findViewById(R.id.trackerInfo).setVisibility(View.GONE);
        } else
        {
            convertView.findViewById(R.id.trackerInfo).setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void setInfo(DownloadInfo info)
    {
        // The download is replaced first so that getView reads its counts, then the rows are
        // rebuilt from its trackers.
        this.info = info;
        setTrackers(info.getTrackers());
        notifyDataSetChanged();
    }
}
