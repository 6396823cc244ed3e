/*
 * Receives numbered command messages from the app's client side and carries each one out against a
 * torrent service: pausing, resuming, deleting and configuring downloads, handing torrents to the
 * metadata step, applying settings changes, managing RSS feeds and starting torrent creation.
 * Every message is routed by its what code, and arg1, arg2 and the data Bundle carry the torrent
 * id, a sub-command or the parameters. Most branches act on the service's engine and its shared
 * lists: pendingTorrents, downloadInfos, pendingDownloads and rssManagers. Only some branches
 * build a response, and it is sent back to the request's replyTo after the switch. Adding a
 * torrent file posts a follow-up message to the service's own messenger, so the proceed step runs
 * later on this handler.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.RssUrls;
import com.torlatra.atorrent.utils.ServiceBinder;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;
import com.torlatra.bitTorrent.DownloadManager;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.bitTorrent.RssItem;
import com.torlatra.bitTorrent.RssManager;
import com.torlatra.bitTorrent.Torrent;
import com.torlatra.torrent.prof.MainView;
import com.torlatra.torrent.prof.R;
import com.torlatra.torrent.prof.aTorrent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Handler that runs every client command on its looper's thread, so the switch branches never run
 * at the same time as each other.
 */
class ServiceMessageHandler extends Handler {
    /**
     * Owning service, whose engine, shared lists, flags and client messengers every branch reads
     * or changes.
     */
    final TorrentService torrentService;
    ServiceMessageHandler(TorrentService service) {
        torrentService = service;
    }
    /**
     * Dispatches on msg.what, and arg1 is either the torrent id or a sub-command selector. A
     * branch that sets response gets it sent to the sender's replyTo at the end, and every other
     * branch sends no reply.
     */
    @Override
    public void handleMessage(Message msg) {
        // Captured up front because the metadata branch may clear response, and the reply at the
        // end always goes to this messenger.
        final Messenger replyTo = msg.replyTo;
        // For the per-torrent commands this is the torrent id. In the control and settings groups
        // arg1 selects the sub-command instead, and the target id comes from arg2 or the Bundle.
        final int torrentId = msg.arg1;
        // Stays null unless a branch builds a reply. A null value at the end means nothing is
        // sent.
        Message response = null;

        switch (msg.what) {
            // Service control and per-torrent commands, selected by arg1
            case 0: {
                // Inside what 0, arg1 picks the command and arg2 or the Bundle carries its target.
                switch (msg.arg1) {
                    case 0:
                        Log.w("service", "got shotdown");
                        // Sub-command 0 stops the service itself.
                        torrentService.stopSelf();
                        break;
                    case 4:
                        Log.i("update_addview", "got pause "+msg.arg2+ " TSHandler");
                        // An "ids" array pauses just those torrents, and without it every torrent
                        // is paused. The notification is refreshed afterwards either way.
                        if(msg.getData().containsKey("ids")) {
                            int[] ids = msg.getData().getIntArray("ids");
                            for(int id : ids) {
                                torrentService.engine.pauseTorrent(id, true);
                            }
                        }
                        else
                            torrentService.engine.pauseAll(true);
                        torrentService.updateNotification();
                        break;

                    // Mirror of the pause branch that passes false, so the listed torrents, or all
                    // of them, resume.
                    case 5:
                        if(msg.getData().containsKey("ids")) {
                            int[] ids = msg.getData().getIntArray("ids");
                            for(int id : ids) {
                                torrentService.engine.pauseTorrent(id, false);
                            }
                        }
                        else
                            torrentService.engine.pauseAll(false);
                        torrentService.updateNotification();
                        break;
                    case 6: {
                        // This command reads the torrent id from the Bundle key "id", not from
                        // arg2. The single tracker string is wrapped in a one-element array for
                        // addTrackers, and an unknown id is ignored.
                        int idx = msg.getData().getInt("id");
                        String[] trackers = {msg.getData().getString("tracker")};
                        DownloadManager dm =
                            torrentService.engine.getTorrent(idx);
                        if (dm != null)
                        {
                            dm.addTrackers(trackers);
                        }
                    }
                        break;
                    case 7:
                        try {
                            // Playback request: arg2 is the torrent id, and an unknown id does
                            // nothing except the refreshState call below.
                            DownloadManager dm = torrentService.engine.getTorrent(msg.arg2);
                            if (dm != null) {
                                String path = msg.getData().getString("torrent_path");
                                // Resume data is saved before the download is handed to an
                                // external player.
                                dm.saveResumeData();
                                if (msg.getData().containsKey("torrent_file")) {
                                    String file = msg.getData().getString("torrent_file");
                                    Log.w("playtvp", "file " + file);
                                    // With a "torrent_file" key, one file inside the torrent at
                                    // "torrent_path" is played.
                                    ServiceBinder.playFile(torrentService, path, file);

                                    ((aTorrent) torrentService.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().
                                            a("playTVP").
                                            b("playFile").a());
                                } else {
                                    // Without a file name, the whole torrent at the path is handed
                                    // to the player.
                                    ServiceBinder.playTorrent(torrentService, path);

                                    ((aTorrent) torrentService.getApplication()).getTracker().a(new com.google.android.gms.analytics.g().
                                            a("playTVP").
                                            b("playTorrent").a());
                                }
                            }
                        } catch (ActivityNotFoundException ex) {
                            // When no activity can handle the play request, the exception is
                            // caught and InvisibleActivity is started instead. NEW_TASK is set
                            // because a Service context has no task of its own to launch into.
                            Intent i = new Intent(torrentService, InvisibleActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            torrentService.startActivity(i);
                        }
                        // Runs on both the success and the no-activity path, after the playback
                        // attempt.
                        torrentService.refreshState();
                        break;
                    case 8: {
                        DownloadManager manager =
                                torrentService.engine.getTorrent(msg.arg2);
                        if (manager != null) {
                            // The new short link is stored on the manager and then persisted
                            // through the engine, so it survives a restore.
                            manager.setShortLink(msg.getData().getString("link"));
                            torrentService.engine.saveTorrentState(manager);
                        }
                    }
                        break;
                    case 9: {
                        // The Bundle key is spelled "queue_possition" here, and a sender must use
                        // exactly that key. A missing key gives getLong's default of 0.
                        long position = msg.getData().getLong("queue_possition");
                        Log.i("testlist", "service diff "+position);
                        DownloadManager downloadManager =
                                torrentService.engine.getTorrent(msg.arg2);
                        if (downloadManager != null) {
                            downloadManager.setQueuePosition(position);
                            Log.i("testlist", downloadManager.getTorrent().getDisplayName() + " pos " + downloadManager.getQueuePosition());
                        }
                    }
                        break;
                    case 10: {
                        int idx = msg.getData().getInt("id");
                        DownloadManager dm =
                                torrentService.engine.getTorrent(idx);
                        String path = msg.getData().getString("path");
                        if (dm != null) {
                            dm.setSavePath(path);
                        }
                    }
                        break;
                    case 11:
                        // Any nonzero arg2 marks the service as active, and 0 clears the flag.
                        torrentService.wasActive = msg.arg2 != 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Metainfo request; arg1 == 0 registers the client
            case 1: {
                Log.d("delete_metadata","Add in TS Metainfo"+torrentId);
                if(torrentId == 0) {
                    // A copy of the message is obtained to read replyTo, and that messenger
                    // becomes the single registered client, replacing any earlier one.
                    torrentService.clientMessenger.set(Message.obtain(msg).replyTo);
                    // Once the saved downloads are restored, the download list is sent before the
                    // engine state goes to the newly registered client.
                    if(torrentService.restored) {
                        torrentService.engine.sendAllDownloadInfo();
                    }
                    // The engine state is sent whether or not the download list was sent. The
                    // break leaves response null, so registration gets no direct reply.
                    torrentService.sendEngineState();
                    break;
                } else {
                    String uri = null;
                    if(msg.getData().containsKey("uri")) {
                        uri = msg.getData().getString("uri");
                    }
                    // Reply defaults: what repeats the request code and arg1 echoes the torrent
                    // id, while arg2 is set below as 2 for a torrent already known, 0 for a newly
                    // added one and 1 for failure.
                    response = Message.obtain(null,
                            msg.what, torrentId, 0);
                    try {
                        Torrent torrent = null;
                        // Only a non-magnet uri is loaded as a torrent file. An interrupted or
                        // failed task leaves torrent null, and that leads to the failure or magnet
                        // handling below.
                        if (uri != null && !MagnetLink.isMagnet(uri)) {
                            try {
                                torrent = new LoadTorrentTask(torrentService)
                                        .execute(new DownloadInfo(uri, torrentId)).get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                        // Without a uri the torrent is looked up by id. With one, the engine
                        // searches for a download that matches the loaded torrent.
                        DownloadManager dm = null;
                        if(uri == null)
                             dm = torrentService.engine.getTorrent(torrentId);
                        else
                             dm = torrentService.engine.findTorrent(torrent);
                        DownloadInfo info = null;
                        if (dm != null) {
                            Log.i("service", "send meta of existing");
                            info = new DownloadInfo(dm);
                            // The torrent is already known, so its current info is returned with
                            // arg2 = 2 and nothing is added.
                            response.arg2 = 2;
                        } else if (!MagnetLink.isMagnet(uri) && torrent != null) {
                            // A new file torrent is registered with the service, and the
                            // DownloadInfo that comes back is what the client receives.
                            info = torrentService.addDownload(torrent);
                            response.arg2 = 0;
                        }
                        if (info != null) {
                            Bundle pars = new Bundle();
                            pars.putParcelable("downloadInfo", info);
                            response.setData(pars);
                        } else {
                            if (uri != null && MagnetLink.isMagnet(uri)) {
                                // A magnet link has no metainfo yet, so a DownloadManager is built
                                // around it with the sender's replyTo and parked in
                                // pendingTorrents. The proceed or abandon step later finds it
                                // there by id.
                                Torrent tr = new Torrent(new DownloadInfo(uri, torrentId));
                                Log.i("Magnet", (tr != null) + "");
                                DownloadManager down = new DownloadManager(torrentService, tr, msg.replyTo, false);
                                Log.i("Magnet dm", (down != null) + "");
                                torrentService.pendingTorrents.add(down);
                                if (torrentService.hasClient()) {
                                    // The client learns with code 18 that the magnet is loading.
                                    // response is nulled so that no metainfo reply goes out now.
                                    Message magnetLoadingMsg = Message.obtain(null, 18, torrentId, 0);
                                    torrentService.sendToClient(magnetLoadingMsg);
                                }
                                response = null;
                            } else {
                                // The uri was neither known, loadable nor a magnet, so the reply
                                // carries arg2 = 1 and no data.
                                response.arg2 = 1;
                            }
                        }
                        Log.i("service", "handle METAINFO: " + (dm != null ? "existing " : "" + " ") + torrentId + "; uri: " + uri);
                    } catch (IOException e) {
                        // An IOException while building the info also replies with failure, arg2 =
                        // 1.
                        response.arg2 = 1;
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Proceed (arg2 == 0) or abandon a pending torrent
            case 2: {
                // arg2 of 0 means proceed and any other value abandons. For example, arg2 = 1
                // makes dbgMsg "handle ABANDON 42" for torrent 42.
                boolean proceed = msg.arg2 == 0;
                String dbgMsg = "handle " + (proceed ? "PROCEED " : "ABANDON ") + torrentId;
                Log.d("delete_metadata","Add in TS Abandon"+torrentId);
                DownloadManager dm = null;
                // Magnet downloads wait in pendingTorrents, so that list is searched first by
                // torrent id and the first match wins.
                for(DownloadManager downloadManager : torrentService.pendingTorrents) {
                    if(downloadManager.getTorrent().getId() == torrentId) {
                        dm = downloadManager;
                        break;
                    }
                }

                // Without the handler's own class loader, the Bundle could not unmarshal the app's
                // FileInfoStack parcelable read just below.
                msg.getData().setClassLoader(getClass().getClassLoader());

                FileInfoStack files = null;
                if(msg.getData().containsKey("files"))
                    files = msg.getData().getParcelable("files");

                boolean scanned = false;
                if(msg.getData().containsKey("is_scaned"))
                    scanned = msg.getData().getBoolean("is_scaned");

                String folder;

                if(msg.getData().containsKey("destinationFolder"))
                    folder = msg.getData().getString("destinationFolder");
                else
                    folder = TorrentUtils.getExternalStorageDir().getAbsolutePath();

                // A torrent loaded from a file sits in downloadInfos. Proceeding applies the
                // client's file selection, starts it in the folder and pushes its info to the
                // client, and abandoning just drops it.
                if (dm == null && torrentService.downloadInfos.containsKey(torrentId)) {
                    if (proceed) {
                        try {
                            Torrent torrent = torrentService.downloadInfos.get(torrentId);
                            if (files != null)
                                torrent.applyFileInfo(files);
                            torrentService.engine.startDownload(torrent, folder, scanned);
                            torrentService.updateNotification();
                            torrentService.engine.sendTorrentInfo(torrentId);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The downloadInfos entry is removed whether the download started, failed with
                    // an I/O error or was abandoned.
                    torrentService.downloadInfos.remove(torrentId);
                    Log.i("service", dbgMsg);
                } else if(dm != null){
                    if (proceed) {
                        if (files != null)
                            dm.getTorrent().applyFileInfo(files);
                        // For a pending magnet manager the save directory is set on its torrent
                        // before startDownload receives the same folder.
                        dm.getTorrent().setSaveDir(folder);
                        try {
                            torrentService.engine.startDownload(dm.getTorrent(), folder, scanned);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        torrentService.updateNotification();
                        torrentService.engine.sendTorrentInfo(torrentId);
                    } else {
                        // Abandoning a pending magnet removes its torrent through the manager, and
                        // passes true.
                        dm.removeTorrent(true);
                    }
                    // After either choice the manager leaves pendingTorrents and any downloadInfos
                    // entry for the id is cleared.
                    torrentService.pendingTorrents.remove(dm);
                    torrentService.downloadInfos.remove(torrentId);
                } else {
                    // The id matched neither a pending magnet nor a loaded file, so the request is
                    // only logged as a warning.
                    Log.w("service", dbgMsg);
                }
                break;
            }
            case 3: {
                Log.i("service", "got DOWNLOAD_EVENT id: " + torrentId);
                if (torrentId != 0 && torrentService.engine.getTorrent(torrentId) != null) {
                    // A copy of the request is stored because the looper recycles msg after
                    // handleMessage returns. The stored copy keeps the request's replyTo available
                    // for later peer reports.
                    torrentService.statusRequest.set(Message.obtain(msg));
                    torrentService.sendPeersBrief(torrentId,0,0,0);
                }
                break;
            }
            // Settings changes, selected by arg1
            case 6: {
                // val is the boolean reading of arg2 (nonzero is true). Sub-commands 9, 13, 14 and
                // 27 use arg2 as a plain number instead.
                boolean val = msg.arg2 != 0;
                switch (msg.arg1) {
                    case 1:
                        torrentService.updatePowerState(val);
                        Log.i("powerPref", "power pref: " + MainView.getAppPreferences(torrentService).getBoolean("powerOnly", true));
                        torrentService.refreshState();
                        break;
                    case 6:
                        torrentService.updateWifiState(val);
                        torrentService.refreshState();
                        break;
                    case 7:
                        torrentService.alwaysShowIcon = val;
                        torrentService.updateNotification();
                        break;
                    case 8:
                        torrentService.setNotifyColor(msg.getData().getString("color"));
                        torrentService.updateNotification();
                        break;
                    case 9:
                        // arg2 is passed through unchanged as the engine's connection limit.
                        torrentService.engine.setMaxConnections(msg.arg2);
                        break;
                    case 13:
                        torrentService.setDownloadLimit(msg.arg2);
                        break;
                    case 14:
                        torrentService.setUploadLimit(msg.arg2);
                        break;
                    case 16:
                        LibTorrent.session.SetUPNP(val);
                        break;
                    case 17:
                        LibTorrent.session.SetNATPMP(val);
                        break;
                    case 18:
                        LibTorrent.session.SetLSD(val);
                        break;
                    case 19:
                        String language = msg.getData().getString("language");
                        torrentService.setLanguage(language);
                        break;
                    case 20:
                        // The level arrives as a decimal string in the Bundle and must parse as an
                        // int. The battery state is then re-evaluated against it.
                        torrentService.minBatteryLevel = Integer.parseInt(msg.getData().getString("min_battery_level"));
                        Log.w("battery", "min level " + torrentService.minBatteryLevel);
                        torrentService.updateBatteryLevel();
                        break;
                    case 21:
                    {
                        Log.w("proxy", "changed");
                        SharedPreferences prefs = MainView.getAppPreferences(torrentService);
                        // The proxy settings are read from stored preferences, not from the
                        // message. Port and type are stored as strings and parsed, with "0" and
                        // "3128" as the defaults.
                        int pType = Integer.parseInt(prefs.getString("proxy_types", "0"));
                        String host = prefs.getString("proxy_host", "");
                        int port = Integer.parseInt(prefs.getString("proxy_port", "3128"));
                        String login = prefs.getString("proxy_user", "");
                        String password = prefs.getString("proxy_pass", "");
                        // When a login is present, type 2 or 4 moves up by one. For example, type
                        // 2 with login "u" becomes type 3, while type 2 with an empty login stays
                        // 2.
                        if ((pType == 2 || pType == 4) && !login.equals(""))
                            pType++;
                        // The proxy is applied when the type is 0, or when a host is set. A
                        // nonzero type with an empty host changes nothing.
                        if (pType == 0 || !host.equals(""))
                            LibTorrent.session.SetProxy(pType, host, port, login, password);
                    }
                    break;
                    case 23:
                        torrentService.downloadCompleteNotification = val;
                        break;
                    case 24:
                        torrentService.downloadCompleteSound = val;
                        break;
                    case 25:
                        torrentService.downloadCompleteVibration = val;
                        break;
                    case 26:
                    {
                        Log.w("encrypt_change", "changed");
                        SharedPreferences prefs = MainView.getAppPreferences(torrentService);
                        // The encryption policies and level are stored as strings and parsed to
                        // ints, with defaults "0", "0" and "1", and the RC4 preference is a
                        // boolean that defaults to true.
                        int in_enc_policy = Integer.parseInt(prefs.getString("in_enc_policy",
                                "0"));
                        int out_enc_policy = Integer.parseInt(prefs.getString("out_enc_policy",
                                "0"));
                        int allowed_enc_level = Integer.parseInt(prefs.getString("allowed_enc_level",
                                "1"));
                        boolean prefer_rc = prefs.getBoolean("prefer_rc4", true);
                        LibTorrent.session.SetPESettings(in_enc_policy, out_enc_policy, allowed_enc_level, prefer_rc);
                    }
                    break;
                    case 27:
                        LibTorrent.session.SetMaxDownloads(msg.arg2);
                        break;
                    case 28:
                        torrentService.shutdownWhenCompleted = val;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Delete one torrent (arg1) or a list of ids
            case 14: {
                boolean deleteData = msg.arg2 != 0;

                if(torrentId != 0) {
                    Log.w("service", "got delete (single) for: " + torrentId);
                    Log.d("delete_metadata", "Delete in TS " + torrentId);
                    torrentService.engine.removeTorrent(torrentId, deleteData);
                } else {
                    int[] ids = msg.getData().getIntArray("ids");
                    if(ids != null)
                        torrentService.engine.removeTorrents(ids, deleteData);
                }

                break;
            }
            case 16: {
                Log.i("service", "got CHANGE_FILES_PRIORITY id: " + torrentId);
                DownloadManager manager = torrentService.engine.getTorrent(torrentId);
                if (manager != null) {
                    boolean canDownload = msg.getData().getBoolean("download");
                    System.out.println("Come download:" + canDownload + " for:" + manager.getUri());
                    manager.setFileDownloaded(msg.arg2, canDownload);

                    torrentService.engine.saveTorrentState(manager);
                    torrentService.sendDownloadInfo(manager.getTorrent(), manager.getQueuePosition());
                }
                break;
            }
            // RSS feeds: add, remove, list, content
            case 17: {
                // Feed URLs are persisted through the service's own preferences, while the live
                // feeds are kept in rssManagers keyed by id.
                SharedPreferences prefs = torrentService.getPreferences();
                switch (msg.arg1) {
                    case 0:
                        String rss = msg.getData().getString("new_rss");
                        torrentService.addRss(rss);
                        SharedPreferences.Editor editor = prefs.edit();
                        RssUrls.addRssUrl(prefs, editor, rss);
                        break;
                    case 1:
                        editor = prefs.edit();
                        // Removal uses arg2 as the feed id. The stored URL is taken from that
                        // feed's manager before deleteRss runs for the same id.
                        RssUrls.removeRssUrl(prefs,
                                editor,
                                torrentService.rssManagers.get(msg.arg2).getUrl());
                        torrentService.deleteRss(msg.arg2);
                        break;
                    case 3:
                        response = Message.obtain(null, 3);
                        ArrayList<Bundle> bundles = new ArrayList<Bundle>();
                        // Each feed is refreshed through the session before its fields are read,
                        // so the list reflects the latest fetch. The reply's code is 3.
                        for (int i = 0; i < torrentService.rssManagers.size(); i++) {
                            Bundle bundle = new Bundle();
                            RssManager rssManager = torrentService.rssManagers.valueAt(i);
                            LibTorrent.session.UpdateRss(rssManager.getId(), rssManager);
                            bundle.putString("rss_url", rssManager.getUrl());
                            bundle.putBoolean(
                                    "rss_is_error", rssManager.isError());
                            // A feed in error reports only its error text. Otherwise the feed's
                            // name and item count are included, and the id is always added.
                            if (rssManager.isError()) {
                                bundle.putString(
                                        "rss_error", rssManager.getError());
                            } else {
                                bundle.putString(
                                        "rss_name", rssManager.getName());
                                bundle.putInt("rss_size",
                                        rssManager.getItems().length);
                            }
                            bundle.putInt("rss_id", rssManager.getId());
                            bundles.add(bundle);
                        }
                        response.getData().putParcelableArrayList("rss_list", bundles);
                        break;
                    case 4:
                        response = Message.obtain(null, 4);
                        // arg2 selects the feed, which is refreshed and then returned with all its
                        // items as a parcelable list under "rss_items", with reply code 4.
                        RssManager manager = torrentService.rssManagers.get(msg.arg2);
                        LibTorrent.session.UpdateRss(manager.getId(), manager);
                        ArrayList<RssItem> items = new ArrayList<>();
                        for(RssItem item : manager.getItems()) {
                            items.add(item);
                        }
                        response.getData().putParcelableArrayList("rss_items", items);
                        break;
                    default:
                        break;
                }
                break;
            }

            // Create a .torrent file in the background
            case 19: {
                Log.i("create_torrent", "service get info " + msg.getData().getString("source"));
                Bundle data = msg.getData();
                // The output path joins parent, name and extension. For example, parent "/sdcard"
                // and name "movie" give "/sdcard/movie.torrent", and the destination folder
                // becomes "/sdcard/".
                String path = data.getString("parent")+"/"+data.getString("name")+".torrent";
                DownloadInfo info = new DownloadInfo(path);
                info.setDestinationFolder(data.getString("parent")+"/");
                info.setAutoStart(true);
                // The info is marked for auto start with state 11 and queue position -1 before it
                // is shown to the client.
                info.setState(11);
                info.setQueuePosition(-1L);
                // The entry is kept in pendingDownloads so that a later add request carrying
                // "created_id" can pick up this same info.
                torrentService.pendingDownloads.add(info);
                if(torrentService.hasClient()) {
                    Messenger messenger = torrentService.clientMessenger.get();
                    Message infoMessage = Message.obtain(null, 19);
                    infoMessage.getData().putParcelable("create_info", info);
                    try {
                        messenger.send(infoMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Creation runs on a new thread so the handler's looper is not held up. The
                // runnable gets this handler, the request data and the pending info.
                new Thread(new CreateTorrentRunnable(this, data, info)).start();
                break;
            }
            // Add a torrent file, optionally one created earlier
            case 20: {
                String torrentFile = msg.getData().getString("torrent_file"),
                       destinationFolder = msg.getData().getString("destinationFolder");
                DownloadInfo pendingInfo = null;

                // When "created_id" matches a pending created torrent, that entry is taken out of
                // pendingDownloads and reused, so the two requests share one info.
                if(msg.getData().containsKey("created_id")) {
                    int pendingId = msg.getData().getInt("created_id");
                    for(DownloadInfo pend : torrentService.pendingDownloads) {
                        if(pendingId == pend.getInfoId()) {
                            // The loop breaks right after the removal, so iteration never
                            // continues over the changed list.
                            torrentService.pendingDownloads.remove(pend);
                            pendingInfo = pend;
                            break;
                        }
                    }
                }

                Torrent torrent = null;
                if(pendingInfo == null) {
                    pendingInfo = new DownloadInfo(torrentFile);
                }
                try {
                    // The result is read through get(). An interrupted or failed load leaves
                    // torrent null, which is handled just below.
                    torrent = new LoadTorrentTask(torrentService)
                            .execute(pendingInfo).get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                // A failed load shows a toast naming the file and ends the command with no reply.
                if(torrent == null)
                {
                    Toast.makeText(torrentService.getApplicationContext(), torrentFile+" "+torrentService.getString(R.string.not_added), Toast.LENGTH_LONG).show();
                    break;
                }

                // A torrent that the engine already tracks is only reported with a toast and is
                // not added a second time.
                DownloadManager existing = torrentService.engine.findTorrent(torrent);
                if (existing != null) {
                    Toast.makeText(torrentService.getApplicationContext(), torrent.getUri()+" "+torrentService.getString(R.string.already_downloading), Toast.LENGTH_LONG).show();
                } else {
                    torrentService.addDownload(torrent);

                    Messenger serviceMessenger = torrentService.serviceMessenger;
                    // After adding, the same proceed request a client would send, code 2 with arg2
                    // = 0, is posted through the service messenger. It is queued, so case 2 starts
                    // the download after this call returns, using the given folder and scan flag.
                    Message done = obtainMessage(2);
                    done.getData().putString("destinationFolder", destinationFolder);
                    done.getData().putBoolean("is_scaned", msg.getData().getBoolean("is_scaned"));
                    done.arg1 = torrent.getId();
                    done.arg2 = 0;
                    try {
                        serviceMessenger.send(done);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 21: {
                if(torrentId != 0) {
                    DownloadManager dMan =
                            torrentService.engine.getTorrent(torrentId);
                    if (dMan != null) {
                        // An id of 0 or an unknown torrent is ignored. A missing "sequential" key
                        // gives getBoolean's default of false.
                        boolean sequential = msg.getData().getBoolean("sequential");
                        Log.i("sequential service", sequential + "");
                        dMan.setSequentialDownload(sequential);
                    }
                }
                break;
            }
            case 22: {
                    if(torrentId != 0) {
                        DownloadManager queueDownloadManager =
                                torrentService.engine.getTorrent(torrentId);
                        if (queueDownloadManager != null) {
                            boolean queueFiles = msg.getData().getBoolean("queue_download");
                            // Same guards as the sequential branch, and a missing "queue_download"
                            // key turns the flag off.
                            queueDownloadManager.setQueueFilesDownload(queueFiles);
                        }
                    }
                break;
            }
            case 23: {
                if(torrentId != 0) {
                    DownloadManager download =
                            torrentService.engine.getTorrent(torrentId);
                    if (download != null) {
                        int fromP = msg.getData().getInt("from_position"),
                                toP = msg.getData().getInt("to_position");
                        // The file at "from_position" in the torrent's file queue is moved to
                        // "to_position", and missing keys read as 0.
                        download.moveFileInQueue(fromP, toP);
                    }
                }
            }
                break;
            default:
                break;
        }
        // Only the metainfo branch and RSS sub-commands 3 and 4 set a response. A RemoteException
        // from a client that has gone away is printed and then ignored.
        if (response != null) {
            try {
                replyTo.send(response);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
