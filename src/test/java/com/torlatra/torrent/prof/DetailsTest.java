/*
 * Robolectric tests drive the details screen of one download end to end. openDetails writes
 * fixture data, adds a torrent under id 801 and waits until service pushes have filled the main
 * screen's adapters. It then taps that row and builds DownloadDetailsActivity from the intent the
 * tap recorded. Each test works one tab, the options menu or the share flow, and checks the effect
 * both in the views and in the engine's own download object. One test builds the files adapter by
 * hand and never opens the screen.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadManager;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.testing.Fixtures;
import com.torlatra.testing.ServiceHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The details screen of one download: its tabs, menu and share. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private final ServiceHarness h = new ServiceHarness();
    private final File folder = new File(h.app.getExternalFilesDir(null), "dl");
    /**
     * main, details and dm are set only by openDetails, so a test that skips it (such as the
     * sibling-folders test) must not touch them or findTab.
     */
    private MainView main;
    private DownloadDetailsActivity details;
    private DownloadManager dm;

    /**
     * Runs after every test, including failed ones, so no test leaves a started service behind for
     * the next.
     */
    @After
    public void tearDown() {
        h.stop();
    }

    /** A download of "pack" with its data (or only a.txt), opened from its row on the main screen. */
    private void openDetails(boolean allData) {
        h.start();
        // With allData false only a.txt is written, so the download stays incomplete: the wait
        // below then skips the complete-list check and the files tab shows b.bin unfinished.
        for (Map.Entry<String, byte[]> f : Fixtures.packFiles().entrySet())
            if (allData || f.getKey().equals("a.txt"))
                Fixtures.write(new File(folder, "pack/" + f.getKey()), f.getValue());
        // The torrent uses piece length 16384 and a single announce URL, is written to the cache
        // dir, and is added with folder as its save location.
        h.add(801, Fixtures.write(new File(h.app.getCacheDir(), "pack.torrent"),
                Fixtures.torrent(Fixtures.info("pack", 16384, Fixtures.packFiles()), "http://tracker.one/announce")), folder);
        // setup() takes the activity through create, start and resume, so its lists exist before
        // the wait below reads the adapters.
        main = Robolectric.buildActivity(MainView.class).setup().get();
        // Pushes have brought the download's trackers and files.
        ServiceHarness.until(() -> MainView.getAllAdapter().findById(801) != null
                && MainView.getAllAdapter().findById(801).getTrackers() != null
                && MainView.getAllAdapter().findById(801).isFileComplete(0)
                && (!allData || MainView.getCompleteAdapter().contains(801)));
        // The engine-side object is kept so tests check what the service did, not only what the
        // screen shows.
        dm = h.service.getEngine().getTorrent(801);
        // Rows carry their download id as a tag, so findViewWithTag finds the row regardless of
        // its position in the list.
        ListView list = (ListView) DownloadListFragment.instance.getView().findViewById(R.id.downloads_list);
        list.performItemClick(list.findViewWithTag(801), 0, 0);
        // Under Robolectric the tap only records the intent; the test builds the details activity
        // from it by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        details = Robolectric.buildActivity(DownloadDetailsActivity.class, open).setup().get();
        // Lets queued work run so the tabs are filled before any test reads them.
        ServiceHarness.run(1200);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if
     * openDetails was not called.
     */
    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void theOverviewShowsTheDownloadAndItsSwitchesReachTheService() {
        openDetails(true);
        assertEquals("39.0 KB", text(R.id.download_details_size));
        assertEquals("100%", text(R.id.download_details_completed));
        assertEquals("0", text(R.id.download_details_ratio));
        // The hash is read from the engine, so the test does not depend on the fixture bytes.
        String hash = dm.getTorrent().getInfoHashHex();
        assertEquals(hash, text(R.id.download_details_hashcode));

        // The search button starts a view intent whose data ends in the raw hash; the copy button
        // puts the same hash on the clipboard.
        details.findViewById(R.id.search_hashcode_button).performClick();
        assertEquals("http://google.com/search?q=" + hash, shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.copy_hashcode_button).performClick();
        assertEquals(hash, ((ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        ((CheckBox) details.findViewById(R.id.sequentialCheckBox)).setChecked(true);
        ((CheckBox) details.findViewById(R.id.queueCheckBox)).setChecked(true);
        // The checkbox listeners only send messages; idling lets them reach the service before its
        // state is asserted.
        ServiceHarness.idle();
        // Sequential mode is read back from the library by hash, and queue mode from the download
        // object.
        assertTrue(LibTorrent.instance.IsSequentialDownload(hash));
        assertTrue(dm.isQueueFilesDownloadActive());
    }

    @Test
    public void filesTabTicksAndOpensFiles() {
        openDetails(false);
        // findTab returns null when the tab is not attached, which would fail here with a
        // NullPointerException.
        FileListFragment files = (FileListFragment) findTab(FileListFragment.class);
        ListView list = (ListView) files.getView().findViewById(R.id.list);
        // Rows: folder "sub" and its b.bin, then a.txt, which is complete.
        assertEquals(3, list.getCount());
        // Row 0 is the folder, so b.bin sits at position 1 even though a.txt comes later in the
        // list.
        FileInfoPackEx bin = (FileInfoPackEx) list.getItemAtPosition(1);
        assertEquals("b.bin", bin.name);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).performClick();
        ServiceHarness.idle();
        // Unticking the row deselects the torrent's file at index 1.
        assertFalse(dm.getTorrent().getInfo().getFile(1).getSelected());
        // The folder row loses its tick because its only file, b.bin, is now unticked.
        assertFalse(((FileInfoPackEx) list.getItemAtPosition(0)).isChecked());
        // The complete a.txt has its checkbox hidden, so it can no longer be deselected.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.checkbox).getVisibility());

        // Tapping a file row starts an activity whose "path" extra is the file's full path under
        // the save folder.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(new File(folder, "pack/a.txt").getPath(), open.getStringExtra("path"));
        // No viewer here: the store is searched for one.
        shadowOf(h.app).checkActivities(true);
        // With checkActivities(true), starting an activity that nothing handles throws, so
        // OpenSingleFileActivity finds no viewer for .txt and shows its dialog.
        android.app.Activity opener = Robolectric.buildActivity(
                com.torlatra.torrent.prof.ClientService.OpenSingleFileActivity.class, open).setup().get();
        ServiceHarness.idle();
        // Checking is turned off again, so the store intent, which also has no handler, is
        // recorded instead of thrown.
        shadowOf(h.app).checkActivities(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        assertEquals("market://search?q=open txt", shadowOf(opener).getNextStartedActivity().getDataString());
        // Answering the dialog also finishes the opener, so it does not linger with no content.
        assertTrue(opener.isFinishing());
    }

    @Test
    public void filesOfSiblingFoldersWhoseNamesShareABeginningStayApart() {
        // The stack is filled by hand, with no service; the boolean marks whether the file is
        // ticked, false for y.txt.
        DownloadInfo.FileInfoStack stack = new DownloadInfo.FileInfoStack(2);
        stack.setPack(0, new DownloadInfo.FileInfoPack("sub/x.txt", 1, true));
        stack.setPack(1, new DownloadInfo.FileInfoPack("sub2/y.txt", 1, false));
        // Built with an empty list, which loadFiles then fills with folder rows followed by their
        // files.
        FilesTabAdapter files = new FilesTabAdapter(h.app, R.layout.file_info_item, new ArrayList<FileInfoPackEx>(), true, null);
        files.loadFiles(stack);
        // Rows: sub, x.txt, sub2, y.txt; sub2 sits beside sub, and its unticked file leaves sub ticked.
        assertEquals("sub2", files.getItem(2).name);
        // "sub2" starts with "sub" but sits at level 0 beside it, not nested inside it.
        assertEquals(0, files.getItem(2).level);
        assertEquals(1, files.getItem(3).level);
        // sub stays ticked, because the unticked y.txt belongs to sub2.
        assertTrue(files.getItem(0).isChecked());
    }

    /**
     * Returns the first attached fragment of the given type from the details screen, or null when
     * none matches.
     */
    private Object findTab(Class<?> type) {
        for (android.support.v4.app.Fragment f : details.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f;
        return null;
    }

    @Test
    public void trackersAndPiecesFollowThePushes() {
        openDetails(true);
        ListView trackers = (ListView) ((TrackersFragment) findTab(TrackersFragment.class)).getView()
                .findViewById(R.id.trackerList);
        // Four entries are listed; the torrent's own announce URL comes last, at index 3.
        assertEquals(4, trackers.getCount());
        assertEquals("http://tracker.one/announce", trackers.getItemAtPosition(3).toString());
        PiecesView pieces = (PiecesView) ((PiecesTabFragment) findTab(PiecesTabFragment.class)).getView()
                .findViewById(R.id.pieces_view);
        // Three pieces: the 39.0 KB shown on the overview is about 39,900 bytes, and 39,900 /
        // 16,384 ≈ 2.4 rounds up to 3.
        assertEquals(3, pieces.pieces.length);
        assertEquals(1, pieces.pieces[2].getState());
    }

    @Test
    public void startStopAndPlayWithoutThePlayerOffersTheStore() {
        openDetails(true);
        // The same menu item toggles: the first click pauses the download and the second resumes
        // it.
        shadowOf(details).clickMenuItem(R.id.start_stop_item);
        ServiceHarness.idle();
        assertTrue(dm.isPaused());
        shadowOf(details).clickMenuItem(R.id.start_stop_item);
        ServiceHarness.idle();
        assertFalse(dm.isPaused());

        // The player is not installed, so with checks on the play item cannot open it and falls
        // back to offering the store.
        shadowOf(h.app).checkActivities(true);
        shadowOf(details).clickMenuItem(R.id.play_tvp_item);
        ServiceHarness.idle();
        // The offer is started from the application context, so it is read from the app's shadow,
        // not the activity's.
        Intent offer = shadowOf(h.app).getNextStartedActivity();
        assertEquals(com.torlatra.torrent.prof.ClientService.InvisibleActivity.class.getName(),
                offer.getComponent().getClassName());
        shadowOf(h.app).checkActivities(false);
        // The invisible activity is built from the offer intent; its dialog's positive button
        // opens the player's store page.
        android.app.Activity store = Robolectric.buildActivity(com.torlatra.torrent.prof.ClientService.InvisibleActivity.class,
                offer).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        assertEquals("market://details?id=com.torlatra.tvp", shadowOf(store).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletingWithDataRemovesTheFiles() {
        openDetails(true);
        shadowOf(details).clickMenuItem(R.id.delete_item);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first list item is ticked before confirming; the test name says this makes
        // the delete take the data too.
        confirm.getListView().performItemClick(confirm.getListView().getChildAt(0), 0, 0);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        // Deleting finishes the screen, drops 801 from the engine, removes the file on disk and
        // empties the main list.
        assertTrue(details.isFinishing());
        assertEquals(null, h.service.getEngine().getTorrent(801));
        assertFalse(new File(folder, "pack/a.txt").exists());
        assertEquals(0, MainView.getAllAdapter().getCount());
    }

    @Test
    public void sharesTheMagnetLinkAndStoresItsShortLink() throws Exception {
        // try-with-resources closes the local server even when an assertion fails.
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/create", "http://short.test/abc".getBytes());
            h.start();
            // The short-link service preference is pointed at the local server before openDetails
            // starts the screen.
            MainView.getAppPreferences(h.app).edit().putString("short_link_service", server.url("/create")).commit();
            h.stop();
            openDetails(true);
            // The share intent is read from the tabs fragment shown on the details screen.
            DownloadTabsFragment tabs = DownloadTabsFragment.current;
            // The short link is stored per download, under key "801", once the service's answer
            // arrives.
            ServiceHarness.until(() -> PreferencesStore.getPrefString(MainView.getCommonPreferences(h.app), "801", "shortLink") != null);
            // The magnet link went to the short-link service, whose answer is shared and kept.
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("POST /create m=magnet%3A%3Fxt%3Durn%3Abtih%3A"
                    + dm.getTorrent().getInfoHashHex()));
            assertTrue(tabs.shareIntent.getStringExtra(Intent.EXTRA_TEXT).startsWith("pack: http://short.test/abc"));
            assertEquals("Shared download: pack", tabs.shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("http://short.test/abc",
                    PreferencesStore.getPrefString(MainView.getCommonPreferences(h.app), "801", "shortLink"));
            // The request's thread ends once the answer is in.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof CreateLinkThread) {
                    t.join(5000);
                    assertFalse(t.isAlive());
                }
        }
    }
}
