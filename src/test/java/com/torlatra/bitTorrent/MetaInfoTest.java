/*
 * Checks the metainfo parser and magnet-link parsing against torrents that Fixtures builds byte by
 * byte. parse feeds the bytes to BaseTorrent through a stream. Expected values such as the info
 * hash come from the fixture's own bencoding and SHA-1, so the parser and the fixture must bencode
 * the info dictionary identically. The magnet tests cover hex and base32 hashes, percent-decoding,
 * and refusing links that lack a usable hash.
 */
package com.torlatra.bitTorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.BEncoding.BEncodedValue;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.BEncoding.BencodeParser;
import com.torlatra.bitTorrent.MetaInfo.BaseTorrent;
import com.torlatra.bitTorrent.MetaInfo.InfoDictionary;
import com.torlatra.testing.Fixtures;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing .torrent files and magnet links. */
@RunWith(RobolectricTestRunner.class)
public class MetaInfoTest {
    private static BaseTorrent parse(byte[] data) throws Exception {
        // The first argument is null, so the stream supplies all the data.
        return new BaseTorrent(null, new ByteArrayInputStream(data));
    }

    @Test
    public void parsesAMultiFileTorrent() throws Exception {
        Map<String, Object> info = Fixtures.info("pack", 16384, Fixtures.packFiles());
        byte[] data = Fixtures.torrent(info, "http://t1/announce", "udp://t2:80");
        BaseTorrent t = parse(data);

        // The info hash is the SHA-1 of the bencoded info dictionary. Rebuilding it from the same
        // map must match the hex the parser reports.
        assertEquals(TorrentUtils.toHexString(Fixtures.sha1(Fixtures.bencode(info))), t.getInfoHashHex());
        InfoDictionary files = t.getInfo();
        assertEquals("pack", files.getTorrentName());
        assertEquals(2, files.getFileCount());
        assertEquals("a.txt", files.getFile(0).getPath());
        assertEquals("sub/b.bin", files.getFile(1).getPath());
        // The directory part keeps its trailing slash.
        assertEquals("sub/", files.getFile(1).getDirPath());
        assertEquals(40000, files.getFile(1).getLength());
        // 3 + 40000 bytes. At 16384 bytes per piece, pieces start at 0, 16384 and 32768, and the
        // last piece holds 7235 bytes.
        assertEquals(40003, files.getTotalLength());
        assertEquals(3, files.getPieceCount());
        assertEquals(Arrays.asList("http://t1/announce", "udp://t2:80"), t.getAnnounceUrls());
        assertEquals("made by a test", t.getComment());
        // The fixture stores 1700000000 seconds, and the date holds that value times 1000 in
        // milliseconds.
        assertEquals(1700000000000L, t.getCreationDate().getTime());
        // An empty error string means the parse succeeded.
        assertEquals("", t.getError());
        // The same torrent twice is one entry in a set.
        assertEquals(1, new HashSet<BaseTorrent>(Arrays.asList(t, parse(data))).size());
    }

    @Test
    public void skippedPiecesStillCountForTheInfoHash() throws Exception {
        // With 16-byte pieces the pieces string (50020 bytes) is longer than the parser's buffer.
        for (int pieceLength : new int[] { 16, 16384 }) {
            // 40003 bytes at 16 per piece give 2501 pieces of 20-byte hashes, while 16384 per
            // piece gives 3 pieces and 60 bytes. This covers both a long and a short pieces
            // string.
            Map<String, Object> info = Fixtures.info("pack", pieceLength, Fixtures.packFiles());
            // The parser builds the digest while reading, so it must equal the SHA-1 of the info
            // bytes for both piece sizes.
            BencodeParser parser = new BencodeParser(new ByteArrayInputStream(Fixtures.torrent(info)), true, 0, true);
            Map<?, ?> root = parser.parse().getMap();
            // The rest of the root dictionary must still parse alongside the digest.
            assertEquals("made by a test", ((BEncodedValue) root.get("comment")).getString());
            assertArrayEquals(Fixtures.sha1(Fixtures.bencode(info)), parser.getDigest());
        }
    }

