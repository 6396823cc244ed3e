/*
 * Shows the tracker list of the download currently open in DownloadTabsFragment. After the layout
 * is inflated, onActivityCreated builds a TrackerAdapter from that download's info. Between
 * onStart and onStop the fragment is registered with MainView's client service, and updateInfo
 * replaces the shown download's data.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torlatra.bitTorrent.DownloadInfo;

import java.util.ArrayList;

public class TrackersFragment extends Fragment
{
    private TrackerAdapter adapter;

    private int infoId;

    ListView trackerList;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public int getInfoId()
    {
        return infoId;
    }

    private void initTrackerList()
    {
        // With no current download, no adapter is built, and updateInfo needs an adapter built
        // here.
        if (DownloadTabsFragment.current != null)
        {
            DownloadInfo info = DownloadTabsFragment.current.getInfo();
            // Records which download the list shows; getInfoId exposes it.
            infoId = info.getInfoId();
            trackerList = (ListView) getView().findViewById(R.id.trackerList);
            // The adapter starts from an empty list, and its constructor fills the rows from info.
            adapter = new TrackerAdapter(getActivity(), R.layout.download_tab_trackers, R.id.name, new ArrayList(), info);
            trackerList.setAdapter(adapter);
            trackerList.setOnItemClickListener(new TrackerItemClickListener(this));
        }
    }

    public void updateInfo(DownloadInfo info)
    {
        adapter.setInfo(info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.download_tab_trackers, null);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // MainView.instance must exist here. onStop hands the service null again once the fragment
        // stops.
        MainView.instance.clientService.setTrackersTab(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initTrackerList();
    }

    @Override
    public void onStop()
    {
        MainView.instance.clientService.setTrackersTab(null);
        super.onStop();
    }


}
