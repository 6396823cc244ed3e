/*
 * Runs the torrent download engine in the background as an Android service and talks to one bound
 * client through a Messenger. onCreate reads preferences, builds the DownloadEngine, reads the
 * initial wifi, internet, power and storage states, registers receivers for changes to them and
 * configures the native LibTorrent session. The four unavailability flags feed isStopped(), which
 * updateActiveState uses to pause or resume the engine. Progress, rates, status flags and download
 * info reach the client as Message objects, either through sendMessage or through a caller's
 * replyTo messenger. One ongoing status-bar notification, held in an AtomicReference and locked on
 * that reference, is rebuilt by updateNotification, which also holds a wake lock while
 * downloading.
 */
package com.torlatra.atorrent.ClientService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.torlatra.atorrent.LibTorrent;
import com.torlatra.atorrent.MainView;
import com.torlatra.atorrent.ServiceStatus;
import com.torlatra.atorrent.utils.Cleanup;
import com.torlatra.atorrent.utils.SizeFormatter;
import com.torlatra.atorrent.utils.WakeLockHelper;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.MetaInfo;
import com.torlatra.bitTorrent.RateType;
import com.torlatra.bitTorrent.TorrentDownload;
import com.torlatra.bitTorrent.TorrentItem;
import com.torlatra.torrent.prof.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

public class TorrentService extends Service
{
    DownloadEngine engine;
    /**
     * Raw map from a DownloadInfo id to the TorrentItem it was built from, filled by addDownload.
     */
    final HashMap downloadsById = new HashMap();

    public boolean active = false;
    public boolean stopRequested;
    int uploadLimit;
    int downloadLimit;
    boolean started;
    public Message lastMessage = null;

    // wi-fi fields
    boolean wifiConnected;
    /**
     * Set by updateWifiState when wifi is required but not connected; one of the four inputs to
     * isStopped().
     */
    boolean wifiUnavailable = false;
    // -1234 means the original sleep policy was never read
    int savedWifiSleepPolicy = -1234;
    // power fields
    boolean pluggedIn;
    /**
     * Set by updatePowerState when external power is required but not plugged in; another
     * isStopped() input.
     */
    boolean powerUnavailable = false;
    /**
     * Only passed on to the client inside the sendStatus flags; isStopped() does not read it.
     */
    boolean userPaused = false;

    /**
     * Holds the single ongoing Notification, or null when none is shown.
     * showPlaceholderNotification, cancelNotification and updateNotification all lock on this
     * reference object before they read or replace its value.
     */
    AtomicReference notification = new AtomicReference(null);
    /**
     * A stored request whose arg1 is a download id; sendPeersReply answers through its replyTo
     * only while the id matches.
     */
    AtomicReference replyMessage = new AtomicReference();
    /**
     * Null means the layout's default text color; set from the preference string by
     * setNotifyTextColor.
     */
    Integer textColor = null;
    /**
     * Once true it stays true, so after any custom color has been used, later rebuilds with
     * textColor null still set primary_text_dark explicitly.
     */
    private boolean colorApplied = false;

    /**
     * The bound client's Messenger; null means no client. sendMessage clears it on
     * RemoteException, so hasClient() then returns false.
     */
    AtomicReference clientMessenger = new AtomicReference();

    ArrayList pendingRequests = new ArrayList();

    private boolean lastStopped = false;
    com.torlatra.atorrent.utils.DelayedRunner notifyTimer = new com.torlatra.atorrent.utils.DelayedRunner(new NotifyTimerTask(this), false, 1000L);
    com.torlatra.atorrent.utils.DelayedRunner cancelTimer = new com.torlatra.atorrent.utils.DelayedRunner(new CancelTimerTask(this), false, 1000L);

    public boolean alwaysShowIcon;
    /**
     * Same key for acquire and release in setForegroundMode, so each release matches the earlier
     * acquire.
     */
    final int wakeLockId = 960;
    long lastUpdate = 0;

    /**
     * Its binder is returned from onBind, so every client request arrives at IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler(this));

    /**
     * Unboxes the Integer cached by torrentListener; openListener binds its server socket to this
     * port.
     */
    public int getListenPort() {
        return (Integer) torrentListener.get();
    }

