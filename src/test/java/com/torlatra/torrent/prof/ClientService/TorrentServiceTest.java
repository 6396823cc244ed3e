/*
 * Exercises TorrentService through the app's client classes and through raw messages, under
 * Robolectric. ServiceHarness starts and stops the service, registers a listener and, through
 * h.last, gives the most recent message seen for a code. add follows what the add screen does: a
 * Screen callback receives what the service loaded for a path, and then
 * TorrentServiceClient.addDownload sends the save folder and files. Other tests send control
 * messages with h.send and check the engine, LibTorrent, preferences, notifications and files on
 * disk. restoresSavedDownloadsOnTheNextStart relies on stop followed by start to reload saved
 * state.
 */
package com.torlatra.torrent.prof.ClientService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadManager;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.testing.Fixtures;
import com.torlatra.testing.ServiceHarness;
import com.torlatra.torrent.prof.AddTorrentCallback;
import com.torlatra.torrent.prof.BootCompleteReceiver;
import com.torlatra.torrent.prof.EngineStatus;
import com.torlatra.torrent.prof.MainView;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The torrent service and its message protocol, driven through the app's own client classes. */
@RunWith(RobolectricTestRunner.class)
public class TorrentServiceTest {
    private final ServiceHarness h = new ServiceHarness();
    /**
     * Every add saves below this folder, so tests can check files on disk at fixed paths.
     */
    private final File folder = new File(h.app.getExternalFilesDir(null), "dl");

    @After
    public void tearDown() {
        h.stop();
    }

    /** The add-torrent screen's side of the protocol. */
    static class Screen implements AddTorrentCallback {
        /**
         * Sent to the service as the screen's id; later messages about this torrent carry it.
         */
        final int id;
        final String path;
        /**
         * loaded is set for a torrent that is new, and known is set when the path matches one
         * already added, as the second screen in the first test shows.
         */
        DownloadInfo loaded, known;
        /**
         * Stays -1 until showLoadError is called, so a reported code 0 can be told from no report
         * at all.
         */
        int error = -1;

        Screen(int id, String path) {
            this.id = id;
            this.path = path;
        }

        public int getTorrentId() { return id; }
        public String getTorrentPath() { return path; }
        public void setDownloadInfo(DownloadInfo d) { loaded = d; }
        public void updateDownloadInfo(DownloadInfo d) { known = d; }
        public void showLoadError(int code) { error = code; }
    }

    private File packTorrent(String name) {
        Map<String, Object> info = Fixtures.info(name, 16384, Fixtures.packFiles());
        return Fixtures.write(new File(h.app.getCacheDir(), name + ".torrent"), Fixtures.torrent(info, "http://t1/a"));
    }

    /** Adds the torrent as the add screen does and returns the screen. */
    private Screen add(int id, File torrent, boolean withData) {
        // With data, the pack's files are written to folder/name/ before adding, so the download
        // is found complete rather than needing peers.
        if (withData)
            for (Map.Entry<String, byte[]> f : Fixtures.packFiles().entrySet())
                Fixtures.write(new File(folder, torrent.getName().replace(".torrent", "") + "/" + f.getKey()), f.getValue());
        Screen screen = new Screen(id, Uri.fromFile(torrent).toString());
        // Creating the client binds to the service and asks it to load the path; idle lets that
        // finish.
        TorrentServiceClient client = new TorrentServiceClient(h.app, screen);
        ServiceHarness.idle();
        // Fails here if the path is invalid or already in the list, because then loaded is never
        // set.
        assertNotNull(screen.loaded);
        // The save folder keeps a trailing slash, matching what getSaveDir returns in later tests.
        client.addDownload(folder.getAbsolutePath() + "/", screen.loaded.getFiles(), false);
        ServiceHarness.idle();
        return screen;
    }

