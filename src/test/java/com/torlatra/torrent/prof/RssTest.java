/*
 * Drives the RSS screens end to end against the running service. The first test adds a feed served
 * by a local fixture server and checks its row and stored URL. It then checks that the feed
 * survives a service restart, opens its items and follows where each item leads, and deletes the
 * feed. The second test opens the list with a VIEW intent on an unreachable URL and checks the
 * error row and its removal dialog. ServiceHarness.idle() follows each action so that the
 * service's replies reach the views before the asserts run.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torlatra.atorrent.utils.RssUrls;
import com.torlatra.testing.Fixtures;
import com.torlatra.testing.ServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** RSS feeds: added, listed with their items or errors, opened, removed. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own harness and tearDown
     * stops that one.
     */
    private final ServiceHarness h = new ServiceHarness();

    /**
     * The two items cover the two routes an item can take. A link ending in .torrent is expected
     * to open AddTorrent; an HTML page is expected to go out as a plain VIEW intent.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test feed</title>"
            + "<item><title>First</title><link>http://example.org/first.torrent</link></item>"
            + "<item><title>Second</title><link>http://example.org/page.html</link><description>a page</description></item>"
            + "</channel></rss>";

    @After
    public void tearDown() {
        h.stop();
    }

    private ListView list(android.app.Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    @Test
    public void aServedFeedIsAddedListedOpenedAndRemoved() throws Exception {
        try (Fixtures.Server server = new Fixtures.Server()) {
            server.bodies.put("/feed.xml", FEED.getBytes("UTF-8"));
            h.start();
            RssListActivity feeds = Robolectric.buildActivity(RssListActivity.class).setup().get();
            ServiceHarness.idle();
            shadowOf(feeds).clickMenuItem(R.id.add_rss);
            MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((EditText) add.getCustomView().findViewById(R.id.url_edit_text)).setText(server.url("/feed.xml"));
            add.getActionButton(DialogAction.POSITIVE).performClick();
            ServiceHarness.idle();

            ListView rows = list(feeds, R.id.rss_list);
            assertEquals(1, rows.getCount());
            View row = rows.getChildAt(0);
            assertEquals("Test feed", ((TextView) row.findViewById(R.id.rss_name)).getText().toString());
            // The count column shows how many items were parsed from FEED, which is two here.
            assertEquals("2", ((TextView) row.findViewById(R.id.rss_count)).getText().toString());
            assertArrayEquals(new String[] { server.url("/feed.xml") },
                    RssUrls.getRssUrls(MainView.getCommonPreferences(h.app)));

            // The service keeps the feed across a restart.
            h.stop();
            h.start();
            feeds = Robolectric.buildActivity(RssListActivity.class).setup().get();
            ServiceHarness.idle();
            rows = list(feeds, R.id.rss_list);
            assertEquals("Test feed", ((TextView) rows.getChildAt(0).findViewById(R.id.rss_name)).getText().toString());
            // Robolectric only records the started intent, so the test builds RssItemsActivity
            // from that intent itself.
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            Intent open = shadowOf(feeds).getNextStartedActivity();
            RssItemsActivity items = Robolectric.buildActivity(RssItemsActivity.class, open).setup().get();
            ServiceHarness.idle();
            ListView itemRows = list(items, R.id.rss_items_list);
            assertEquals(2, itemRows.getCount());
            // Item 0 has a .torrent link, so the test expects AddTorrent with that link as the
            // intent's data.
            itemRows.performItemClick(itemRows.getChildAt(0), 0, 0);
            Intent torrent = shadowOf(items).getNextStartedActivity();
            assertEquals(AddTorrent.class.getName(), torrent.getComponent().getClassName());
            assertEquals("http://example.org/first.torrent", torrent.getDataString());
            // Item 1 links to an HTML page and is expected to leave the app as a generic
            // ACTION_VIEW.
            itemRows.performItemClick(itemRows.getChildAt(1), 1, 0);
            assertEquals(Intent.ACTION_VIEW, shadowOf(items).getNextStartedActivity().getAction());

            // Deleting from the items screen is expected to finish that screen and clear the
            // stored URL, so a newly built list shows no rows.
            shadowOf(items).clickMenuItem(R.id.delete_rss);
            ServiceHarness.idle();
            assertTrue(items.isFinishing());
            assertEquals(0, RssUrls.getRssUrls(MainView.getCommonPreferences(h.app)).length);
            RssListActivity again = Robolectric.buildActivity(RssListActivity.class).setup().get();
            ServiceHarness.idle();
            assertEquals(0, list(again, R.id.rss_list).getCount());
        }
    }

    @Test
    public void aFailingFeedShowsItsErrorAndOffersRemoval() throws Exception {
        h.start();
        // The test expects nothing to listen on port 1 of the loopback address, so the fetch fails
        // and the row's text should mention a refused connection.
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/none.xml"));
        RssListActivity feeds = Robolectric.buildActivity(RssListActivity.class, opened).setup().get();
        ServiceHarness.idle();
        // Opened with the app: the add dialog comes with the link filled in.
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1:1/none.xml",
                ((EditText) add.getCustomView().findViewById(R.id.url_edit_text)).getText().toString());
        add.getActionButton(DialogAction.POSITIVE).performClick();
        ServiceHarness.idle();

        ListView rows = list(feeds, R.id.rss_list);
        // Rows are backed by Bundles. An error feed has rss_is_error set and shows the error text
        // where the item count would go.
        Bundle feed = (Bundle) rows.getItemAtPosition(0);
        assertTrue(feed.getBoolean("rss_is_error"));
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.rss_count)).getText().toString().contains("refused"));
        // Clicking an error row offers removal instead of opening the items; confirming it is
        // expected to empty the same list.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        MaterialDialog remove = (MaterialDialog) ShadowDialog.getLatestDialog();
        remove.getActionButton(DialogAction.POSITIVE).performClick();
        ServiceHarness.idle();
        assertEquals(0, rows.getCount());
    }
}
