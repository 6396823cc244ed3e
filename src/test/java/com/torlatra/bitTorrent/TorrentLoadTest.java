/*
 * Checks Torrent.load against the three sources a DownloadInfo path can name: a local file, a
 * content URI answered by Robolectric's resolver, and an HTTP link served by the loopback
 * Fixtures.Server. setUp mounts external storage and builds the pack torrent and its expected hex
 * hash, which each test compares against. Torrents from a content URI or HTTP are copied into
 * external storage, and the last test covers how saveToCache handles a bad name and missing
 * storage.
 */
package com.torlatra.bitTorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.testing.Fixtures;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Torrent.load from the sources a download can come from, and the cache it writes. */
@RunWith(RobolectricTestRunner.class)
public class TorrentLoadTest {
    private Context context;
    private byte[] data;
    private String hash;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // External storage must read as mounted so the loader can write its cached copies.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        java.util.Map<String, Object> info = Fixtures.info("pack", 16384, Fixtures.packFiles());
        data = Fixtures.torrent(info);
        hash = TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info)));
    }

    @Test
    public void loadsAFile() throws Exception {
        File file = Fixtures.write(new File(context.getCacheDir(), "x.torrent"), data);
        Torrent t = Torrent.load(new DownloadInfo(file.getAbsolutePath(), 7), context);
        assertEquals(hash, t.getInfoHashHex());
        assertEquals(7, t.getId());
        // A local file is used in place, so its own path is the cached path.
        assertEquals(file.getAbsolutePath(), t.getCachedPath());
        // The save folder ends with a separator, so file paths can be appended to it directly.
        assertTrue(t.getSaveDir().endsWith("/"));
    }

    @Test
    public void loadsAContentUriIntoTheCache() throws Exception {
        Uri uri = Uri.parse("content://some.provider/file/42");
        // The shadow resolver answers this URI with the torrent bytes.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        Torrent t = Torrent.load(new DownloadInfo(uri.toString(), 8), context);
        assertEquals(hash, t.getInfoHashHex());
        File cached = new File(t.getCachedPath());
        // The copy lands directly in external storage and holds every byte of the torrent.
        assertEquals(TorrentUtils.getExternalStorageDir(), cached.getParentFile());
        assertEquals(data.length, cached.length());
    }

    @Test
    public void loadsAnHttpLinkThenReadsTheCachedCopy() throws Exception {
        String url;
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/get/file.torrent", data);
            url = server.url("/get/file.torrent");
            // The first load downloads the body through the server and caches it.
            Torrent t = Torrent.load(new DownloadInfo(url, 9), context);
            assertEquals(hash, t.getInfoHashHex());
            assertNotNull(t.getCachedPath());
            // The service saves the cached path; with the server gone the copy is used.
            DownloadInfo again = new DownloadInfo(url, 9);
            // With the cached path set, the second load reads the copy, since the closed server
            // can no longer answer.
            again.setCachedPath(t.getCachedPath());
            server.close();
            assertEquals(hash, Torrent.load(again, context).getInfoHashHex());
        }
    }

    @Test
    public void cacheNamesCannotLeaveTheStorageFolder() throws Exception {
        try {
            // A name with ".." would place the copy outside the storage folder, so saveToCache
            // throws IOException.
            Torrent.saveToCache(new DownloadInfo("http://x/y", 1), "../escape.torrent", new StreamDataSource(
                    new ByteArrayInputStream(data)));
            fail();
        } catch (IOException expected) {
        }
        // Without storage nothing is cached.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, saveToCache returns null instead of writing anything.
        assertEquals(null, Torrent.saveToCache(new DownloadInfo("http://x/y", 1), "a.torrent",
                new StreamDataSource(new ByteArrayInputStream(data))));
    }
}
