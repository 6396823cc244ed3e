/*
 * Drives the add-torrent screen end to end under Robolectric, with the service started by
 * ServiceHarness and the main screen built in setUp before each test. Each test opens AddTorrent
 * with an ACTION_VIEW intent through open, which also runs the harness long enough for the torrent
 * to load, and then works its tabs, menu or dialogs. start presses the start menu item, and
 * downloadOf checks the outcome by matching info hashes between the main list and the engine. The
 * harness is stopped after every test so no service state carries over.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.DownloadManager;
import com.torlatra.testing.Fixtures;
import com.torlatra.testing.ServiceHarness;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a torrent as a user does it: opening a .torrent, a link or a magnet with the app. */
@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness and service.
     */
    private final ServiceHarness h = new ServiceHarness();
    /**
     * Used for its string resources, so that dialog titles can be compared with the app's own
     * text.
     */
    private MainView main;

    @Before
    public void setUp() {
        // The service is started first so it is already running when the main screen below is
        // built.
        h.start();
        main = Robolectric.buildActivity(MainView.class).setup().get();
        // Runs the harness so that work the main screen started while being set up has settled
        // before a test begins.
        ServiceHarness.run(300);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Opens the screen the way another app would, with the uri as the ACTION_VIEW data, then runs
     * the harness for 600 so loading can finish before the caller inspects the screen.
     */
    private AddTorrent open(Uri uri) {
        AddTorrent add = Robolectric.buildActivity(AddTorrent.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        ServiceHarness.run(600);
        return add;
    }

    /**
     * Calls onOptionsItemSelected directly with the start item, then runs the harness so the add
     * request reaches the engine before the caller checks it.
     */
    private void start(AddTorrent add) {
        add.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        ServiceHarness.run(300);
    }

    /**
     * Returns null when no row matches, which lets a test check that nothing was added. Each row's
     * info id is looked up in the engine; rows the engine does not hold give null and are skipped,
     * and the rest are compared by hex info hash.
     */
    private DownloadManager downloadOf(String hash) {
        for (int i = 0; i < MainView.getAllAdapter().getCount(); i++) {
            DownloadManager dm = h.service.getEngine().getTorrent(MainView.getAllAdapter().getItem(i).getInfoId());
            if (dm != null && dm.getTorrent().getInfoHashHex().equals(hash)) return dm;
        }
        return null;
    }

    @Test
    public void addsAnOpenedFileWithAFileUnticked() {
        Map<String, Object> info = Fixtures.info("pack", 16384, Fixtures.packFiles());
        // The torrent is written to the app's cache folder and opened through a file uri.
        File file = Fixtures.write(new File(h.app.getCacheDir(), "opened.torrent"), Fixtures.torrent(info));
        AddTorrent add = open(Uri.fromFile(file));

        // The files tab lists the folder and its files; unticking sub/b.bin leaves a.txt.
        ListView files = (ListView) TorrentFilesFragment.instance.getView().findViewById(R.id.list);
        // Rows are tagged with the file's path inside the torrent, so one file's row can be found
        // without knowing its position.
        View row = files.findViewWithTag("sub/b.bin");
        ((CheckBox) row).performClick();
        // The selection count and the needed space are both checked before starting, because start
        // uses this selection.
        assertEquals(1, add.filesInfo.countSelected());
        assertEquals(3, add.requiredSpace);
        start(add);

        // Starting closes the screen, and the engine must now hold a download whose hash is the
        // SHA-1 of the bencoded info dictionary, the standard BitTorrent info hash.
        assertTrue(add.isFinishing());
        DownloadManager dm = downloadOf(TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info))));
        assertNotNull(dm);
        // File indexes follow the order of the pack's files, so index 1 is the sub/b.bin that was
        // unticked above.
        assertTrue(dm.getTorrent().getInfo().getFile(0).getSelected());
        assertFalse(dm.getTorrent().getInfo().getFile(1).getSelected());
        // With no folder chosen, the save folder is the Download folder of external storage, kept
        // with a trailing slash.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download").getPath() + "/",
                dm.getTorrent().getSaveDir());

        // Opening it again finds it in the list.
        AddTorrent again = open(Uri.fromFile(file));
        // The second open is flagged as a duplicate and shows the already_in_list dialog instead
        // of adding the torrent a second time.
        assertTrue(again.isDuplicate);
        assertEquals(main.getString(R.string.already_in_list),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void siblingFoldersWhoseNamesShareABeginningStayApart() {
        // A LinkedHashMap keeps insertion order, so the torrent lists sub before sub2.
        Map<String, byte[]> content = new LinkedHashMap<String, byte[]>();
        content.put("sub/x.txt", "x".getBytes());
        content.put("sub2/y.txt", "yy".getBytes());
        File file = Fixtures.write(new File(h.app.getCacheDir(), "sibs.torrent"),
                Fixtures.torrent(Fixtures.info("sibs", 16384, content)));
        open(Uri.fromFile(file));
        // Rows: sub, x.txt, sub2, y.txt; sub2 sits beside sub, not in it.
        ListView files = (ListView) TorrentFilesFragment.instance.getView().findViewById(R.id.list);
        // Level 0 means sub2 is at the top, beside sub; if folders were matched by name prefix
        // alone, sub2 would end up one level inside sub.
        FileInfoPackEx sub2 = (FileInfoPackEx) files.getItemAtPosition(2);
        assertEquals("sub2", sub2.name);
        assertEquals(0, sub2.level);
        ((CheckBox) files.findViewWithTag("sub2/y.txt")).performClick();
        // Clicking a file in sub2 must leave sub, at row 0, as it was.
        assertTrue(((FileInfoPackEx) files.getItemAtPosition(0)).isChecked());
    }

    @Test
    public void aMagnetWithoutItsFilesOffersNoSelectAll() {
        // A magnet carries only the hash and a display name, so there is no file list until
        // metadata arrives.
        AddTorrent add = open(Uri.parse("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=m"));
        // The files are reloaded before the tab has its view; the link still has no file list then.
        TorrentFilesFragment tab = new TorrentFilesFragment();
        tab.reloadFiles();
        // commitNow attaches the tab at once, so it is in place before the menu is built.
        add.getSupportFragmentManager().beginTransaction().add(tab, "files").commitNow();
        Menu menu = new RoboMenu(add);
        // Builds the options menu the way the framework does; with no file list, no select_all
        // item may be added.
        add.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNull(menu.findItem(R.id.select_all));
    }

    @Test
    public void theDestinationIsPickedWithTheFolderPicker() {
        File file = Fixtures.write(new File(h.app.getCacheDir(), "pick.torrent"),
                Fixtures.torrent(Fixtures.info("pick", 16384, Fixtures.packFiles())));
        AddTorrent add = open(Uri.fromFile(file));
        // The destination button must start FileDialog for a result rather than asking for a path
        // some other way.
        TorrentDetailsFragment.instance.getView().findViewById(R.id.destination_change_button).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), pick.getComponent().getClassName());

        // The picker is built from the very intent the screen sent, so it starts in the folder the
        // screen passed to it.
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
        dialog.findViewById(R.id.new_folder_button).performClick();
        // The new-folder button opens a name prompt; filling it and pressing OK creates the
        // folder.
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(name).getView()).setText("films");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
        // The folder is made inside add.folder, which shows the picker started there, and the
        // picker then moves into it.
        File films = new File(add.folder, "films");
        assertTrue(films.isDirectory());
        assertEquals(films.getPath(), dialog.currentPath);
        dialog.findViewById(R.id.select_button).performClick();
        assertTrue(dialog.isFinishing());
        // Select closes the picker with RESULT_OK and returns the chosen folder in the "path"
        // extra.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(films.getPath(), result.getStringExtra("path"));

        // Robolectric does not deliver results by itself, so the result goes to the fragment by
        // hand with the request code the screen used.
        TorrentDetailsFragment.instance.onActivityResult(AddTorrent.REQUEST_CODE_DESTINATION, android.app.Activity.RESULT_OK, result);
        assertEquals(films.getPath(), add.folder);
    }

    @Test
    public void fetchesALinkFromAServer() throws Exception {
        Map<String, Object> info = Fixtures.info("web", 16384, Fixtures.packFiles());
        // The server is closed by try-with-resources even when an assertion fails.
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/web.torrent", Fixtures.torrent(info));
            AddTorrent add = open(Uri.parse(server.url("/web.torrent")));
            // The fetch over HTTP runs in the background, so the fixed wait in open may not be
            // enough; this polls until the screen is bound and its info has changed.
            ServiceHarness.until(() -> add.serviceClient != null && add.infoChanged);
            assertEquals("web", add.getDownloadInfo().getName());
            start(add);
            assertNotNull(downloadOf(TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info)))));
        }
    }

    /** Another app's provider: it names the file and hands over the bytes of providerTorrent. */
    public static class SharingProvider extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider.
         */
        static File providerTorrent;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores its arguments and returns a single row whose display name becomes the copy's
         * file name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {"Provider Pack.torrent"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file read-only on each call; the file has to be set before the screen
            // reads it.
            return ParcelFileDescriptor.open(providerTorrent, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "application/x-bittorrent"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aTorrentSharedByAnotherAppsProviderIsCopiedToDownloadsAndShown() {
        byte[] torrent = Fixtures.torrent(Fixtures.info("Provider Pack", 16384, Fixtures.packFiles()));
        SharingProvider.providerTorrent = Fixtures.write(new File(h.app.getCacheDir(), "shared"), torrent);
        // Registers the provider under the authority that the content uri below uses.
        Robolectric.setupContentProvider(SharingProvider.class, "com.example.files");
        AddTorrent add = open(Uri.parse("content://com.example.files/doc/7"));
        // The name comes from the torrent itself, and the screen switches its uri to the copy it
        // saved in the public Downloads folder under the provider's display name.
        assertEquals("Provider Pack", add.getDownloadInfo().getName());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Provider Pack.torrent");
        assertEquals(Uri.fromFile(copy), add.uri);
        // Equal length shows that all the provider's bytes were copied.
        assertEquals(torrent.length, copy.length());
    }

    @Test
    public void backLeavesWithoutAdding() {
        File file = Fixtures.write(new File(h.app.getCacheDir(), "back.torrent"),
                Fixtures.torrent(Fixtures.info("back", 16384, Fixtures.packFiles())));
        AddTorrent add = open(Uri.fromFile(file));
        // Leaving with back must neither list the torrent nor leave it in the engine.
        add.onBackPressed();
        ServiceHarness.run(300);
        assertTrue(add.isFinishing());
        assertEquals(0, MainView.getAllAdapter().getCount());
        assertEquals(null, h.service.getEngine().getTorrent(add.getTorrentId()));
    }

    @Test
    public void aMalformedFileEndsInTheErrorDialog() {
        // The bencoded dictionary stops after a key with no value and is never closed, so parsing
        // must fail.
        File file = Fixtures.write(new File(h.app.getCacheDir(), "bad.torrent"), "d4:infod4:name".getBytes());
        open(Uri.fromFile(file));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        // The message begins with the uri that failed, and only that beginning is checked.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Unable to open " + Uri.fromFile(file)));
    }

    @Test
    public void anAddScreenOpenedByIdOnlySurvivesARotation() {
        org.robolectric.android.controller.ActivityController<AddTorrent> c =
                Robolectric.buildActivity(AddTorrent.class, new Intent().putExtra("id", 7)).setup();
        ServiceHarness.run(300);
        // Rotating saves the state and builds the screen again from it; there is no uri to keep.
        c.recreate();
        ServiceHarness.run(300);
        // After the rebuild the uri is still null and an error dialog is shown, rather than the
        // screen failing while it restores.
        assertEquals(null, c.get().uri);
        assertEquals(main.getString(R.string.error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theMenusAddTorrentListsTorrentFilesAndAddsOne() {
        Map<String, Object> info = Fixtures.info("picked", 16384, Fixtures.packFiles());
        // A torrent and a plain text file are placed side by side at the root of external storage,
        // where the picker is expected to list them.
        File file = Fixtures.write(new File(Environment.getExternalStorageDirectory(), "picked.torrent"), Fixtures.torrent(info));
        Fixtures.write(new File(file.getParent(), "notes.txt"), "x".getBytes());
        // The main menu's add item starts FileDialog, and the test builds the picker from that
        // intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_torrent));
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.menu_item_add_torrent), dialog.getSupportActionBar().getTitle());
        int row = -1;
        // Checks every row: notes.txt must be filtered out, and the row of picked.torrent is
        // recorded for the click below.
        for (int i = 0; i < dialog.fileAdapter.getCount(); i++) {
            String name = ((File) dialog.fileAdapter.getItem(i)).getName();
            assertFalse(name.equals("notes.txt"));
            if (name.equals("picked.torrent")) row = i;
        }
        // If picked.torrent was not listed, row stays -1 and the click below opens nothing.
        dialog.fileList.performItemClick(null, row, 0);
        // Clicking the file starts AddTorrent with it, and that screen is then built from the
        // picker's intent.
        AddTorrent add = Robolectric.buildActivity(AddTorrent.class, shadowOf(dialog).getNextStartedActivity()).setup().get();
        ServiceHarness.run(600);
        start(add);
        assertNotNull(downloadOf(TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info)))));
    }
}
