package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlatra.bitTorrent.DownloadInfo;

/**
 * Pieces tab of the details screen: the map of downloaded pieces, refreshed by the service's status
 * pushes while the tab is started.
 */
public class PiecesTabFragment extends Fragment {
    private int infoId;
    PiecesView piecesView;

    public int getInfoId() {
        return infoId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_tab_pieces, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        piecesView = (PiecesView) getView().findViewById(R.id.pieces_view);
        if (DownloadTabsFragment.current != null) {
            DownloadInfo info = DownloadTabsFragment.current.getInfo();
            infoId = info.getInfoId();
            piecesView.setDownloadInfoId(infoId);
            updateInfo(info);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MainView.instance.clientService.setPiecesTab(this);
    }

    @Override
    public void onStop() {
        MainView.instance.clientService.setPiecesTab(null);
        super.onStop();
    }

    /** The pushes carry the pieces in the download's file-selection array. */
    public void updateInfo(DownloadInfo info) {
        if (piecesView != null)
            piecesView.updatePieces(info.getFileSelection());
    }
}
