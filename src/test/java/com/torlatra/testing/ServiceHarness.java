package com.torlatra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.torlatra.torrent.prof.ClientService.TorrentService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs TorrentService under Robolectric as the device would: storage mounted, a sticky battery state, and bindService
 * handing out the service's own binder.
 */
public final class ServiceHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<TorrentService> controller;
    public TorrentService service;
    /** Messages the service pushed to the registered test client. */
    public final List<Message> received = new ArrayList<Message>();
    public final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            copy.getData().setClassLoader(ServiceHarness.class.getClassLoader());
            received.add(copy);
        }
    });

    public ServiceHarness() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4 GB free on the storage.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        battery(80, true);
        // The short-link service the app names is outside; tests and runs stay on this machine.
        com.torlatra.torrent.prof.MainView.getAppPreferences(app).edit()
                .putString("short_link_service", "http://127.0.0.1:1/create").commit();
    }

    public void battery(int level, boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? 1 : 0));
    }

    public TorrentService start() {
        controller = Robolectric.buildService(TorrentService.class);
        service = controller.create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorrentService.class),
                service.onBind(null));
        return service;
    }

    public void stop() {
        // onDestroy stops method tracing, which a device ignores when none runs and Robolectric does not.
        if (controller != null) {
            android.os.Debug.startMethodTracing();
            controller.destroy();
        }
        controller = null;
    }

    /** Sends a message to the service, replies going to the test client, and runs the main looper. */
    public void send(int what, int arg1, int arg2, Bundle data) {
        Message msg = Message.obtain(null, what, arg1, arg2);
        if (data != null) msg.setData(data);
        msg.replyTo = client;
        try {
            new Messenger(service.onBind(null)).send(msg);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Adds a .torrent file to the service as the add screen does, saving into folder. */
    public void add(final int id, final java.io.File torrent, java.io.File folder) {
        final com.torlatra.bitTorrent.DownloadInfo[] loaded = new com.torlatra.bitTorrent.DownloadInfo[1];
        com.torlatra.torrent.prof.ClientService.TorrentServiceClient client = new com.torlatra.torrent.prof.ClientService
                .TorrentServiceClient(app, new com.torlatra.torrent.prof.AddTorrentCallback() {
            public int getTorrentId() { return id; }
            public String getTorrentPath() { return android.net.Uri.fromFile(torrent).toString(); }
            public void setDownloadInfo(com.torlatra.bitTorrent.DownloadInfo d) { loaded[0] = d; }
            public void updateDownloadInfo(com.torlatra.bitTorrent.DownloadInfo d) { }
            public void showLoadError(int code) { }
        });
        idle();
        client.addDownload(folder.getAbsolutePath() + "/", loaded[0].getFiles(), false);
        idle();
    }

    public void register() {
        send(1, 0, 0, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's timer tick for the given time, running what it posts. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper and the service's timer until the condition holds, for 15 s at the most. */
    public static void until(java.util.concurrent.Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!done.call() && System.currentTimeMillis() < end)
                run(50);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public Message last(int what) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).what == what) return received.get(i);
        return null;
    }
}
