/*
 * Robolectric tests drive the main screen against a running service. Downloads are added under ids
 * 701 to 704, and fixture data is either written or left out so each one lands in a different
 * list. The screen is built and the tests wait for service pushes before checking adapters, row
 * views, navigation counters, the notification stack, menu items and the intents the screen
 * starts. The helpers add downloads, build the screen, read a counter, pick a menu item or type a
 * link. Link tests serve torrent files from a local HTTP server provided by Fixtures.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.testing.Fixtures;
import com.torlatra.testing.ServiceHarness;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: the lists fed by the service, their rows, the notification stack and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final ServiceHarness h = new ServiceHarness();
    private final File folder = new File(h.app.getExternalFilesDir(null), "dl");
    /**
     * The controller is kept so tests can drive the lifecycle later, through pause/stop/destroy or
     * newIntent.
     */
    private ActivityController<MainView> controller;
    private MainView view;

    @After
    public void tearDown() {
        h.stop();
    }

    /** The service with a complete download (701) and one without data (702), then the screen. */
    private void startWithTwoDownloads() {
        h.start();
        for (Map.Entry<String, byte[]> f : Fixtures.packFiles().entrySet())
            Fixtures.write(new File(folder, "done/" + f.getKey()), f.getValue());
        add(701, "done");
        add(702, "todo");
        startScreen(null);
        ServiceHarness.until(() -> MainView.getCompleteAdapter().contains(701) && MainView.getInactiveAdapter().contains(701));
    }

    /**
     * A null intent is a plain launch; setup() runs through resume before the short run lets the
     * first pushes land.
     */
    private void startScreen(Intent intent) {
        controller = Robolectric.buildActivity(MainView.class, intent).setup();
        view = controller.get();
        ServiceHarness.run(300);
    }

    /**
     * The torrent is named after its name argument, so its data lives in folder/<name>, where
     * tests write files to complete it.
     */
    private void add(int id, String name) {
        Map<String, Object> info = Fixtures.info(name, 16384, Fixtures.packFiles());
        h.add(id, Fixtures.write(new File(h.app.getCacheDir(), name + ".torrent"), Fixtures.torrent(info)), folder);
    }

    /**
     * Builds the navigation drop-down row at the given position and reads its counter; positions
     * follow the tab order all, downloads, complete, seeding, active, inactive.
     */
    private String counter(int position) {
        View row = view.navAdapter.getDropDownView(position, null, null);
        return ((TextView) row.findViewById(R.id.part_quantity)).getText().toString();
    }

    /**
     * Calls the screen's handler directly with a menu item that carries only the id, then idles so
     * messages to the service are handled.
     */
    private void menu(int id) {
        view.onOptionsItemSelected(new RoboMenuItem(id));
        ServiceHarness.idle();
    }

    private ListView allList() {
        return (ListView) DownloadListFragment.instance.getView().findViewById(R.id.downloads_list);
    }

    @Test
    public void showsTheDownloadsInSixTabsWithTheirCounters() {
        startWithTwoDownloads();
        assertEquals(2, MainView.getAllAdapter().getCount());
        assertNotNull(MainView.getCompleteAdapter().findById(701));
        assertNotNull(MainView.getSeedingAdapter().findById(701));
        assertNotNull(MainView.getActiveAdapter().findById(702));
        assertNotNull(MainView.getDownloadsAdapter().findById(702));
        assertNotNull(MainView.getInactiveAdapter().findById(701));
        // all, downloads, complete, seeding, active, inactive
        String[] counts = { "2", "1", "1", "1", "1", "1" };
        for (int i = 0; i < counts.length; i++)
            assertEquals("tab " + i, counts[i], counter(i));

        // Choosing "seeding" in the navigation shows that tab, and the tab keeps the navigation in step.
        view.getSupportActionBar().setSelectedNavigationItem(3);
        ServiceHarness.idle();
        assertEquals(3, view.tabHost.getCurrentTab());
        view.tabHost.setCurrentTab(2);
        ServiceHarness.idle();
        assertEquals(2, view.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(2, ((ViewPagerWithStopPaging) view.findViewById(R.id.lists_pager)).getCurrentItem());
    }

    @Test
    public void aSeedingDownloadAddedAgainWhileActiveShowsItsNewInfoInTheSeedingTab() {
        startWithTwoDownloads();
        // The adapters are fed from this holder, so calling it directly mimics service pushes.
        DownloadListHolder lists = view.clientService.getDownloadList();
        // The service reports the active 702 as seeding, then pushes its info again.
        lists.updateState(5, 702);
        // A parcel round trip makes a new DownloadInfo with the same content but a distinct
        // identity.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        MainView.getDownloadsAdapter().findById(702).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DownloadInfo fresh = (DownloadInfo) DownloadInfo.CREATOR.createFromParcel(parcel);
        lists.addDownload(fresh, false);
        // assertSame proves both adapters hold the new object after re-adding it, not the old one.
        assertSame(fresh, MainView.getDownloadsAdapter().findById(702));
        assertSame(fresh, MainView.getSeedingAdapter().findById(702));
    }

    @Test
    public void rowsShowTheDownloadAndActOnTapAndLongPress() {
        startWithTwoDownloads();
        ListView list = allList();
        View row = list.findViewWithTag(702);
        assertEquals("todo", ((TextView) row.findViewById(R.id.download_name)).getText().toString());
        assertEquals("39.0 KB", ((TextView) row.findViewById(R.id.download_size)).getText().toString());
        View done = list.findViewWithTag(701);
        assertEquals(h.app.getString(R.string.seeding), ((TextView) done.findViewById(R.id.download_state)).getText().toString());

        // Long press marks the download; the click that follows it is swallowed.
        int pos = MainView.getAllAdapter().getPosition(MainView.getAllAdapter().findById(702));
        // The long-click listener is called directly; it marks 702, and the click right after it
        // must start no activity.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, 0);
        assertTrue(MainView.getAllAdapter().findById(702).isFinished());
        list.performItemClick(row, pos, 0);
        assertNull(shadowOf(view).getNextStartedActivity());
        // A tap resumes the ticked downloads and opens the details.
        ((android.widget.CheckBox) done.findViewById(R.id.selectionCheckbox)).setChecked(true);
        h.send(0, 4, 0, null);
        list.performItemClick(row, pos, 0);
        Intent details = shadowOf(view).getNextStartedActivity();
        assertEquals(DownloadDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(702, ((DownloadInfo) details.getParcelableExtra("download_info")).getInfoId());
        // Idling lets the resume reach the engine: only the ticked 701 is then running, while the
        // tapped 702 stays paused.
        ServiceHarness.idle();
        assertFalse(h.service.getEngine().getTorrent(701).isPaused());
        assertTrue(h.service.getEngine().getTorrent(702).isPaused());
    }

    @Test
    public void theServiceRunsOnAfterBackAndTheReopenedScreenShowsTheDownloads() {
        startWithTwoDownloads();
        // Back and destroy end the screen, but the service keeps running and pushing to a client
        // whose screen is gone.
        view.onBackPressed();
        controller.pause().stop().destroy();
        // The service goes on pushing its state to the gone screen's client.
        ServiceHarness.run(2500);
        // The new screen must show both downloads again from the service's pushes.
        startScreen(null);
        ServiceHarness.until(() -> MainView.getAllAdapter().getCount() == 2);
        assertEquals(2, MainView.getAllAdapter().getCount());
    }

    @Test
    public void aTapOpensTheTappedDownloadAfterAnotherCompletedAndTheListReordered() {
        h.start();
        add(702, "todo");
        add(703, "todo2");
        startScreen(null);
        ServiceHarness.until(() -> MainView.getAllAdapter().getCount() == 2);
        // 703 completes: it leaves the queue and moves to the top of the list.
        for (Map.Entry<String, byte[]> f : Fixtures.packFiles().entrySet())
            Fixtures.write(new File(folder, "todo2/" + f.getKey()), f.getValue());
        ServiceHarness.until(() -> MainView.getCompleteAdapter().contains(703));
        // Lets the reorder reach the list, so the row's position below is read after the move.
        ServiceHarness.run(300);
        ListView list = allList();
        View row = list.findViewWithTag(703);
        // The position comes from the view, not a cached index, so the tap hits 703 where it now
        // sits.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent details = shadowOf(view).getNextStartedActivity();
        assertEquals(703, ((DownloadInfo) details.getParcelableExtra("download_info")).getInfoId());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeATapShowsTheDetailsBesideTheListsAndBackClosesThem() {
        startWithTwoDownloads();
        ListView list = allList();
        // In landscape each tap shows the details beside the lists in the same activity, so no
        // activity is started; current follows the last tap.
        for (int id : new int[] { 701, 702 }) {
            View row = list.findViewWithTag(id);
            list.performItemClick(row, list.getPositionForView(row), 0);
            ServiceHarness.run(300);
            assertNull(shadowOf(view).getNextStartedActivity());
            assertEquals(id, DownloadTabsFragment.current.getInfo().getInfoId());
            assertTrue(DownloadTabsFragment.current.getView().isShown());
        }
        assertEquals("todo", ((TextView) view.findViewById(R.id.download_details_stack)
                .findViewById(R.id.download_name)).getText().toString());
        // Back closes the side details without finishing the screen.
        view.onBackPressed();
        ServiceHarness.idle();
        assertNull(DownloadTabsFragment.current);
        assertFalse(view.isFinishing());
    }

    @Test
    public void shutdownWhenCompleteCoversADownloadRestoredAtStart() {
        // The preference is set before the service starts; 704 is then added, and the service is
        // stopped and started again so the download is restored at start.
        MainView.getAppPreferences(h.app).edit().putBoolean("shutdownWhenCompleted", true).commit();
        h.start();
        add(704, "todo3");
        h.stop();
        h.start();
        startScreen(null);
        ServiceHarness.run(1200);
        // While 704 is still missing data, the service must not stop itself.
        assertFalse(shadowOf(h.service).isStoppedBySelf());
        for (Map.Entry<String, byte[]> f : Fixtures.packFiles().entrySet())
            Fixtures.write(new File(folder, "todo3/" + f.getKey()), f.getValue());
        // Writing the data completes the restored download, which triggers the self-stop.
        ServiceHarness.until(() -> shadowOf(h.service).isStoppedBySelf());
        assertTrue(shadowOf(h.service).isStoppedBySelf());
    }

    @Test
    public void draggingADownloadMovesItInTheServicesQueue() {
        h.start();
        add(702, "todo");
        add(703, "todo2");
        startScreen(null);
        ServiceHarness.until(() -> MainView.getAllAdapter().getCount() == 2);
        String first = h.service.getEngine().getTorrent(702).getTorrent().getInfoHashHex();
        String second = h.service.getEngine().getTorrent(703).getTorrent().getInfoHashHex();
        // Added one after another, 703 sits right behind 702 in the library's queue.
        int top = LibTorrent.instance.GetQueuePosition(first);
        assertEquals(top + 1, LibTorrent.instance.GetQueuePosition(second));
        assertEquals(703, MainView.getAllAdapter().getItem(1).getInfoId());
        // Dropping row 1 at 0 swaps the two in the library's queue and in the adapter, whose rows
        // also take the new queue positions.
        MainView.getAllAdapter().drop(1, 0);
        ServiceHarness.idle();
        assertEquals(top, LibTorrent.instance.GetQueuePosition(second));
        assertEquals(top + 1, LibTorrent.instance.GetQueuePosition(first));
        assertEquals(703, MainView.getAllAdapter().getItem(0).getInfoId());
        assertEquals(top + 1, MainView.getAllAdapter().getItem(1).getQueuePosition());
    }

    @Test
    public void stopAndStartAllAndTheStackTellsWhyTheEngineIsPaused() {
        startWithTwoDownloads();
        // Stop all pauses both downloads and pushes PausedByUser to the notification stack.
        menu(R.id.stop_all);
        assertTrue(h.service.getEngine().getTorrent(701).isPaused());
        assertTrue(h.service.getEngine().getTorrent(702).isPaused());
        NotifyAdapter stack = MainView.getNotifyAdapter();
        ServiceHarness.until(() -> stack.getCount() > 0);
        assertEquals(NotificationType.PausedByUser, stack.getItem(0));
        ListView stackView = (ListView) DownloadListFragment.instance.getView().findViewById(R.id.notification_stack);
        // Tapping the entry resumes the downloads and clears the stack.
        stackView.performItemClick(stackView.getChildAt(0), 0, 0);
        ServiceHarness.until(() -> stack.getCount() == 0);
        assertFalse(h.service.getEngine().getTorrent(702).isPaused());
        assertEquals(0, stack.getCount());

        // With powerOnly set, a power-disconnected broadcast pauses the engine and pushes
        // NoExternalPower; tapping that entry opens the settings.
        MainView.getAppPreferences(h.app).edit().putBoolean("powerOnly", true).commit();
        h.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        ServiceHarness.idle();
        assertEquals(NotificationType.NoExternalPower, stack.getItem(0));
        stackView.performItemClick(stackView.getChildAt(0), 0, 0);
        assertEquals(PreferenceView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTypedLinksAndMagnets() throws Exception {
        h.start();
        startScreen(null);
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/x.torrent", Fixtures.torrent(Fixtures.info("x", 16384, Fixtures.packFiles())));
            // A typed http link is downloaded to a local file, and AddTorrent is started with that
            // file as its data.
            typeLink(server.url("/x.torrent"));
            ServiceHarness.until(() -> shadowOf(view).peekNextStartedActivity() != null);
            Intent add = shadowOf(view).getNextStartedActivity();
            assertEquals(AddTorrent.class.getName(), add.getComponent().getClassName());
            assertTrue(new File(add.getData().getPath()).length() > 0);
            assertTrue(server.requests.get(0).startsWith("GET /x.torrent"));

            // A missing path makes the download fail, which shows an error dialog with the
            // download_failed message and starts nothing.
            typeLink(server.url("/missing.torrent"));
            ServiceHarness.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()).equals(h.app.getString(R.string.error)));
            assertNull(shadowOf(view).getNextStartedActivity());
            Dialog failed = ShadowDialog.getLatestDialog();
            assertTrue(failed.isShowing());
            assertEquals(h.app.getString(R.string.download_failed), shadowOf((AlertDialog) failed).getMessage().toString());
        }
        // A magnet is passed on as a view intent at once, with no download, so the server is no
        // longer needed.
        typeLink("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567");
        Intent magnet = shadowOf(view).getNextStartedActivity();
        assertEquals("magnet", magnet.getData().getScheme());
    }

    /**
     * Opens the URL dialog from the menu, fills in the link and confirms it, then idles so any
     * request can start.
     */
    private void typeLink(String link) {
        menu(R.id.open_url);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.url_edit_text)).setText(link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHarness.idle();
    }

    @Test
    public void aTorrentOrMagnetOpenedFromAnotherAppGoesThroughTheMainScreen() throws Exception {
        h.start();
        // Untyped links whose names hold more dots reach the main screen too.
        for (String link : new String[] { "file:///sdcard/Download/ubuntu-22.04-desktop.torrent",
                "https://h/linux-6.1.torrent", "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567" })
            assertEquals(link, MainView.class.getName(), h.app.getPackageManager()
                    .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);
        Map<String, Object> info = Fixtures.info("mag", 16384, Fixtures.packFiles());
        // The hash is the hex SHA-1 of the bencoded info, so the magnet matches the torrent served
        // from /mag.torrent, which the xs parameter points to.
        String hash = com.torlatra.atorrent.utils.TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info)));
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/mag.torrent", Fixtures.torrent(info));
            startScreen(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + hash + "&dn=mag&xs="
                    + Uri.encode(server.url("/mag.torrent")))));
            // The main screen passes the magnet on to AddTorrent, marked with from_main.
            Intent open = shadowOf(view).getNextStartedActivity();
            assertEquals(AddTorrent.class.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("from_main", false));
            // The main screen hands the service's answers to the add screen: the magnet gets its files.
            AddTorrent add = Robolectric.buildActivity(AddTorrent.class, open).setup().get();
            // The add screen holds a magnet until the service has fetched the torrent, then lists
            // its two files.
            ServiceHarness.until(() -> !add.getDownloadInfo().isMagnet());
            assertEquals(2, add.getDownloadInfo().getFiles().getCount());
            // Starting from the add screen puts the download in the main screen's all list.
            add.onOptionsItemSelected(new RoboMenuItem(R.id.start));
            ServiceHarness.run(300);
            assertTrue(MainView.getAllAdapter().contains(add.getDownloadInfo().getInfoId()));
        }
    }

    @Test
    public void aTorrentOpenedWhileTheMainScreenRunsIsAddedToThatScreensList() {
        h.start();
        startScreen(null);
        File torrent = Fixtures.write(new File(h.app.getCacheDir(), "later.torrent"),
                Fixtures.torrent(Fixtures.info("later", 16384, Fixtures.packFiles())));
        // newIntent delivers the file to the running screen instead of creating a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(torrent)));
        ServiceHarness.idle();
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(AddTorrent.class.getName(), open.getComponent().getClassName());
        AddTorrent add = Robolectric.buildActivity(AddTorrent.class, open).setup().get();
        ServiceHarness.run(600);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        ServiceHarness.run(300);
        // The intent AddTorrent starts on confirming is handed back to the same screen, which must
        // still be MainView.instance and show the new row.
        controller.newIntent(shadowOf(add).getNextStartedActivity());
        ServiceHarness.run(300);
        assertSame(view, MainView.instance);
        View row = allList().findViewWithTag(add.getDownloadInfo().getInfoId());
        assertNotNull(row);
        assertTrue(row.isShown());
    }

    @Test
    public void theMenuReachesTheScreensAndExitStopsTheService() {
        h.start();
        startScreen(null);
        // items and screens are parallel arrays: each menu id must start the screen at the same
        // index.
        int[] items = { R.id.settings, R.id.create_torrent, R.id.rss_feeds };
        Class<?>[] screens = { PreferenceView.class, CreateTorrentActivity.class, RssListActivity.class };
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(screens[i].getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        }
        // The first exit offers a rating; "later" leaves.
        menu(R.id.exit);
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceHarness.idle();
        assertTrue(view.isFinishing());
        assertTrue(MainView.isForceExit(h.app));
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        assertTrue(MainView.getAppPreferences(h.app).getLong("dialog_rate", 0) > 0);
    }
}