    public SharedPreferences loadPreferences() {
        return MainView.getCommonPrefs(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    /**
     * Stored so buildStatusText can cap the shown rate, where 0 means no cap, and pushed to the
     * native session at once.
     */
    public void setDownloadLimit(int limit) {
        downloadLimit = limit;
        LibTorrent.instance.SetDownloadLimit(downloadLimit);
    }

    public void setUploadLimit(int limit) {
        uploadLimit = limit;
        LibTorrent.instance.SetUploadLimit(uploadLimit);
    }

    /**
     * Blocks the calling thread for five seconds between stop and start. If that sleep is
     * interrupted, startAll is skipped and the engine stays stopped.
     */
    public void restartSession() {
        try {
            engine.stopAll();
            Thread.sleep(5000L);
            engine.startAll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public DownloadEngine getEngine() {
        return engine;
    }

    public int getDownloadLimit() {
        return downloadLimit;
    }


    @Override public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = MainView.getCommonPrefs(this);

        // Checked before anything is registered; onDestroy reads the same flag and skips
        // unregistering when it is set.
        forceExit = MainView.isForceExit(this);

        if (forceExit) {
            Log.i("service", "start prevented: forceExit");
            super.stopSelf();
            return;
        }

        Log.i("service", "started");

        // The limits are stored as strings and parsed here, so a non-numeric value throws
        // NumberFormatException. The parsed maxConnections replaces the field's initial 32.
        maxConnections = Integer.parseInt(preferences.getString("maxConnectionsPerDownlaod", "64"));
        downloadLimit = Integer.parseInt(preferences.getString("global_max_download", "0"));
        uploadLimit = Integer.parseInt(preferences.getString("global_max_upload", "0"));

        started = true;

        alwaysShowIcon = preferences.getBoolean("alwaysShowIcon", true);
        setNotifyTextColor(preferences.getString("notifyTextColor", "default"));
        incomingConnectionsEnabled = preferences.getBoolean("enableIncomingConnections", true);

        // StartupTask runs on its own thread, alongside the rest of onCreate.
        new Thread(new StartupTask(this)).start();

        // Must come before showPlaceholderNotification, because updateNotification returns early
        // while engine is null, and before updateActiveState, which calls engine.startAll.
        engine = new DownloadEngine(this);

        WakeLockHelper.init(this);

        if (alwaysShowIcon)
            showPlaceholderNotification();

        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        wifiConnected = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

        Log.i("wifi", "initial state: " + wifiConnected);
        // updateWifiState may clear internetUnavailable, but updateInternetState below runs later
        // and overwrites it from internetConnected.
        updateWifiState(preferences.getBoolean("wifiOnly", false));

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        internetConnected = networkInfo != null && networkInfo.isConnected();

        Log.i("internet", "initial state: " + internetConnected);
        updateInternetState();

        // Registering a null receiver returns the sticky battery intent; EXTRA_PLUGGED is 0 on
        // battery and nonzero for any power source.
        pluggedIn = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        updatePowerState(preferences.getBoolean("powerOnly", false));

        // One receiver registered for two filters; the single unregisterReceiver call in onDestroy
        // removes both registrations.
        registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

        registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
        registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE"));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mediaMounted = "mounted".equals(Environment.getExternalStorageState());
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry file: URIs, and without this scheme the filter would not match
        // them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        noStorage = !mediaMounted;
        // The asynchronous reload runs on a daemon timer thread, so onCreate does not wait for
        // engine.reload.
        if (mediaMounted)
            refreshMedia(true);

        // lastStopped starts false, so when nothing blocks at startup the branch in
        // updateActiveState does not run; the explicit pauseAll or resumeAll below sets the engine
        // state in that case.
        updateActiveState();

        LibTorrent.instance.SetSession(54312, uploadLimit, downloadLimit);
        LibTorrent.instance.SetProxy(0, "", 0, "", "");
        LibTorrent.instance.SetSessionOptions(false, false, false);

        if (isStopped())
            engine.pauseAll();
        else
            engine.resumeAll();

        try {
            // Saved before the setting is overwritten below; if it is not found, the sentinel
            // stays and onDestroy restores nothing.
            savedWifiSleepPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Keeps wifi on while the device sleeps for the lifetime of the service; onDestroy writes
        // the saved value back.
        Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
    }

    BroadcastReceiver powerReceiver = new PowerReceiver(this);
    BroadcastReceiver mediaReceiver = new MediaReceiver(this);
    BroadcastReceiver wifiReceiver = new WifiReceiver(this);
    private boolean internetUnavailable = false;

    /**
     * Does a blocking name lookup and a reachability probe with a 1000 ms timeout, and only logs
     * the result; it changes no state.
     */
    void checkInternetReachable() {

        try {
            if (InetAddress.getByName("google.com").isReachable(1000)) {
                Log.i("wifi", "ADDRESS reachable");
            }
            else {
                Log.i("wifi", "ADDRESS unreachable");
            }
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (UnknownHostException ignored) {
            Log.i("wifi", "unknown host");
        } catch (IOException e) {
            Log.i("wifi", "io exception. " + e);
        }
    }

    BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    /**
     * Mirrors internetConnected; at startup it runs after updateWifiState, so its value wins over
     * the wifi-based clear.
     */
    final void updateInternetState() {
        internetUnavailable = ! internetConnected;

        Log.i("internet", "stopped: " + internetUnavailable);
    }

    /**
     * Example: required true and pluggedIn false sets powerUnavailable true; with required false
     * the flag is false whatever pluggedIn is.
     */
    final void updatePowerState(boolean required) {
        if (required && !pluggedIn) {
            Log.i("power", "all stopped; no power, which required!");
            powerUnavailable = true;
        } else {
            Log.i("power", "continue download, power " + pluggedIn + "; sett: " + required);
            powerUnavailable = false;
        }
    }

    /**
     * A connected wifi also clears internetUnavailable, lifting the internet block. Example:
     * required true and wifiConnected false gives wifiUnavailable true.
     */
    final void updateWifiState(boolean required) {

        if (wifiConnected)
            internetUnavailable = false;

        if (required && !wifiConnected) {
            Log.i("wifi", "all stopped; no wifi, which required!");
            wifiUnavailable = true;
        } else {
            Log.i("wifi", "continue: " + (required ? "wifi is on" : (wifiConnected ? " by wifi" : " by gprs")));
            wifiUnavailable = false;
        }
    }

    /**
     * Returns false before the engine exists, so early notification and status code treat the
     * session as running.
     */
    private boolean isSessionPaused() {
        return engine != null ? engine.isPaused() : false;
    }

    private boolean isSessionStopped() {
        return engine != null ? engine.isStopped() : false;
    }

    /**
     * Any one of the four blocks is enough to stop; userPaused plays no part here.
     */
    public boolean isStopped() {
        return powerUnavailable || wifiUnavailable || internetUnavailable || noStorage;
    }

    final void updateActiveState() {
        engine.startAll();

        // lastStopped holds the isStopped() result from the previous call; the block runs only
        // when that result changes, so repeated calls with unchanged conditions only call startAll.
        if (lastStopped != isStopped()) {
            lastStopped = isStopped();

            boolean stopped;
            if (isStopped()) {
                engine.pauseAll();
                stopped = true;
            } else {
                engine.resumeAll();
                stopped = false;
            }

            engine.setStopped(stopped);

            // The notification is refreshed only when the stopped state flips, not on every call.
            updateNotification();
        }
    }

    /**
     * Puts the item as a DownloadInfo parcelable under "di", with its id in arg1; sendMessage
     * drops the message when no client is bound.
     */
    public void sendDownloadInfo(TorrentItem download) {
        DownloadInfo info = new DownloadInfo(download);
        Message message = Message.obtain(null, 15, info.getId(), 0);
        message.getData().putParcelable("di", info);
        sendMessage(message);
    }

    /**
     * Sent only while a client is bound; "in" carries the download rate value and "out" the upload
     * rate.
     */
    public void sendTransferStats(int downloadId, com.torlatra.atorrent.utils.TransferRate downloadRate, int uploadRate) {
        if (hasClient()) {
            Message message = Message.obtain(null, 13, downloadId, 0);
            message.getData().putLong("in", downloadRate.getValue());
            message.getData().putLong("out", uploadRate);
            sendMessage(message);
        }
    }

    /**
     * Reports one download's state to replyTo and returns false only when that send fails.
     * Transfer stats go separately to the bound client through sendTransferStats, not to replyTo.
     */
    private boolean sendProgress(int downloadId, Messenger replyTo, TorrentDownload download) {
        float progress = download.getProgress();
        // Completion handling runs once per download: the completion-notified flag stops repeats,
        // and downloads run by LibTorrent are excluded.
        if ((download.isComplete()) && (!download.isCompletionNotified()) && (!download.getInfo().isLibTorrent())) {
            engine.onComplete(download.getInfo().getId());
            download.setCompletionNotified(true);
            showDownloadCompleteNotification(download);
            download.update();
        }
        // arg2 is ProgressCodec.complete() for a finished download, otherwise the encoded progress
        // fraction.
        Message message = Message.obtain(null, 3, downloadId, (download.isComplete()) ? ProgressCodec.complete() : ProgressCodec.encode(progress));

        // LibTorrent downloads report only their native status, after alerts are refreshed; other
        // downloads send peers, trackers, counts, file bytes and uploaded bytes.
        if (download.getInfo().isLibTorrent()) {
            LibTorrent.instance.RefreshAlerts();
            message.getData().putInt("download_status", download.getNativeStatus());
        } else {
            refreshDownload(download);
            message.getData().putInt("download_status", download.getStatus());
            message.getData().putParcelableArray("peers", download.getPeers());
            message.getData().putParcelableArray("trackers", download.getTrackers());
            message.getData().putInt("peers_count", download.getPeersCount());
            message.getData().putInt("seeds_count", download.getSeedsCount());
            message.getData().putLongArray("files_bytes", engine.getDownload(downloadId).getFilesBytes());
            message.getData().putInt("connected_peers_count", download.getConnectedPeersCount());
            message.getData().putInt("connected_seeds_count", download.getConnectedSeedsCount());
            message.getData().putLong("bytes_uploaded", download.getBytesUploaded());
            sendTransferStats(downloadId, download.transferRate, download.getUploadRate());

            // download_rate is left out once the download is complete.
            if (!download.isComplete()) {
                long downloadRate = download.transferRate.getRate(RateType.DOWNLOAD).getValue();
                Log.i("rater", "send " + downloadRate + " for " + download);
                message.getData().putLong("download_rate", downloadRate);
            }
        }

        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            Log.w("service", "unable send to " + message.arg1 + "progress: " + message.arg2);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Updates only downloads that are incomplete and report needsUpdate, so finished ones are not
     * reworked on each progress request.
     */
    private void refreshDownload(TorrentDownload download) {
        if (!download.isComplete() && download.needsUpdate())
            download.update();
    }

    /**
     * Answers only the stored request for the same download id, with connected in arg1, all in
     * arg2 and dht in the bundle. A failed send clears the request, so later replies are skipped
     * until a new one is stored.
     */
    public void sendPeersReply(int downloadId, int connected, int all, int dht) {
        Log.i("peers brief", "id: " + downloadId + ", " + connected + "/" + all);
        Message message = (Message) replyMessage.get();

        if ((message != null) && (message.arg1 == downloadId)) {
            try {
                Message reply = Message.obtain(null, 9, connected, all);
                reply.getData().putInt("dhtPeers", dht);
                message.replyTo.send(reply);
            } catch (RemoteException e) {
                replyMessage.set(null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Id of the single ongoing status notification; completion notices use each download's id
     * instead.
     */
    private static final int NOTIFICATION_ID = 78428;

    /**
     * Returns quietly when the torrent or its info is null. The notice cancels itself when tapped
     * and opens MainView with the torrent's uri as both data and "existing_uri" extra.
     */
    private void showDownloadCompleteNotification(TorrentDownload torrent) {
        if (torrent == null) {
            return;
        }

        MetaInfo.TorrentInfo info = torrent.getInfo();

        if (info == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String name = info.toString();

        Notification notification = new Notification(R.drawable.status_complete_each, getString(R.string.downloadCompleteNotificationText) + ": " + name, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Context appContext = getApplicationContext();
        DownloadInfo downloadInfo = new DownloadInfo(torrent);
        Intent intent = new Intent(appContext, MainView.class);

        intent.putExtra("existing_uri", torrent.getUri());
        intent.setData(Uri.parse(torrent.getUri()));

        PendingIntent mPendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        notification.setLatestEventInfo(appContext, getString(R.string.downloadCompleteNotificationText), name, mPendingIntent);

        // Keyed by download id, so each finished download gets its own entry and a repeat for the
        // same id replaces it.
        notificationManager.notify(torrent.getInfo().getId(), notification);

    }

    /**
     * Chooses message, comment and icon in priority order, then writes them into the held
     * notification and posts it. Examples: no active torrents with storage present and
     * alwaysShowIcon gives status_empty and service_idle; active torrents with wifiUnavailable
     * gives the warning comment, status_warning and the no-wifi message; an engine that is paused
     * while the shown icon is already status_paused returns early without posting.
     */
    final void updateNotification() {
        AtomicReference notify = notification;

        if (engine == null)
            return;

        String message = null;
        String comment = null;

        // First match wins, and the branches below may overwrite this message.
        if (isSessionStopped())
            message = getString(R.string.paused);
        else if (noStorage)
            message = getString(R.string.no_memory_card);
        else if (internetUnavailable)
            message = getString(R.string.no_internet_connection);
        else if (wifiUnavailable)
            message = getString(R.string.no_wifi_connection);
        else if (powerUnavailable)
            message = getString(R.string.no_power_supplied);

        int activeCount = engine.getActiveCount();
        // Starts as the icon currently shown, or 0 when nothing is shown; the "stopped ignored"
        // checks compare against this earlier icon.
        int icon = ((notify.get() == null) ? 0 : ((Notification)notify.get()).icon);
        boolean anyTorrents = activeCount > 0;
        boolean hasWarnings = false;
        boolean idle = false;

        // With no storage the idle branch is skipped even at zero active torrents, so the storage
        // warning still shows.
        if ((! anyTorrents) && (! noStorage)) {
            Log.i("notify", "set idle");
            idle = true;

            if (alwaysShowIcon) {
                if (notify.get() == null)
                    showPlaceholderNotification();

                comment = buildStatusText();
                if (comment == null)
                    comment = getString(R.string.idle);

                icon = R.drawable.status_empty;
                message = getString(R.string.service_idle);
            } else {
                cancelNotification();
                comment = null;
            }
        } else {
            if (powerUnavailable || wifiUnavailable || internetUnavailable || noStorage) {
                comment = getString(R.string.warning);
                Log.i("notify", "set warning");
                // Only the power block uses the paused icon; storage, internet and wifi blocks use
                // the warning icon.
                icon = powerUnavailable ? R.drawable.status_paused : R.drawable.status_warning;
                hasWarnings = true;
            }

            if (!hasWarnings && isSessionStopped()) {
                if (icon == R.drawable.status_paused) {
                    Log.i("notify", "stopped ignored");
                    hasWarnings = true;
                } else {
                    Log.i("notify", "set stopped");
                    comment = getString(R.string.paused);
                    message = getString(R.string.notify_paused_title);
                    icon = R.drawable.status_paused;
                    hasWarnings = true;
                }
            }

            if (!hasWarnings && isSessionPaused()) {
                if (icon == R.drawable.status_paused) {
                    Log.i("notify", "stopped ignored");
                    // This early return also skips setForegroundMode and sendStatus, so the wake
                    // lock and client status stay as they were.
                    return;
                }
                Log.i("notify", "set stopped");
                comment = getString(R.string.paused);
                message = getString(R.string.notify_paused_title);
                icon = R.drawable.status_paused;
                hasWarnings = true;
            }

            if (!hasWarnings) {

                comment = buildStatusText();
                if (comment == null)
                    comment = getString(R.string.service_downloading);

                message = engine.getStatusText();
                icon = R.drawable.status_downloading;
            }
        }

        // A second visibility decision: an idle service without alwaysShowIcon ends with no
        // notification, and n is null below.
        if (idle && (!alwaysShowIcon))
            cancelNotification();
        else
        if (notify.get() == null) {
            // showPlaceholderNotification stores a non-null notification before calling
            // updateNotification again, so this nested call does not recurse further.
            showPlaceholderNotification();
        }

        boolean isActive;
        // Locking the reference stops showPlaceholderNotification or cancelNotification from
        // swapping the object while it is being filled.
        synchronized (notify) {
            Notification n = (Notification) notify.get();
            if (n != null) {
                n.icon = icon;
                n.flags |= Notification.FLAG_ONGOING_EVENT;

                Intent intent = new Intent(this, MainView.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_notification_view);
                contentView.setTextViewText(R.id.title, getString(R.string.app_name) + " - " + comment);

                if (textColor != null || colorApplied) {
                    int color = textColor != null ? textColor : getResources().getColor(android.R.color.primary_text_dark);
                    contentView.setTextColor(R.id.title, color);
                    contentView.setTextColor(R.id.summary, color);
                    colorApplied = true;
                }

                if (message != null)
                    contentView.setTextViewText(R.id.summary, message);

                contentView.setImageViewResource(R.id.icon, n.icon);

                n.contentView = contentView;
                n.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.notify(NOTIFICATION_ID, n);

                // Only the downloading icon counts as active, and that alone decides whether the
                // wake lock is held.
                isActive = n.icon == R.drawable.status_downloading;
            } else
                isActive = false;
        }

        setForegroundMode(isActive);
        sendStatus();
    }

    /**
     * The async path schedules MediaRefreshTask at once on a new daemon Timer; the sync path
     * reloads the engine on the calling thread.
     */
    void refreshMedia(boolean async) {
        if (async) {
            new Timer(true).schedule(new MediaRefreshTask(this), 0);
        }
        else
            engine.reload();
    }

    /**
     * Reads mediaMounted, so it must be set before the call. It does not call updateActiveState,
     * so pause state and notification are left unchanged.
     */
    protected void onMediaStateChanged() {
        noStorage = !mediaMounted;
        if (mediaMounted) {
            refreshMedia(false);
        } else {
            engine.stopAll();
            engine.unloadAll();
        }

        Log.i("media", "media mounted: " + mediaMounted);
    }


    @Override public void onDestroy()
    {
        // After a forced exit, onCreate returned before building the engine or registering
        // receivers, so all this teardown is skipped.
        if (!forceExit) {
            Log.i("service", "onDestroy ...");

            new Thread(new ShutdownTask(this)).start();
            engine.shutdown();

            unregisterReceiver(powerReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(mediaReceiver);

            setForegroundMode(false);
            engine.saveState();
            engine.stopAll();
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            try {
                // Restores only when a value was read at startup and the current setting differs
                // from it.
                if (savedWifiSleepPolicy != -1234 && savedWifiSleepPolicy != Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY)) {
                    Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, savedWifiSleepPolicy);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            Log.i("service", "destroyed.");
        }

        // Runs whether or not forceExit was set.
        Debug.stopMethodTracing();
        Cleanup.release();

        super.onDestroy();
    }

    /**
     * Installs a blank Notification, then updateNotification fills in the layout, icon and intent
     * and posts it.
     */
    private void showPlaceholderNotification() {
        synchronized (notification) {
            notification.set(new Notification());
        }
        updateNotification();
    }

    void setNotifyTextColor(String color) {
        Log.i("service", "notify text color = " + color);
        // "default" maps to null; any other string goes through Color.parseColor, which throws
        // IllegalArgumentException for an unknown color.
        textColor = color.equals("default") ? null : Color.parseColor(color);
    }

    /**
     * Example: a formatted download rate of 120, no limit and zero upload gives arrow_down + "120
     * " + unit + "/S". A limit of 100 would show 100 instead. With both rates zero it returns
     * null, and callers use a default text.
     */
    String buildStatusText() {
        long downloadRate = SizeFormatter.format(getRate(true), 1).getValue();

        if (getDownloadLimit() != 0 && getDownloadLimit() < downloadRate)
            downloadRate = getDownloadLimit();

        long sumUploadRate = SizeFormatter.format(getRate(false), 1).getValue();

        String status = "";

        if (downloadRate > 0L) {
            status = status + getString(R.string.arrow_down) + downloadRate + " ";
        }

        if (sumUploadRate > 0L) {
            status = status + getString(R.string.arrow_up) + sumUploadRate + " ";
        }

        if (status.length() > 0) {
            status = status + SizeFormatter.getUnit(1) + "/S";
        }

        if (status.length() > 0)
            return status;

        return null;
    }

    /**
     * Widens the engine's total download or upload rate to long.
     */
    long getRate(boolean download) {
        return 0L + engine.getTotalRate(download);
    }

    /**
     * Does nothing when no notification is held; otherwise removes it from the status bar and
     * clears the reference.
     */
    private void cancelNotification() {
        synchronized (notification) {
            if (notification.get() != null) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                notification.set(null);
            }
        }
    }

    public boolean hasClient() {
        return clientMessenger.get() != null;
    }

    /**
     * Packs pause and block states into arg1 through ServiceStatus.toFlags; nothing is sent
     * without a client.
     */
    final void sendStatus() {
        if (hasClient())
            sendMessage(Message.obtain(null, 11, new ServiceStatus(isSessionPaused(), powerUnavailable, wifiUnavailable, internetUnavailable, userPaused).toFlags(), 0));
    }

    /**
     * A source whose id is already stored replaces the earlier entry.
     */
    public DownloadInfo addDownload(TorrentItem source) {
        DownloadInfo info = new DownloadInfo(source);

        downloadsById.put(info.getId(), source);

        return info;
    }

    private boolean internetConnected;
    private boolean mediaMounted;
    private boolean noStorage;
    private boolean forceExit;
    private int maxConnections = 32;
    public boolean incomingConnectionsEnabled;
    /**
     * Owned by openListener: created on open, closed and nulled on close.
     */
    private ServerSocket serverSocket;

    com.torlatra.atorrent.utils.ResourceLock resourceLock = new com.torlatra.atorrent.utils.ResourceLock();

    /**
     * Only torrentListener is read here, through getListenPort.
     */
    com.torlatra.atorrent.utils.CachedValue torrentListener = new com.torlatra.atorrent.utils.CachedValue(new ListenPortSource(this), 6881);
    com.torlatra.atorrent.utils.CachedValue secondaryListener = new com.torlatra.atorrent.utils.CachedValue(new SecondaryPortSource(this), 43133);
    com.torlatra.atorrent.utils.CachedValue utpListener = new com.torlatra.atorrent.utils.CachedValue(new UtpPortSource(this), 43130);

    /**
     * Only holds or releases the wake lock; the service is not moved into the foreground.
     */
    private void setForegroundMode(boolean foregroundMode) {
        if (foregroundMode)
            WakeLockHelper.acquire(wakeLockId);
        else
            WakeLockHelper.release(wakeLockId);
    }

    /**
     * With open true the socket is created once on the listen port and reused by later calls; a
     * bind failure leaves it null. With open false any socket is closed and null is returned.
     */
    public ServerSocket openListener(boolean open) {

        if (open) {

            if (serverSocket == null) {
                try {
                    serverSocket = new ServerSocket(getListenPort());
                    Log.i("listener", "Server socket created: " + serverSocket);
                } catch (IOException e) {
                    serverSocket = null;
                    Log.w("listener", "no server socket");
                    e.printStackTrace();
                }
            }

        } else {
            if (serverSocket != null) {
                Log.i("listener", "Server socket closed");

                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serverSocket = null;
            }
        }

        return serverSocket;
    }

    /**
     * The lock keeps a send and the clearing of a failed client from interleaving with another
     * sender. A message is dropped silently when no client is bound.
     */
    void sendMessage(Message message) {
        synchronized (clientMessenger) {
            Messenger target = (Messenger)clientMessenger.get();
            if (target != null)
                try {
                    target.send(message);
                } catch (RemoteException e) {
                    clientMessenger.set(null);
                    e.printStackTrace();
                }
        }
    }

}