    @Test
    public void addsATorrentAndPushesItsStatusAndTheEngineState() {
        h.start();
        h.register();
        // Registering makes the service push a message of code 11 at once; later tests read engine
        // status from its arg1.
        assertNotNull(h.last(11));
        File torrent = packTorrent("pack1");
        add(101, torrent, true);

        // The add is answered with code 1, carrying the screen's id in arg1 and the loaded info
        // under "downloadInfo".
        Message added = h.last(1);
        assertEquals(101, added.arg1);
        assertEquals("pack1", ((DownloadInfo) added.getData().getParcelable("downloadInfo")).getName());
        // Polls because checking the data written by add takes time; arg2 reaches
        // ProgressScale.getScale() only once that check is done.
        ServiceHarness.until(() -> h.last(3) != null && h.last(3).arg2 == ProgressScale.getScale());
        Message status = h.last(3);
        assertEquals(101, status.arg1);
        assertEquals(ProgressScale.getScale(), status.arg2);
        assertEquals(5, status.getData().getInt("download_status"));
        // files_bytes holds one entry per file, two for the pack.
        assertEquals(2, status.getData().getLongArray("files_bytes").length);

        // The same file again is reported as known.
        Screen again = new Screen(102, Uri.fromFile(torrent).toString());
        new TorrentServiceClient(h.app, again);
        ServiceHarness.idle();
        // The second screen is given the first download's info, id 101, instead of a new load.
        assertEquals(101, again.known.getInfoId());
        // A file that is no torrent is an error.
        Screen bad = new Screen(103, Uri.fromFile(Fixtures.write(new File(h.app.getCacheDir(), "bad.torrent"),
                "not bencode".getBytes())).toString());
        new TorrentServiceClient(h.app, bad);
        ServiceHarness.idle();
        // Bytes that are not bencode are reported through showLoadError with code 1.
        assertEquals(1, bad.error);
    }

