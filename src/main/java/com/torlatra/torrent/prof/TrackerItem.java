/*
 * Wraps a Tracker for the list; toString gives its URL for ArrayAdapter's default text.
 */
package com.torlatra.torrent.prof;

import com.torlatra.bitTorrent.Tracker;

public class TrackerItem {

    Tracker tracker;

    public TrackerItem(Tracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public String toString()
    {
        return tracker.url;
    }
}
