/*
 * Sends download commands to the bound service and owns the list that the service's replies
 * update. Each request is a Message whose what selects the command: 0 for per-download commands
 * with a sub-command in arg1, 3 for status, 6 for settings and 14 for removal. Every request goes
 * out through send. Replies reach DownloadsReplyHandler through localMessenger, which the
 * constructor creates. Detail views register through the setters and stay null while none is
 * shown.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.torlatra.atorrent.utils.DoneCallback;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.torrent.prof.DetailsUpdateListener;
import com.torlatra.torrent.prof.DownloadInfoAdapter;
import com.torlatra.torrent.prof.DownloadListHolder;
import com.torlatra.torrent.prof.TabCountAdapter;
import com.torlatra.torrent.prof.FileListFragment;
import com.torlatra.torrent.prof.PeersTabFragment;
import com.torlatra.torrent.prof.PiecesTabFragment;
import com.torlatra.torrent.prof.TrackersFragment;

public class DownloadsServiceClient extends BoundServiceClient {
    final DownloadListHolder downloadList;
    final DoneCallback doneCallback;
    final DoneCallback contextCallback;
    public DetailsUpdateListener detailsListener;
    public FileListFragment fileListFragment;
    public PeersTabFragment peersTab;
    public TrackersFragment trackersTab;
    public PiecesTabFragment piecesTab;

    public void setPeersTab(PeersTabFragment peersTab) {
        this.peersTab = peersTab;
    }

    public void setPiecesTab(PiecesTabFragment piecesTab) {
        this.piecesTab = piecesTab;
    }

    /**
     * Redraws the row of one download. The downloads adapter is searched first, then the seeding
     * adapter, and the visible row, if there is one, is rebound to the refreshed info. When
     * neither adapter holds the id, the downloads adapter is still asked to refresh it.
     */
    public void refreshDownload(int infoId) {
        DownloadInfoAdapter adapter = null;
        if (downloadList.getDownloadsAdapter().findById(infoId) != null) {
            adapter = downloadList.getDownloadsAdapter();
        } else if (downloadList.getSeedingAdapter().findById(infoId) != null) {
            adapter = downloadList.getSeedingAdapter();
        }
        if (adapter != null) {
            adapter.refreshItem(infoId);
            DownloadInfo refreshedInfo = adapter.findById(infoId);
            View itemView = adapter.findView(refreshedInfo);
            if (itemView != null) {
                adapter.updateView(itemView, refreshedInfo);
            }
        } else {
            getDownloadList().getDownloadsAdapter().refreshItem(infoId);
        }
    }

    public DownloadsServiceClient(Context context, DoneCallback doneCallback, TabCountAdapter callback) {
        super(context);
        this.doneCallback = doneCallback;
        // The context must also implement DoneCallback; any other context makes this cast throw
        // ClassCastException.
        this.contextCallback = (DoneCallback)context;
        this.downloadList = new DownloadListHolder(context, callback);
        // Replies from the service are handled by DownloadsReplyHandler through this messenger.
        this.localMessenger = new Messenger(new DownloadsReplyHandler(this));
    }

    public DownloadListHolder getDownloadList() {
        return this.downloadList;
    }

    @Override
    void requestLoad() {
        // Registers this client (what 1, arg1 0), after which the service pushes the download list,
        // status and engine state here.
        send(obtainMessage(1));
    }

    @Override
    int getTargetId() {
        return 0;
    }

    public void sendSetting(int setting, boolean enabled) {
        // enabled is sent as value 1, disabled as 0.
        sendSetting(setting, enabled ? 1 : 0);
    }

    public void sendSetting(int setting, int value) {
        send(Message.obtain(null, 6, setting, value));
    }

    public void sendDownloadIds(int command, int[] ids) {
        // The command goes in arg1 and the ids go under "ids"; null ids leave the key out.
        Message msg = Message.obtain(null, 0, command, 0);
        if (ids != null) {
            msg.getData().putIntArray("ids", ids);
        }
        send(msg);
    }

    public void sendDownloadPath(int download_command, int downloadId, String path) {
        // This uses the same code 0, but the bundle carries one id and a path.
        Message msg = Message.obtain(null, 0, download_command, 0);
        msg.getData().putInt("id", downloadId);
        msg.getData().putString("path", path);
        send(msg);
    }

    public void setDetailsListener(DetailsUpdateListener listener) {
        this.detailsListener = listener;
    }

    public void setFileListFragment(FileListFragment fragment) {
        this.fileListFragment = fragment;
    }

    public void requestDownloadStatus(int infoId) {
        // replyTo names this client's handler as the receiver of the answer.
        Message msg = Message.obtain(null, 3, infoId, 0);
        msg.replyTo = this.localMessenger;
        send(msg);
    }

    public void setTrackersTab(TrackersFragment trackersTab) {
        this.trackersTab = trackersTab;
    }

    public void removeDownload(int id, int deleteData) {
        // arg1 is the download id and arg2 is the delete-data value as passed.
        send(Message.obtain(null, 14, id, deleteData));
    }

    /**
     * Same code 14 as removeDownload, but arg1 is 0 and the ids travel under "ids". Null ids leave
     * the key out.
     */
    public void removeDownloads(int[] ids, int deleteData) {
        Message msg = Message.obtain(null, 14, 0, deleteData);
        if (ids != null) {
            msg.getData().putIntArray("ids", ids);
        }
        send(msg);
    }

    public void sendTorrentFile(int infoId, String path, String rename) {
        // Sub-command 7 carries the id in arg2. "torrent_file" is added only when a new name is
        // given.
        Message msg = Message.obtain(null, 0, 7, infoId);
        msg.getData().putString("torrent_path", path);
        if (rename != null) {
            msg.getData().putString("torrent_file", rename);
        }
        send(msg);
    }

    public void sendLink(int infoId, String link) {
        // Sub-command 8 carries the id in arg2 and the link in the bundle.
        Message msg = Message.obtain(null, 0, 8, infoId);
        msg.getData().putString("link", link);
        send(msg);
    }

}
