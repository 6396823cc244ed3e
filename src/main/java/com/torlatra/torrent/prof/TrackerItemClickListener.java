/*
 * Receives taps on tracker rows for TrackersFragment. Its handler is empty, so a tap on a tracker
 * row has no effect.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;

class TrackerItemClickListener implements AdapterView.OnItemClickListener
{
    final TrackersFragment fragment;
    TrackerItemClickListener(TrackersFragment fragment) { this.fragment = fragment; }

    @Override
    public void onItemClick(AdapterView parent, View v, int pos, long id)
    {

    }
}