    @Test
    public void deselectingEveryFileLeavesNothingSelected() throws Exception {
        InfoDictionary files = parse(Fixtures.torrent(Fixtures.info("pack", 16384, Fixtures.packFiles()))).getInfo();
        // Every file starts selected: 3 + 40000 bytes.
        assertEquals(40003, files.getSelectedLength());
        files.getFile(0).setSelected(false);
        files.getFile(1).setSelected(false);
        // The selected total is read after refreshSelectedLength recomputes it from the two
        // cleared flags.
        files.refreshSelectedLength();
        assertEquals(0, files.getSelectedLength());
    }

    @Test
    public void aSingleFileTorrentIsNamedAfterItsFile() throws Exception {
        // With a single entry named like the torrent, Fixtures writes one "length" and no file
        // list.
        BaseTorrent t = parse(Fixtures.torrent(Fixtures.info("movie.mkv", 16384,
                Collections.singletonMap("movie.mkv", new byte[100]))));
        // A single-file torrent has no folder name, so toString falls back to the file's name.
        assertNull(t.getInfo().getTorrentName());
        assertEquals("movie.mkv", t.toString());
        assertEquals(1, t.getInfo().getFileCount());
    }

    @Test
    public void malformedDataEndsInBEncodingException() throws Exception {
        byte[] whole = Fixtures.torrent(Fixtures.info("pack", 16384, Fixtures.packFiles()));
        // Each input breaks one rule of bencoding or of the torrent layout, and each must raise
        // BEncodingException rather than return.
        for (byte[] bad : new byte[][] {
                Arrays.copyOf(whole, whole.length / 2),      // cut short
                "li1ei2ee".getBytes(),                        // a list, not a dictionary
                "d4:infod4:name".getBytes(),                  // string length runs off the end
                "d3:fooi12x3ee".getBytes(),                   // not a number
                "d7:comment1:xe".getBytes() }) {              // no info dictionary
            try {
                parse(bad);
                fail("parsed " + new String(bad));
            } catch (BEncodingException expected) {
            }
        }
    }

    @Test
    public void magnetLinksGiveTheHashInHexOrBase32() {
        byte[] hash = new byte[20];
        // i * 13 gives the 20 bytes 0, 13, up to 247.
        for (int i = 0; i < 20; i++) hash[i] = (byte) (i * 13);
        String hex = TorrentUtils.toHexString(hash);
        // The link carries the hash in lower case, while getHandle returns it in the case
        // toHexString produces.
        MagnetLink m = new MagnetLink("magnet:?xt=urn:btih:" + hex.toLowerCase()
                + "&dn=My%20Files&tr=http%3A%2F%2Ft1%2Fannounce");
        assertArrayEquals(hash, m.getInfoHash());
        assertEquals(hex, m.getHandle());
        assertEquals("My Files", m.getDisplayName());
        assertTrue(m.toString().endsWith("[http://t1/announce]"));

        // The same 20 bytes in base32.
        MagnetLink b32 = new MagnetLink("magnet:?xt=urn:btih:AAGRUJZUIFHFW2DVQKHZZKNWYPIN32XX");
        assertArrayEquals(hash, b32.getInfoHash());
        // Without a dn parameter the name is "unknown".
        assertEquals("unknown", b32.getDisplayName());
        // A magnet Torrent is keyed by the same hex hash that the engine is given.
        assertTrue(MagnetLink.isMagnet(m.getMagnetUri()));
    }

    @Test
    public void magnetValuesAreDecodedOnce() {
        String xt = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567";
        // %2B decodes to a plus sign, and a bare plus decodes to a space.
        assertEquals("C++ Primer", new MagnetLink(xt + "&dn=C%2B%2B+Primer").getDisplayName());
        // %2525 is decoded only once, to %25; decoding it twice would give a bare %.
        MagnetLink m = new MagnetLink(xt + "&dn=100%25+done&tr=http%3A%2F%2Ft%2Fa%3Fk%3D%2525");
        assertEquals("100% done", m.getDisplayName());
        assertTrue(m.toString().endsWith("[http://t/a?k=%25]"));
    }

    @Test
    public void magnetLinksWithoutAValidHashAreRefused() {
        // Refused in turn: a link with no xt, a 4-character hash, and a scheme other than magnet.
        for (String bad : new String[] { "magnet:?dn=x", "magnet:?xt=urn:btih:1234", "http://x/?xt=urn:btih:"
                + "0123456789012345678901234567890123456789" }) {
            try {
                new MagnetLink(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
