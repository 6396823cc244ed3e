/*
 * Robolectric checks of the utility helpers: size and duration text, hex and host checks, choice
 * of storage directory, the app version, ThreadProfiler logging, and ServiceBinder starting an
 * outside player and relaying its broadcasts.
 */
package com.torlatra.atorrent.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Sizes, durations, hex, host checks, storage, app version, the profiler and the player link. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sizes() {
        assertEquals("1000 B", FileSize.fromBytes(1000, 3).format());
        // 1000 bytes stay in B, while 1500 becomes 1500/1024 = 1.4648, printed as 1.46 KB. The 12
        // MB case shows three digits as 12.0.
        assertEquals("1.46 KB", FileSize.fromBytes(1500, 3).format());
        assertEquals("12.0 MB", FileSize.fromBytes(12L << 20, 3).format());
        assertEquals(1, FileSize.fromUnitIndex(1536, 1).getWholePart());
    }

    @Test
    public void durations() {
        assertEquals("45s", new DurationFormatter(app, 45).format(false));
        // Minutes are padded to two digits beside the seconds, so 150 s gives 02min 30s. The short
        // form of the same 150 s gives 3min.
        assertEquals("02min 30s", new DurationFormatter(app, 150).format(false));
        assertEquals("3min", new DurationFormatter(app, 150).format(true));
        // 7500 s is 2 h plus 300 s, hence 2h 05min.
        assertEquals("2h 05min", new DurationFormatter(app, 7500).format(false));
        assertEquals("3d 4h", new DurationFormatter(app, (3 * 24 + 4) * 3600).format(false));
        assertEquals("1y 1mo", new DurationFormatter(app, 390L * 24 * 3600).format(false));
    }

    @Test
    public void hexAndHosts() {
        // Output is upper case, fromHex also accepts mixed case, and toHexInt pads to eight
        // digits.
        assertEquals("0AFF", TorrentUtils.toHexString(new byte[] { 10, (byte) 255 }));
        assertArrayEquals(new byte[] { 10, (byte) 255 }, TorrentUtils.fromHex("0aFF"));
        assertEquals("000000FF", TorrentUtils.toHexInt(255));
        assertTrue(TorrentUtils.isValidHostOrUrl("udp://tracker.example.org:6969/announce"));
        assertTrue(TorrentUtils.isValidHostOrUrl("10.0.0.255"));
        // A name with no dot fails, and so does a host containing a space.
        assertFalse(TorrentUtils.isValidHostOrUrl("localhost"));
        assertFalse(TorrentUtils.isValidHostOrUrl("http://no host/"));
    }

    @Test
    public void storageAndVersion() {
        File root = Environment.getExternalStorageDirectory();
        assertEquals(root, TorrentUtils.getExternalStorageDir());
        File card = new File(root, "external_sd");
        card.mkdirs();
        // An external_sd folder under the root is preferred over the root; it is deleted again so
        // later checks see the plain root.
        assertEquals(card, TorrentUtils.getExternalStorageDir());
        card.delete();
        assertTrue(TorrentUtils.getAvailableSpace(root.getPath()) >= 0);
        assertEquals("1.0", TorrentUtils.getAppInfo(app).versionName);
    }

    @Test
    public void theProfilerLogsItsSamples() {
        ThreadProfiler.record("job", true);
        ThreadProfiler.record("job", true);
        ThreadProfiler.dumpLog();
        boolean done = false;
        // ShadowLog keeps what Log wrote, so the test scans the ThreadProfiler tag for dumpLog's
        // closing message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThreadProfiler"))
            done |= item.msg.equals("done log out");
        assertTrue(done);
    }

    @Test
    public void thePlayerIsStartedByIntentAndItsAbsenceReachesTheCaller() {
        ServiceBinder.playFile(app, "/sdcard/x.torrent", "film.mkv");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.torlatra.tvp", started.getPackage());
        assertEquals("film.mkv", started.getStringExtra("file"));
        assertTrue(ServiceBinder.isPlayable("a/b.MKV"));
        assertFalse(ServiceBinder.isPlayable("a/b.txt"));

        // From here an intent that no activity can handle throws ActivityNotFoundException, and
        // playTorrent passes it on to the caller.
        shadowOf(app).checkActivities(true);
        try {
            ServiceBinder.playTorrent(app, "/sdcard/x.torrent");
            throw new AssertionError("no player, yet started");
        } catch (ActivityNotFoundException expected) {
        }
    }

    @Test
    public void thePlayersStartAndFinishReachTheListener() {
        final int[] calls = new int[2];
        ServiceBinder.bind(app, new StartStopListener() {
            public void onStart() { calls[0]++; }
            public void onFinish() { calls[1]++; }
        });
        app.sendBroadcast(new Intent("com.torlatra.tvp.STARTED"));
        app.sendBroadcast(new Intent("com.torlatra.tvp.FINISHED"));
        // Broadcasts are delivered only when the main looper runs; after unbind the third
        // broadcast is not counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ServiceBinder.unbind(app);
        app.sendBroadcast(new Intent("com.torlatra.tvp.STARTED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] { 1, 1 }, calls);
    }
}
