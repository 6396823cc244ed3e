/*
 * Lists one text row per peer of the download held in DownloadTabsFragment.current.
 * onActivityCreated builds the adapter and fills it once from that download. Between onStart and
 * onStop the fragment registers with the client service, which then passes fresh DownloadInfo to
 * updateInfo.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Peer;

import java.util.ArrayList;

/**
 * Peers tab of the details screen: one row per peer of the download, refreshed by the service's
 * status pushes while the tab is started.
 */
public class PeersTabFragment extends Fragment {
    /**
     * Stays 0 when no download was current at creation.
     */
    private int infoId;
    private ArrayAdapter<String> adapter;

    public int getInfoId() {
        return infoId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_tab_peers, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) getView().findViewById(R.id.peerList)).setAdapter(adapter);
        if (DownloadTabsFragment.current != null) {
            DownloadInfo info = DownloadTabsFragment.current.getInfo();
            infoId = info.getInfoId();
            updateInfo(info);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs MainView.instance and its clientService to be set; onStop clears the registration
        // with null before the fragment stops.
        MainView.instance.clientService.setPeersTab(this);
    }

    @Override
    public void onStop() {
        MainView.instance.clientService.setPeersTab(null);
        super.onStop();
    }

    /** Shows each peer's address, whether it is a seed, and whether its connection is encrypted. */
    public void updateInfo(DownloadInfo info) {
        // A push that arrives before onActivityCreated finds no adapter and is dropped.
        if (adapter == null)
            return;
        adapter.clear();
        Peer[] peers = info.getPeers();
        // Null peers leave the list empty after the clear. Bit 2 of flags marks a seed, so a
        // seeding peer on an encrypted connection reads as its address followed by the bracketed
        // seed and encrypted labels.
        if (peers != null)
            for (Peer peer : peers)
                adapter.add(peer.ip + ((peer.flags & 2) != 0 ? " (" + getString(R.string.seed) + ")" : "")
                        + (info.isEncrypted(peer.encryption) ? " (" + getString(R.string.encrypted) + ")" : ""));
        adapter.notifyDataSetChanged();
    }
}