    @Test
    public void aMagnetWaitsForItsMetadataThenShowsItsFiles() throws Exception {
        Map<String, Object> info = Fixtures.info("mag", 16384, Fixtures.packFiles());
        String hash = TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info)));
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/mag.torrent", Fixtures.torrent(info));
            // The xs parameter points at the test server, encoded so its own characters do not
            // break the magnet's query.
            String magnet = "magnet:?xt=urn:btih:" + hash + "&dn=mag&xs=" + Uri.encode(server.url("/mag.torrent"));
            h.start();
            h.register();
            Screen screen = new Screen(201, magnet);
            TorrentServiceClient client = new TorrentServiceClient(h.app, screen);
            ServiceHarness.idle();
            // A magnet has no info yet, so nothing is loaded; the service answers with code 18 for
            // the screen's id instead.
            assertNull(screen.loaded);
            assertEquals(201, h.last(18).arg1);

            // No file list is passed, because none is known before metadata arrives.
            client.addDownload(folder.getAbsolutePath() + "/", null, false);
            // Code 15 arrives once the metadata has been fetched from the server, carrying the
            // full info under "di".
            ServiceHarness.until(() -> h.last(15) != null);
            DownloadInfo di = h.last(15).getData().getParcelable("di");
            assertEquals(201, di.getInfoId());
            assertEquals(2, di.getFiles().getCount());
            // After that the engine's torrent is no longer a magnet.
            assertFalse(h.service.getEngine().getTorrent(201).getTorrent().isMagnet());
        }
    }

    @Test
    public void eachCompleteNotificationOpensItsOwnFile() {
        h.start();
        h.register();
        ShadowNotificationManager nm = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two single-file torrents are added one after the other; the data is written first so
        // each completes and raises a notification keyed by its id.
        for (final int id : new int[] { 111, 112 }) {
            String name = "single" + id + ".txt";
            Map<String, byte[]> files = Collections.singletonMap(name, ("data " + id).getBytes());
            Fixtures.write(new File(folder, name), files.get(name));
            add(id, Fixtures.write(new File(h.app.getCacheDir(), id + ".torrent"),
                    Fixtures.torrent(Fixtures.info(name, 16384, files))), false);
            ServiceHarness.until(() -> nm.getNotification(id) != null);
            // Each notification's intent must keep its own path, so the second one must not
            // replace the first's extras.
            assertEquals(new File(folder, name).getPath(),
                    shadowOf(nm.getNotification(id).contentIntent).getSavedIntent().getStringExtra("path"));
        }
    }

    @Test
    public void theStorePromptsCloseWhenNoStoreAppIsThere() {
        // With checkActivities on, Robolectric fails to start intents that no activity resolves,
        // which stands for a device with no store app.
        shadowOf(h.app).checkActivities(true);
        Intent open = new Intent(h.app, OpenSingleFileActivity.class).putExtra("path", new File(folder, "a.txt").getPath());
        Activity opener = Robolectric.buildActivity(OpenSingleFileActivity.class, open).setup().get();
        ServiceHarness.idle();
        // Confirming the prompt tries the store, which cannot be opened here, and the opener must
        // still finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        assertTrue(opener.isFinishing());

        // InvisibleActivity shows the same prompt on its own and must also finish once it is
        // confirmed.
        Activity store = Robolectric.buildActivity(InvisibleActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        assertTrue(store.isFinishing());
    }

    @Test
    public void pausesResumesAndDeletes() {
        h.start();
        h.register();
        add(301, packTorrent("pack3"), true);
        add(302, packTorrent("pack4"), true);
        Bundle ids = new Bundle();
        ids.putIntArray("ids", new int[] { 301 });
        // This message pauses only the ids in the bundle, and the pause is saved under the
        // download's id as a key.
        h.send(0, 4, 0, ids);
        TorrentSessionManager engine = h.service.getEngine();
        assertTrue(engine.getTorrent(301).isPaused());
        assertFalse(engine.getTorrent(302).isPaused());
        assertTrue(PreferencesStore.getPrefBoolean(h.service.getPreferences(), "301", "paused"));
        // Without a bundle the same message pauses every download, 302 included.
        h.send(0, 4, 0, null);
        assertTrue(engine.getTorrent(302).isPaused());
        // The resume message with no bundle resumes everything, so 301 runs again.
        h.send(0, 5, 0, null);
        assertFalse(engine.getTorrent(301).isPaused());

        // Delete keeping the data, then with it.
        h.send(14, 301, 0, null);
        assertNull(engine.getTorrent(301));
        assertTrue(new File(folder, "pack3/a.txt").exists());
        ids.putIntArray("ids", new int[] { 302 });
        // With ids in a bundle and arg2 1, the files and the torrent's folder are deleted as well.
        h.send(14, 0, 1, ids);
        assertNull(engine.getTorrent(302));
        assertFalse(new File(folder, "pack4/a.txt").exists());
        assertFalse(new File(folder, "pack4").exists());
        // Once both are gone, no saved preference keys remain for them.
        assertEquals(0, PreferencesStore.getKeys(h.service.getPreferences()).length);
    }

    @Test
    public void removesARunningDownloadKeepingOrDeletingItsFiles() {
        h.start();
        h.register();
        add(304, packTorrent("pack8"), true);
        add(305, packTorrent("pack9"), true);
        DownloadManager kept = h.service.getEngine().getTorrent(304);
        DownloadManager gone = h.service.getEngine().getTorrent(305);
        // true keeps the files and false deletes them, as the checks on pack8 and pack9 show.
        kept.removeTorrent(true);
        gone.removeTorrent(false);
        // removeTorrent sets the caller's interrupt flag.
        Thread.interrupted();
        // A state of -1 shows the library no longer knows either torrent.
        assertEquals(-1, LibTorrent.instance.GetTorrentState(kept.getTorrent().getInfoHashHex()));
        assertTrue(new File(folder, "pack8/a.txt").exists());
        assertEquals(-1, LibTorrent.instance.GetTorrentState(gone.getTorrent().getInfoHashHex()));
        assertFalse(new File(folder, "pack9/a.txt").exists());
    }

    @Test
    public void aPausedDownloadStaysPausedPastTheStallRetry() {
        h.start();
        h.register();
        // No data is written, so the download stays incomplete.
        add(303, packTorrent("pack5"), false);
        Bundle ids = new Bundle();
        ids.putIntArray("ids", new int[] { 303 });
        h.send(0, 4, 0, ids);
        DownloadManager dm = h.service.getEngine().getTorrent(303);
        // The engine reports it as downloading, with no peers, on each of the timer's status reads.
        for (int i = 0; i < 15; i++)
            dm.getProgress();
        assertTrue(dm.isPaused());
    }

    @Test
    public void editsOneDownload() {
        h.start();
        h.register();
        add(401, packTorrent("pack5"), false);
        DownloadManager dm = h.service.getEngine().getTorrent(401);
        String hash = dm.getTorrent().getInfoHashHex();

        Bundle file = new Bundle();
        file.putBoolean("download", false);
        // Message 16 with arg2 1 unticks file index 1 of download 401.
        h.send(16, 401, 1, file);
        assertFalse(dm.getTorrent().getInfo().getFile(1).getSelected());
        // The change is pushed back to clients with code 15, carrying the new file selection.
        DownloadInfo pushed = h.last(15).getData().getParcelable("di");
        assertFalse(pushed.getFiles().getPack(1).isSelected());
        // The selection is saved with one character per file: file 0 is ticked and file 1 is not,
        // giving "10".
        assertEquals("10", PreferencesStore.getPrefString(h.service.getPreferences(), "401", "selected"));

        Bundle seq = new Bundle();
        seq.putBoolean("sequential", true);
        h.send(21, 401, 0, seq);
        assertTrue(LibTorrent.instance.IsSequentialDownload(hash));

        Bundle path = new Bundle();
        path.putInt("id", 401);
        path.putString("path", "/elsewhere/");
        // The new save folder is taken as given, trailing slash included; the id travels in the
        // bundle.
        h.send(0, 10, 0, path);
        assertEquals("/elsewhere/", dm.getTorrent().getSaveDir());

        Bundle link = new Bundle();
        link.putString("link", "http://short/x");
        // Here the download's id travels in arg2 and the link is saved under "shortLink".
        h.send(0, 8, 401, link);
        assertEquals("http://short/x", PreferencesStore.getPrefString(h.service.getPreferences(), "401", "shortLink"));

        Bundle queue = new Bundle();
        queue.putBoolean("queue_download", true);
        h.send(22, 401, 0, queue);
        assertTrue(dm.isQueueFilesDownloadActive());
    }

    @Test
    public void pausesEverythingWithoutPowerWhenPowerIsRequired() {
        // The setting is stored before the service starts, so the service has it from the start.
        MainView.getAppPreferences(h.app).edit().putBoolean("powerOnly", true).commit();
        h.start();
        h.register();
        add(501, packTorrent("pack6"), false);
        // Unplugging pauses the whole session, marks the engine status as having no power and
        // shows a notification saying so.
        h.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ServiceHarness.idle();
        assertTrue(LibTorrent.instance.sessionPaused);
        assertTrue(new EngineStatus(h.last(11).arg1).isNoPower());
        ShadowNotificationManager nm = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("No external power",
                shadowOf(nm.getNotification(78428)).getContentText().toString());

        // Plugging back in resumes the session and clears the mark.
        h.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ServiceHarness.idle();
        assertFalse(LibTorrent.instance.sessionPaused);
        assertFalse(new EngineStatus(h.last(11).arg1).isNoPower());
    }

    @Test
    public void pausesBelowTheBatteryLevelWhenPaid() {
        // Reset in finally because the flag is static and would carry over to other tests.
        com.google.code.dvsrc.FeatureFlags.setEnabled(true);
        try {
            h.start();
            h.register();
            add(502, packTorrent("pack9"), false);
            h.battery(10, false);
            // The battery setting is applied at once, with the battery's state now.
            Bundle level = new Bundle();
            level.putString("min_battery_level", "20");
            // The level from the battery, 10, is below the new minimum of 20, so the session
            // pauses at once.
            h.send(6, 20, 0, level);
            assertTrue(LibTorrent.instance.sessionPaused);
            assertTrue(new EngineStatus(h.last(11).arg1).isLowBattery());
        } finally {
            com.google.code.dvsrc.FeatureFlags.setEnabled(false);
        }
    }

    @Test
    public void restoresSavedDownloadsOnTheNextStart() {
        // No listener is registered, since only the engine state is checked after the restart.
        h.start();
        add(601, packTorrent("pack7"), true);
        Bundle ids = new Bundle();
        ids.putIntArray("ids", new int[] { 601 });
        h.send(0, 4, 0, ids);
        // Stopping and then starting again makes the engine reload the saved downloads.
        h.stop();

        h.start();
        DownloadManager dm = h.service.getEngine().getTorrent(601);
        assertNotNull(dm);
        assertTrue(dm.isPaused());
        // The restored download keeps both its pause and its save folder.
        assertEquals(folder.getAbsolutePath() + "/", dm.getTorrent().getSaveDir());
    }

    @Test
    public void stopsItselfWhenAllDownloadsAreCompleteIfSet() {
        MainView.getAppPreferences(h.app).edit().putBoolean("shutdownWhenCompleted", true).commit();
        h.start();
        h.register();
        add(701, packTorrent("pack8"), false);
        // The main screen reports that a download was active.
        h.send(0, 11, 1, null);
        // With the files still missing, the download is not complete and the service must keep
        // running.
        ServiceHarness.run(1200);
        assertFalse(shadowOf(h.service).isStoppedBySelf());
        // Writing the pack's files completes the download, after which the service stops on its
        // own.
        for (Map.Entry<String, byte[]> f : Fixtures.packFiles().entrySet())
            Fixtures.write(new File(folder, "pack8/" + f.getKey()), f.getValue());
        ServiceHarness.until(() -> shadowOf(h.service).isStoppedBySelf());
        assertTrue(shadowOf(h.service).isStoppedBySelf());
    }

    @Test
    public void stopsOnRequestAndStartsAtBootWhenSet() {
        h.start();
        // A message with code 0 and no arguments stops the service.
        h.send(0, 0, 0, null);
        assertTrue(shadowOf(h.service).isStoppedBySelf());

        new BootCompleteReceiver().onReceive(h.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With autorun off, the boot broadcast starts nothing.
        assertNull(shadowOf(h.app).getNextStartedService());
        MainView.getAppPreferences(h.app).edit().putBoolean("autorun", true).commit();
        new BootCompleteReceiver().onReceive(h.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(TorrentService.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());

        // CheckReceiver logs the received value under the "checker" tag, and the loop looks for
        // that line.
        new com.torlatra.torrent.prof.CheckReceiver().onReceive(h.app, new Intent().putExtra("value", "ping"));
        boolean logged = false;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("checker"))
            logged |= item.msg.equals("got: ping");
        assertTrue(logged);
    }
}
