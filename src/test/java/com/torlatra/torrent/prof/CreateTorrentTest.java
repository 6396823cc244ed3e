/*
 * Checks creating a .torrent from a folder on the create screen: the source is picked through
 * FileDialog in its create-torrent mode, and trackers, a comment and a piece size are filled in.
 * The create menu item writes the file beside the source and adds the torrent to the main list as
 * seeding. The written file is parsed back with BaseTorrent to check its names, order, length,
 * piece count, comment and trackers. A second test checks that the item does nothing when no
 * source is set.
 */
package com.torlatra.torrent.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.MetaInfo.BaseTorrent;
import com.torlatra.testing.Fixtures;
import com.torlatra.testing.ServiceHarness;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Creating a .torrent from a folder, which is then seeded. */
@RunWith(RobolectricTestRunner.class)
public class CreateTorrentTest {
    private final ServiceHarness h = new ServiceHarness();

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void createsATorrentOfAFolderAndSeedsIt() throws Exception {
        h.start();
        // Built so the main list adapters that the wait below reads exist.
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        ServiceHarness.run(300);
        File parent = new File(h.app.getExternalFilesDir(null), "shared");
        File source = new File(parent, "share");
        byte[] big = new byte[40000];
        // Fills the file with a pattern that changes from byte to byte rather than with zeros.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        Fixtures.write(new File(source, "one.bin"), big);
        // Two files of 40000 and 5 bytes, one of them in a subfolder.
        Fixtures.write(new File(source, "two/three.txt"), "three".getBytes());

        CreateTorrentActivity create = Robolectric.buildActivity(CreateTorrentActivity.class).setup().get();
        // The source is picked with the file picker in its create-torrent mode.
        create.findViewById(R.id.change_button).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra("create_torrent", false));
        // The "path" extra opens the picker at the source folder, so select returns that folder.
        FileDialog picker = Robolectric.buildActivity(FileDialog.class, pick.putExtra("path", source.getPath())).setup().get();
        picker.findViewById(R.id.select_button).performClick();
        // Robolectric does not deliver results by itself, so the picker's result is passed to the
        // screen by hand.
        create.onActivityResult(CreateTorrentActivity.selectSourceRequest, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals("2 files", ((TextView) create.findViewById(R.id.files_count)).getText().toString());

        ((EditText) create.findViewById(R.id.tracker_edit)).setText("http://tracker.example.org/announce no-tracker");
        ((EditText) create.findViewById(R.id.comment_edit)).setText("made here");
        ((Spinner) create.findViewById(R.id.pieces_size)).setSelection(1);
        shadowOf(create).clickMenuItem(R.id.create_torrent);
        assertTrue(create.isFinishing());
        // Creation finishes the screen, then the torrent shows up in the background in both the
        // full list and the seeding list.
        ServiceHarness.until(() -> MainView.getAllAdapter().getCount() == 1 && MainView.getSeedingAdapter().getCount() == 1);

        // The .torrent is written next to the source folder and named after it.
        File made = new File(parent, "share.torrent");
        FileInputStream in = new FileInputStream(made);
        BaseTorrent torrent = new BaseTorrent(null, in);
        in.close();
        assertEquals("share", torrent.getInfo().getTorrentName());
        assertEquals("one.bin", torrent.getInfo().getFile(0).getPath());
        assertEquals("two/three.txt", torrent.getInfo().getFile(1).getPath());
        // 40000 plus the 5 bytes of "three" gives 40005.
        assertEquals(40005, torrent.getInfo().getTotalLength());
        assertEquals(3, torrent.getInfo().getPieceCount());
        assertEquals("made here", torrent.getComment());
        // The tracker without a host is refused.
        assertEquals(Arrays.asList("http://tracker.example.org/announce"), torrent.getAnnounceUrls());

        // The new torrent is listed, complete, seeding from the source.
        DownloadInfo listed = MainView.getAllAdapter().getItem(0);
        assertEquals("share", listed.getName());
        // The destination is the source's parent with a trailing slash, so seeding reads the files
        // from share itself.
        assertEquals(parent.getPath() + "/", listed.getDestinationFolder());
        assertTrue(MainView.getSeedingAdapter().contains(listed.getInfoId()));
    }

    @Test
    public void withoutASourceNothingIsCreated() {
        h.start();
        CreateTorrentActivity create = Robolectric.buildActivity(CreateTorrentActivity.class).setup().get();
        shadowOf(create).clickMenuItem(R.id.create_torrent);
        // With no source the screen stays open.
        assertFalse(create.isFinishing());
    }
}
