/*
 * Checks that download fields and feed URLs persist in a Robolectric SharedPreferences file
 * through PreferencesStore, Bitfield and RssUrls. Each test writes through an editor and then
 * reads back through the static helpers. Together they cover the list of download ids, the per-id
 * field keys and the ordered feed list.
 */
package com.torlatra.atorrent.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlatra.bitTorrent.P2P.Bitfield;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-download state and the feed list kept in preferences. */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {
    /**
     * Every helper below reads and writes this one preferences file.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("t", Context.MODE_PRIVATE);

    @Test
    public void deletingADownloadDropsItsIdAndItsFields() {
        // One editor gathers the id list and the fields of all three downloads, and the commit
        // below writes them together.
        SharedPreferences.Editor e = prefs.edit();
        for (String id : new String[] { "11", "22", "33" }) {
            PreferencesStore.addKey(prefs, e, id);
            PreferencesStore.putPrefString(e, id, "name", "n" + id);
            PreferencesStore.putPrefLong(e, id, "bytesDownloaded", 5);
        }
        e.commit();
        // deleteTorrent takes the id as a number while the stored keys are strings. Deleting 22
        // must remove it from the id list and also remove each of its field keys.
        PreferencesStore.deleteTorrent(prefs, prefs.edit(), 22);

        assertArrayEquals(new String[] { "11", "33" }, PreferencesStore.getKeys(prefs));
        assertNull(PreferencesStore.getPrefString(prefs, "22", "name"));
        // The raw key shows the stored form of a field: the id, an underscore, then the field
        // name.
        assertFalse(prefs.contains("22_bytesDownloaded"));
        assertEquals("n33", PreferencesStore.getPrefString(prefs, "33", "name"));
    }

    @Test
    public void theFileSelectionRoundTrips() {
        // Four positions, with positions 1 and 3 set.
        Bitfield bits = new Bitfield(4);
        bits.set(1, true);
        bits.set(3, true);
        // Reading the serialized text back with the same length restores the same bits.
        Bitfield back = new Bitfield(bits.toSerialized(), 4);
        assertFalse(back.isSet(0));
        assertTrue(back.isSet(1));
        assertTrue(back.isSet(3));
        // A shorter saved string leaves the rest clear.
        assertFalse(new Bitfield("1", 4).isSet(3));
    }

    @Test
    public void feedsAreKeptOnceAndRemovedInOrder() {
        // Adding a URL that is already listed changes nothing, and removing one keeps the others
        // in order: adding a, b, a, c and then removing b leaves a, c.
        RssUrls.addRssUrl(prefs, prefs.edit(), "http://a/rss");
        RssUrls.addRssUrl(prefs, prefs.edit(), "http://b/rss");
        RssUrls.addRssUrl(prefs, prefs.edit(), "http://a/rss");
        RssUrls.addRssUrl(prefs, prefs.edit(), "http://c/rss");
        RssUrls.removeRssUrl(prefs, prefs.edit(), "http://b/rss");
        assertArrayEquals(new String[] { "http://a/rss", "http://c/rss" }, RssUrls.getRssUrls(prefs));
    }
}
