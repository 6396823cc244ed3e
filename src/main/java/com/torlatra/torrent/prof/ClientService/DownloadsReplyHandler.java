/*
 * Applies the service's replies to the client's download list and to any open detail views.
 * handleMessage first treats every message that carries "download_status" as a state update for
 * the download id in arg1. It also tells the add-torrent screen when that screen is waiting for
 * metadata of the same id. It then dispatches on msg.what: list additions and replacements,
 * per-download progress and statistics, start or stop of all downloads, lock changes and engine
 * status. A view is touched only when it currently shows the same id as the message.
 */
package com.torlatra.torrent.prof.ClientService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.Peer;
import com.torlatra.bitTorrent.Tracker;
import com.torlatra.torrent.prof.AddTorrent;
import com.torlatra.torrent.prof.EngineStatus;
import com.torlatra.torrent.prof.MainView;

class DownloadsReplyHandler extends Handler {
    final DownloadsServiceClient client;

    DownloadsReplyHandler(DownloadsServiceClient client) {
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        // arg1 is taken as the download id, but codes 0, 9 and 11 carry a sub-code, a count or a
        // status in it instead.
        int infoId = msg.arg1;
        DownloadInfo download = client.downloadList.findDownload(infoId);
        // A download that is not in the list counts as not enabled.
        boolean isDownloadEnabled = download != null ? download.isEnabled() : false;
        Bundle bundle = msg.getData();
        // The bundle must use the app's class loader before any of the app's own Parcelables
        // (DownloadInfo, Peer, Tracker) is read from it. Otherwise unmarshalling cannot find those
        // classes.
        bundle.setClassLoader(client.getClass().getClassLoader());
        if (bundle.containsKey("download_status")) {
            int status = bundle.getInt("download_status");
            client.downloadList.updateState(status, infoId);

            // Only a screen that is fetching metadata is notified, and only for its own id; the
            // status is passed on as received.
            if ((AddTorrent.instance != null)&&AddTorrent.instance.downloadMetadata) {
                if (AddTorrent.instance.getId() == infoId) {
                    AddTorrent.instance.onMetadataFetched(status);
                    Log.i("update_addview", "status: " + status);
                }
            }
        }

        switch (msg.what) {
            case 0: {
                // Sub-code 2 ends loading through doneCallback. Sub-codes 4 and 5 lock and unlock
                // the download whose id is in arg2, then redraw its row. Ids that are not in the
                // list are ignored.
                switch (msg.arg1) {
                    case 2: {
                        Log.i("client", "got no media");
                        client.doneCallback.onDone();
                        break;
                    }
                    case 4: {
                        DownloadInfo currDI = client.downloadList.findDownload(msg.arg2);
                        if (currDI != null) {
                            currDI.setLocked(true);
                            client.downloadList.refreshDownload(currDI.getInfoId());
                        }
                        break;
                    }
                    case 5: {
                        DownloadInfo currDI = client.downloadList.findDownload(msg.arg2);
                        if (currDI != null) {
                            currDI.setLocked(false);
                            client.downloadList.refreshDownload(currDI.getInfoId());
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // An id of 0 carries no download and only fires the context callback. Any other id
                // brings one download to add, with false as the second addDownload argument,
                // whereas created torrents in code 19 pass true.
                if (infoId == 0) {
                    client.contextCallback.onDone();
                } else {
                    Bundle data = msg.getData();
                    data.setClassLoader(client.getClass().getClassLoader());
                    DownloadInfo addedDownload = data.getParcelable("downloadInfo");
                    client.downloadList.addDownload(addedDownload, false);
                }
                break;
            }
            // This is a progress report in which each optional key updates its own field, so a
            // message may carry any subset of them.
            case 3: {
                if (bundle.containsKey("bytes_uploaded")) {
                    long uploaded = bundle.getLong("bytes_uploaded");
                    client.downloadList.updateUploaded(uploaded, infoId);
                }
                if (bundle.containsKey("peers")) {
                    // The arrays arrive as Parcelable[] and are copied element by element into
                    // typed arrays, because a Parcelable[] cannot be cast to Peer[] or Tracker[]
                    // as a whole.
                    Parcelable[] parcels = bundle.getParcelableArray("peers");
                    Peer[] peers = new Peer[parcels.length];
                    for (int i = 0; i < parcels.length; ++i) {
                        peers[i] = (Peer) parcels[i];
                    }
                    client.downloadList.setPeers(peers, infoId);
                }
                if (bundle.containsKey("trackers")) {
                    Parcelable[] parcels = bundle.getParcelableArray("trackers");
                    Tracker[] trackers = new Tracker[parcels.length];
                    for (int i = 0; i < parcels.length; ++i) {
                        trackers[i] = (Tracker)parcels[i];
                    }
                    client.downloadList.setTrackers(trackers, infoId);
                }
                if (bundle.containsKey("files_bytes")) {
                    long[] filesBytes = bundle.getLongArray("files_bytes");
                    client.downloadList.setFileProgress(filesBytes, infoId);
                }
                // arg2 is progress in ProgressScale units. A value of 100000 means finished, and
                // the download is removed from this list. Any lower value, for example 42000, is
                // stored as 0.42 together with the incoming rate.
                int progress = msg.arg2;
                // When the download's isEnabled is true, both rates are taken as 0 instead of
                // being read from the bundle.
                long in = isDownloadEnabled ? 0 : bundle.getLong("in");
                long out = isDownloadEnabled ? 0 : bundle.getLong("out");
                DownloadInfo di = null;
                if (ProgressScale.isMaximum(progress)) {
                    di = client.downloadList.removeDownload(infoId);
                } else {
                    di = client.downloadList.updateSpeed(infoId, ProgressScale.toFloat(progress), in);
                }
                if (bundle.containsKey("peers_count") && bundle.containsKey("connected_peers_count")) {
                    int peersCount = bundle.getInt("peers_count");
                    int connectedPeers = bundle.getInt("connected_peers_count");
                    client.downloadList.updateLimits(connectedPeers, peersCount, infoId);
                }
                if (bundle.containsKey("seeds_count") && bundle.containsKey("connected_seeds_count")) {
                    int seedsCount = bundle.getInt("seeds_count");
                    int connectedSeeds = bundle.getInt("connected_seeds_count");
                    client.downloadList.updateRates(connectedSeeds, seedsCount, infoId);
                }
                // no_peers is applied to the download returned by the remove or speed update
                // above, and is skipped when that call returned null.
                if (bundle.containsKey("no_peers")&&(di != null)) {
                    di.setPaused(bundle.getBoolean("no_peers"));
                }
                // The download is looked up again after the updates, so the views below get the
                // current object. If it is no longer found, no view is updated.
                DownloadInfo download4update = client.downloadList.findDownload(infoId);
                if (bundle.containsKey("queue_files_positions")) {
                    if (download4update != null) {
                        download4update.setFilePriorities(bundle.getIntegerArrayList("queue_files_positions"));
                    }
                }

                client.downloadList.updateSize(infoId, in, out);
                // Each open view is updated only when the id it shows matches this download.
                if ((download4update!=null) && (client.detailsListener != null) && (client.detailsListener.getTorrentId() == download4update.getInfoId())) {
                    client.detailsListener.showInfo(download4update);
                    client.detailsListener.showSpeeds(in, out);
                }
                if ((download4update!=null) && (client.fileListFragment != null) && (client.fileListFragment.getTorrentId() == download4update.getInfoId())) {
                    client.fileListFragment.updateInfo(download4update);
                }
                if ((download4update!=null) && (client.peersTab != null) && (client.peersTab.getInfoId() == download4update.getInfoId())) {
                    client.peersTab.updateInfo(download4update);
                }
                if ((download4update!=null) && (client.trackersTab != null) && (client.trackersTab.getInfoId() == download4update.getInfoId())) {
                    client.trackersTab.updateInfo(download4update);
                }
                if ((download4update!=null) && (client.piecesTab != null) && (client.piecesTab.getInfoId() == download4update.getInfoId())) {
                    // The "pieces" flags are stored only while the pieces tab shows this download.
                    if (bundle.containsKey("pieces")) {
                        download4update.setFileSelection(bundle.getBooleanArray("pieces"));
                    }
                    client.piecesTab.updateInfo(download4update);
                }
                break;
            }
            case 9 : {
                Log.i("peers brief", "client received: " + msg.arg1 + ", " + msg.arg2);
                if (client.detailsListener != null) {
                    int kadPeers = msg.getData().getInt("dhtPeers");
                    // Here arg1 and arg2 are counts, and the DHT peer count travels under
                    // "dhtPeers". When the download counts as enabled, zeros are shown instead of
                    // the sent counts.
                    if (isDownloadEnabled) {
                        client.detailsListener.showSeedsAndPeers(0, 0, 0);
                    } else {
                        client.detailsListener.showSeedsAndPeers(msg.arg1, msg.arg2, kadPeers);
                    }
                }
                break;
            }
            case 5: {
                boolean state = msg.getData().getBoolean("block");
                // If arg2 is 1, all downloads are started and then the "block" flag is applied as
                // their paused state. Otherwise the paused state is set before all downloads are
                // stopped, and the details view shows zero speeds if it is showing the id in arg1.
                if (msg.arg2 == 1) {
                    client.downloadList.startAll();
                    client.downloadList.setAllPaused(state);
                } else {
                    client.downloadList.setAllPaused(state);
                    client.downloadList.stopAll();
                    if ((client.detailsListener != null)&&(client.detailsListener.getTorrentId() == infoId)) {
                        client.detailsListener.showSpeeds(0L, 0L);
                    }
                }
                break;
            }
            // The id is read from arg1; the download is marked as stop-requested and its row is
            // redrawn.
            case 10: {
                DownloadInfo currDI = client.downloadList.findDownload(msg.arg1);
                if (currDI != null) {
                    currDI.markStopRequested();
                    client.downloadList.refreshDownload(currDI.getInfoId());
                }
                break;
            }
            // A torrent created by the service arrives under "create_info" and is added with true
            // as the second argument.
            case 19: {
                Bundle data = msg.getData();
                data.setClassLoader(client.getClass().getClassLoader());
                DownloadInfo createdDownload = data.getParcelable("create_info");
                client.downloadList.addDownload(createdDownload, true);
                break;
            }
            // This replaces a download: the entry with the same id is deleted, then the new one is
            // added. The second argument is true when the download has a queue position, meaning
            // anything other than -1.
            case 15: {
                Bundle data = msg.getData();
                data.setClassLoader(client.getClass().getClassLoader());
                DownloadInfo refreshedDownload = data.getParcelable("di");
                client.downloadList.deleteDownload(refreshedDownload.getInfoId());
                client.downloadList.addDownload(refreshedDownload, refreshedDownload.getQueuePosition() != -1);
                break;
            }
            // arg1 holds the engine state, which is wrapped in EngineStatus for the notification
            // adapter.
            case 11: {
                EngineStatus status = new EngineStatus(msg.arg1);
                MainView.getNotifyAdapter().setEngineStatus(status);
                break;
            }
            // The add-torrent screen is told its tab is ready, but only when that screen shows
            // this id.
            case 18: {
                if ((AddTorrent.instance != null)&&(AddTorrent.instance.getId() == infoId)) {
                    AddTorrent.instance.onTabReady(false, false, true);
                    Log.i("add_metadata", ""+infoId);
                }
            }
        }
    }
}
