/*
 * Checks DownloadInfo, the download snapshot: how it copies a loaded Torrent, crosses a Parcel,
 * formats sizes, progress and ETA, and filters priorities, limits, rates and peer counts. packInfo
 * writes the two-file "pack" fixture to the cache folder and loads it through Torrent.load, so
 * these tests also rely on the parser and the loader.
 */
package com.torlatra.bitTorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.torlatra.testing.Fixtures;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download snapshot the screens show, and its trip through a parcel. */
@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private DownloadInfo packInfo() throws Exception {
        File file = Fixtures.write(new File(context.getCacheDir(), "p.torrent"),
                Fixtures.torrent(Fixtures.info("pack", 16384, Fixtures.packFiles())));
        // The inner DownloadInfo only names the path and id 5. The outer one takes its name, hash,
        // source and files from the loaded Torrent.
        return new DownloadInfo(Torrent.load(new DownloadInfo(file.getAbsolutePath(), 5), context));
    }

    @Test
    public void survivesAParcelWithItsFiles() throws Exception {
        DownloadInfo info = packInfo();
        // Deselecting a file before the trip checks that the selection flag is parcelled too.
        info.getFiles().getPack(0).setSelected(false);
        Parcel p = Parcel.obtain();
        p.writeParcelable(info, 0);
        // Reading must start where writeParcelable began writing, at position 0.
        p.setDataPosition(0);
        DownloadInfo back = p.readParcelable(DownloadInfo.class.getClassLoader());

        assertEquals(5, back.getInfoId());
        assertEquals("pack", back.getName());
        assertEquals(info.getHash(), back.getHash());
        assertEquals("made by a test", back.getSource());
        // Both files travel, including the deselected one.
        assertEquals(2, back.getFiles().getCount());
        assertEquals("sub/b.bin", back.getFiles().getPack(1).getPath());
        assertFalse(back.getFiles().getPack(0).isSelected());
        // Only selected files count.
        assertEquals(40000, back.getTotalSize());
        assertEquals(1, back.getFiles().countSelected());
    }

    @Test
    public void showsSizesProgressAndEta() throws Exception {
        DownloadInfo info = packInfo();
        // All files start selected, and 40003 bytes are 39.07 KB, which the text shows as "39.0".
        assertEquals("39.0 KB", info.getSizeProgressText());
        // updateProgress takes a fraction and a rate. Here 0.5 becomes 50 percent and half of the
        // size, 19.5 KB.
        info.updateProgress(0.5f, 1000);
        assertEquals(50, info.getProgress());
        assertEquals("19.5/39.0 KB", info.getSizeProgressText());
        info.updateProgress(0.5f, 100);
        // 20001 bytes left at 100 B/s.
        assertEquals("03min 20s", info.getEtaText(context));
        // One downloaded count per file. 3 of 3 bytes finishes a.txt, and 10000 of 40000 is 25
        // percent of b.bin, shown as 9.76 of 39.0 KB.
        info.setFileProgress(new long[] { 3, 10000 });
        assertTrue(info.isFileComplete(0));
        assertEquals(25, info.getFileProgress(1));
        assertEquals("9.76/39.0 KB", info.getFileSizeProgressText(1));
        // A fraction of 1 marks the whole download complete.
        info.updateProgress(1f, 0);
        assertTrue(info.isComplete());
    }

    @Test
    public void filePrioritiesSkipAnEmptyPosition() throws Exception {
        DownloadInfo info = packInfo();
        // A null position leaves that file's priority unchanged, 1 here, and the 0 applies only to
        // the second file.
        info.setFilePriorities(new ArrayList<Integer>(Arrays.asList(null, 0)));
        assertEquals(1, info.getFiles().getPack(0).getPriority());
    }

    @Test
    public void limitsAndRatesIgnoreANegativeValue() {
        DownloadInfo info = new DownloadInfo(3);
        info.setLimits(100, 200);
        // A negative value drops the whole call, so the download limit stays 100 rather than
        // becoming 50.
        info.setLimits(50, -1);
        assertEquals(100, info.getDownloadLimit());
        assertEquals(200, info.getUploadLimit());
        // Rates follow the same rule, so the download rate keeps its initial 0.
        info.setRates(10, -1);
        assertEquals(0, info.getDownloadRate());
        info.setRates(10, 20);
        assertEquals(20, info.getUploadRate());
    }

    @Test
    public void countsPeersByTheirFlags() {
        DownloadInfo info = new DownloadInfo(3);
        // Each Peer takes an address and two flag fields, and the three counts below are derived
        // from those flags.
        info.setPeers(new Peer[] { new Peer("1.2.3.4", 1 | 2, 0x400), new Peer("5.6.7.8", 2 | 8, 0) });
        assertEquals(2, info.getSeedPeers());
        assertEquals(1, info.getSeedEncryptedPeers());
        assertEquals(1, info.getUploadingPeers());
        // An empty array brings the counts back to zero.
        info.setPeers(new Peer[0]);
        assertEquals(0, info.getSeedPeers());
    }
}
