// Stand-in for the native torrent engine (a JNI library that can't be had here). It keeps, per info hash, what the
// app sets and reads back (added, paused, priorities, sequential mode, queue position, connections, trackers) and the
// session settings. It downloads nothing from peers: a download's progress is the data already on disk under its save
// folder. The file jobs are done for real with the app's own parser: torrent info and names, magnet links, writing a
// new .torrent (bencode, SHA-1 piece hashes), and fetching and parsing RSS feeds. A magnet's metadata arrives when the
// link names an http(s) exact source ("xs") whose .torrent has the link's info hash.
package com.torlatra.bitTorrent;

import android.net.Uri;
import android.util.Xml;

import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.BEncoding.BEncodedValue;
import com.torlatra.bitTorrent.BEncoding.BencodeParser;
import com.torlatra.bitTorrent.MetaInfo.BaseTorrent;
import com.torlatra.bitTorrent.MetaInfo.InfoDictionary;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LibTorrent {
    public static final LibTorrent instance = new LibTorrent();
    public static final LibTorrent session = instance;
    public static int storageMode = 0;

    /** One download known to the engine. */
    static class Download {
        String saveDir;
        String magnetUri;
        BaseTorrent meta;
        byte[] metaBytes;
        boolean paused;
        boolean sequential;
        int queuePosition;
        int maxConnections = -1;
        byte[] priorities;
        final List<String> trackers = new ArrayList<String>();
    }

    private final Map<String, Download> downloads = new HashMap<String, Download>();
    private final Map<Integer, String> feeds = new HashMap<Integer, String>();

    // Session settings, as last set.
    public int port, uploadLimit, downloadLimit, maxDownloads;
    public String userAgent;
    public int proxyType, proxyPort;
    public String proxyHost, proxyUser, proxyPass;
    public boolean lsd, upnp, natpmp, sessionPaused;
    public int inEncPolicy, outEncPolicy, allowedEncLevel;
    public boolean preferRc4;

    private synchronized Download get(String hash) {
        Download d = downloads.get(hash);
        return d != null ? d : new Download();
    }

    // ---- adding and removing

    public void AddTorrent(String saveDir, String torrentPath, int storageMode, boolean scanned) {
        try {
            byte[] bytes = readFile(new File(torrentPath));
            BaseTorrent meta = new BaseTorrent(null, new ByteArrayInputStream(bytes));
            Download d = new Download();
            d.saveDir = saveDir;
            d.meta = meta;
            d.metaBytes = bytes;
            synchronized (this) {
                Download old = downloads.get(meta.getInfoHashHex());
                if (old != null) {
                    d.paused = old.paused;
                    d.queuePosition = old.queuePosition;
                    d.trackers.addAll(old.trackers);
                } else {
                    d.queuePosition = downloads.size();
                }
                downloads.put(meta.getInfoHashHex(), d);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void AddTorrentMagnet(String saveDir, String magnetUri, int storageMode, final String handle) {
        final Download d = new Download();
        d.saveDir = saveDir;
        d.magnetUri = magnetUri;
        synchronized (this) {
            Download old = downloads.get(handle);
            d.queuePosition = old != null ? old.queuePosition : downloads.size();
            downloads.put(handle, d);
        }
        final String source = Uri.parse(magnetUri.replace("magnet:", "magnet:/")).getQueryParameter("xs");
        if (source != null && source.startsWith("http")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] bytes = fetch(source);
                        BaseTorrent meta = new BaseTorrent(null, new ByteArrayInputStream(bytes));
                        if (handle.equals(meta.getInfoHashHex())) {
                            synchronized (LibTorrent.this) {
                                d.metaBytes = bytes;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public synchronized void RemoveTorrent(String hash, boolean deleteFiles, boolean deleteMeta) {
        Download d = downloads.remove(hash);
        if (d == null) return;
        for (Download other : downloads.values())
            if (other.queuePosition > d.queuePosition) other.queuePosition--;
        if (d.meta == null || !deleteFiles) return;
        InfoDictionary info = d.meta.getInfo();
        for (int i = 0; i < info.getFileCount(); i++)
            fileOf(d, i).delete();
        if (info.getTorrentName() != null)
            deleteTree(new File(d.saveDir, info.getTorrentName()));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) deleteTree(c);
        f.delete();
    }

    // ---- one download's status, read from the data on disk

    private static File fileOf(Download d, int index) {
        InfoDictionary info = d.meta.getInfo();
        String dir = info.getTorrentName() != null ? info.getTorrentName() + "/" : "";
        return new File(d.saveDir, dir + info.getFile(index).getPath());
    }

    private boolean selected(Download d, int index) {
        return d.priorities == null || index >= d.priorities.length || d.priorities[index] != 0;
    }

    public synchronized long[] GetFilesDownloadInfo(String hash) {
        Download d = get(hash);
        if (d.meta == null) return new long[0];
        InfoDictionary info = d.meta.getInfo();
        long[] done = new long[info.getFileCount()];
        for (int i = 0; i < done.length; i++)
            done[i] = Math.min(fileOf(d, i).length(), info.getFile(i).getLength());
        return done;
    }

    public synchronized long GetTorrentProgressSize(String hash) {
        Download d = get(hash);
        long[] done = GetFilesDownloadInfo(hash);
        long sum = 0;
        for (int i = 0; i < done.length; i++)
            if (selected(d, i)) sum += done[i];
        return sum;
    }

    /** 5 seeding (all selected data present), 3 downloading, -1 unknown. */
    public synchronized int GetTorrentState(String hash) {
        // This stub gives only 5, 3 or -1, so a caller never sees the engine's other states, such
        // as checking files or finished.
        Download d = downloads.get(hash);
        if (d == null || d.meta == null) return -1;
        long wanted = 0;
        InfoDictionary info = d.meta.getInfo();
        for (int i = 0; i < info.getFileCount(); i++)
            if (selected(d, i)) wanted += info.getFile(i).getLength();
        return wanted > 0 && GetTorrentProgressSize(hash) == wanted ? 5 : 3;
    }

    /** A piece is had when every byte of it is on disk. */
    public synchronized boolean[] GetBytePieces(String hash) {
        Download d = get(hash);
        if (d.meta == null) return new boolean[0];
        InfoDictionary info = d.meta.getInfo();
        long[] done = GetFilesDownloadInfo(hash);
        long pieceLength = pieceLength(d);
        int count = info.getPieceCount();
        boolean[] pieces = new boolean[count];
        for (int p = 0; p < count; p++) {
            long start = p * pieceLength, end = Math.min(start + pieceLength, info.getTotalLength());
            boolean have = true;
            long offset = 0;
            for (int i = 0; i < done.length && have; i++) {
                long size = info.getFile(i).getLength();
                long from = Math.max(start, offset), to = Math.min(end, offset + size);
                if (from < to && to - offset > done[i]) have = false;
                offset += size;
            }
            pieces[p] = have;
        }
        return pieces;
    }

    private static long pieceLength(Download d) {
        try {
            BEncodedValue root = new BencodeParser(new ByteArrayInputStream(d.metaBytes), false, 0).parse();
            return ((BEncodedValue) ((BEncodedValue) root.getMap().get("info")).getMap().get("piece length")).getLong();
        } catch (IOException e) {
            return 1;
        }
    }

    /**
     * This and the seed, connected-peer, speed and uploaded figures below are fixed at 0, and the
     * peer list is always empty. The engine behind the real class reports these from its live
     * session.
     */
    public int GetPeersCount(String hash) { return 0; }

    public int GetSeedsCount(String hash) { return 0; }

    public int GetConnectedPeersCount(String hash) { return 0; }

    public int GetConnectedSeedsCount(String hash) { return 0; }

    public Object[] GetPeers(String hash) { return new Object[0]; }

    public int GetUpSpeed(String hash) { return 0; }

    public int GetDownSpeed(String hash) { return 0; }

    public long GetTorrentBytesUploaded(String hash) { return 0; }

    /** The torrent's own trackers, then those added. */
    public synchronized Object[] GetTrackers(String hash) {
        Download d = get(hash);
        List<Tracker> list = new ArrayList<Tracker>();
        List<String> urls = new ArrayList<String>();
        if (d.meta != null) urls.addAll(d.meta.getAnnounceUrls());
        for (String url : d.trackers)
            if (!urls.contains(url)) urls.add(url);
        for (String url : urls) list.add(new Tracker(url, 2));
        return list.toArray();
    }

    public synchronized int GetQueuePosition(String hash) { return get(hash).queuePosition; }

    public synchronized boolean IsSequentialDownload(String hash) { return get(hash).sequential; }

    // ---- one download's settings

    public void UpdateTorrentStatus(String hash) {}

    public void SaveResumeData(String hash) {}

    public void FlushCache(String hash) {}

    public synchronized void SetTorrentFilesPriority(byte[] priorities, String hash) {
        if (downloads.containsKey(hash)) downloads.get(hash).priorities = priorities;
    }

    public synchronized void SetTorrentMaxConnections(String hash, int max) {
        if (downloads.containsKey(hash)) downloads.get(hash).maxConnections = max;
    }

    /** Moves the download in the queue; the ones between shift by one. */
    public synchronized void SetQueuePosition(String hash, int position) {
        Download d = downloads.get(hash);
        if (d == null) return;
        position = Math.max(0, Math.min(position, downloads.size() - 1));
        for (Download other : downloads.values()) {
            if (other == d) continue;
            if (position < d.queuePosition && other.queuePosition >= position && other.queuePosition < d.queuePosition)
                other.queuePosition++;
            else if (position > d.queuePosition && other.queuePosition <= position && other.queuePosition > d.queuePosition)
                other.queuePosition--;
        }
        d.queuePosition = position;
    }

    public synchronized void SetSequentialDownload(String hash, boolean sequential) {
        if (downloads.containsKey(hash)) downloads.get(hash).sequential = sequential;
    }

    public synchronized void PauseTorrent(String hash) {
        if (downloads.containsKey(hash)) downloads.get(hash).paused = true;
    }

    public synchronized void ResumeTorrent(String hash) {
        if (downloads.containsKey(hash)) downloads.get(hash).paused = false;
    }

    public synchronized void AddTrackers(String hash, boolean isMagnet, String[] urls) {
        if (!downloads.containsKey(hash)) return;
        for (String url : urls)
            if (!downloads.get(hash).trackers.contains(url)) downloads.get(hash).trackers.add(url);
    }

    // ---- magnet links

    /** 2 while the metadata is awaited, 3 once it is here. */
    public synchronized int GetTorrentMagnetState(String handle) {
        Download d = downloads.get(handle);
        if (d == null) return -1;
        return d.metaBytes == null ? 2 : 3;
    }

    /** Where the .torrent goes once the metadata is here, else null. */
    public synchronized String GetTorrentNameFromHandle(String handle) {
        Download d = downloads.get(handle);
        if (d == null || d.metaBytes == null) return null;
        return new File(TorrentUtils.getExternalStorageDir(), handle + ".torrent").getAbsolutePath();
    }

    public synchronized void SaveTorrentFile(String handle) {
        String path = GetTorrentNameFromHandle(handle);
        if (path == null) return;
        Download d = downloads.get(handle);
        try {
            OutputStream out = new FileOutputStream(path);
            out.write(d.metaBytes);
            out.close();
            d.meta = new BaseTorrent(null, new ByteArrayInputStream(d.metaBytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void RemapTorrentFiles(String handle, String savePath) {
        if (downloads.containsKey(handle)) downloads.get(handle).saveDir = savePath;
    }

    // ---- the session

    public void SetSession(int port, int upLimit, int downLimit, String userAgent) {
        this.port = port;
        this.uploadLimit = upLimit;
        this.downloadLimit = downLimit;
        this.userAgent = userAgent;
    }

    public void SetProxy(int type, String host, int port, String user, String pass) {
        proxyType = type;
        proxyHost = host;
        proxyPort = port;
        proxyUser = user;
        proxyPass = pass;
    }

    public void SetSessionOptions(boolean lsd, boolean upnp, boolean natpmp) {
        this.lsd = lsd;
        this.upnp = upnp;
        this.natpmp = natpmp;
    }

    public void SetUPNP(boolean value) { upnp = value; }

    public void SetNATPMP(boolean value) { natpmp = value; }

    public void SetLSD(boolean value) { lsd = value; }

    public void SetMaxDownloads(int value) { maxDownloads = value; }

    public void SetPESettings(int in, int out, int level, boolean preferRc4) {
        inEncPolicy = in;
        outEncPolicy = out;
        allowedEncLevel = level;
        this.preferRc4 = preferRc4;
    }

    public void SetDownloadLimit(int limit) { downloadLimit = limit; }

    public void SetUploadLimit(int limit) { uploadLimit = limit; }

    public void SaveSession() {}

    public void PauseSession() { sessionPaused = true; }

    public void ResumeSession() { sessionPaused = false; }

    public void RefreshAlerts() {}

    /** Percent of the wanted data of all downloads that is on disk. */
    public synchronized int GetAllTorrentsProgress() {
        long done = 0, wanted = 0;
        for (Map.Entry<String, Download> e : downloads.entrySet()) {
            Download d = e.getValue();
            if (d.meta == null) continue;
            InfoDictionary info = d.meta.getInfo();
            for (int i = 0; i < info.getFileCount(); i++)
                if (selected(d, i)) wanted += info.getFile(i).getLength();
            done += GetTorrentProgressSize(e.getKey());
        }
        return wanted == 0 ? 0 : (int) (done * 100 / wanted);
    }

    // ---- file jobs

    public TorrentInfo GetTorrentInfo(String path) {
        return new TorrentInfo(path);
    }

    public String GetTorrentName(String torrentPath) {
        try {
            return parse(torrentPath).toString();
        } catch (IOException e) {
            return null;
        }
    }

    /** The magnet link that shares the given .torrent. */
    public String GetTorrentMagnet(String torrentPath) {
        try {
            BaseTorrent meta = parse(torrentPath);
            StringBuilder link = new StringBuilder("magnet:?xt=urn:btih:").append(meta.getInfoHashHex())
                    .append("&dn=").append(URLEncoder.encode(meta.toString(), "UTF-8"));
            for (String tracker : meta.getAnnounceUrls())
                link.append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"));
            return link.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the path lies on a FAT volume, whose files are limited to 4 GB. */
    public boolean IsFAT(String path) {
        String type = null;
        int longest = -1;
        try {
            String canonical = new File(path).getCanonicalPath();
            BufferedReader mounts = new BufferedReader(new FileReader("/proc/mounts"));
            for (String line; (line = mounts.readLine()) != null; ) {
                String[] f = line.split(" ");
                if (f.length > 2 && (canonical.equals(f[1]) || canonical.startsWith(f[1].endsWith("/") ? f[1] : f[1] + "/"))
                        && f[1].length() > longest) {
                    longest = f[1].length();
                    type = f[2];
                }
            }
            mounts.close();
        } catch (IOException e) {
            return false;
        }
        return "vfat".equals(type) || "msdos".equals(type) || "fat".equals(type);
    }

    /**
     * Writes parentDir/name.torrent for the source file or folder: its files (a folder's in path order), SHA-1
     * hashes of pieces of pieceSize bytes (0 picks a size), the trackers (one tier each), web seeds and comment.
     */
    public void CreateTorrent(String source, String parentDir, String name, String[] webSeeds, String[] trackers,
            String comment, int pieceSize) {
        try {
            File root = new File(source);
            List<File> files = new ArrayList<File>();
            listFiles(root, files);
            long total = 0;
            for (File f : files) total += f.length();
            long piece = pieceSize;
            if (piece <= 0) {
                piece = 16384;
                while (total / piece > 1500 && piece < 4194304) piece *= 2;
            }
            Map<String, Object> info = new TreeMap<String, Object>();
            info.put("name", name);
            info.put("piece length", piece);
            info.put("pieces", hashPieces(files, piece));
            if (root.isDirectory()) {
                List<Object> list = new ArrayList<Object>();
                String base = root.getCanonicalPath() + "/";
                for (File f : files) {
                    Map<String, Object> entry = new TreeMap<String, Object>();
                    entry.put("length", f.length());
                    List<Object> path = new ArrayList<Object>();
                    for (String part : f.getCanonicalPath().substring(base.length()).split("/")) path.add(part);
                    entry.put("path", path);
                    list.add(entry);
                }
                info.put("files", list);
            } else {
                info.put("length", root.length());
            }
            Map<String, Object> torrent = new TreeMap<String, Object>();
            torrent.put("info", info);
            torrent.put("creation date", System.currentTimeMillis() / 1000);
            List<Object> tiers = new ArrayList<Object>();
            for (String t : trackers == null ? new String[0] : trackers) {
                if (t.length() == 0) continue;
                if (tiers.isEmpty()) torrent.put("announce", t);
                List<Object> tier = new ArrayList<Object>();
                tier.add(t);
                tiers.add(tier);
            }
            if (!tiers.isEmpty()) torrent.put("announce-list", tiers);
            List<Object> seeds = new ArrayList<Object>();
            for (String s : webSeeds == null ? new String[0] : webSeeds)
                if (s.length() > 0) seeds.add(s);
            if (!seeds.isEmpty()) torrent.put("url-list", seeds);
            if (comment != null && comment.length() > 0) torrent.put("comment", comment);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bencode(torrent, out);
            OutputStream file = new FileOutputStream(new File(parentDir, name + ".torrent"));
            file.write(out.toByteArray());
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void listFiles(File f, List<File> out) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null) return;
            java.util.Arrays.sort(children);
            for (File c : children) listFiles(c, out);
        } else {
            out.add(f);
        }
    }

    private static byte[] hashPieces(List<File> files, long pieceLength) throws Exception {
        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] buffer = new byte[8192];
        long inPiece = 0;
        for (File f : files) {
            InputStream in = new FileInputStream(f);
            for (int n; (n = in.read(buffer, 0, (int) Math.min(buffer.length, pieceLength - inPiece))) > 0; ) {
                sha1.update(buffer, 0, n);
                inPiece += n;
                if (inPiece == pieceLength) {
                    hashes.write(sha1.digest());
                    inPiece = 0;
                }
            }
            in.close();
        }
        if (inPiece > 0) hashes.write(sha1.digest());
        return hashes.toByteArray();
    }

    private static void bencode(Object value, OutputStream out) throws IOException {
        if (value instanceof String) {
            byte[] b = ((String) value).getBytes("UTF-8");
            out.write((b.length + ":").getBytes("UTF-8"));
            out.write(b);
        } else if (value instanceof byte[]) {
            out.write((((byte[]) value).length + ":").getBytes("UTF-8"));
            out.write((byte[]) value);
        } else if (value instanceof Number) {
            out.write(("i" + value + "e").getBytes("UTF-8"));
        } else if (value instanceof List) {
            out.write('l');
            for (Object o : (List<?>) value) bencode(o, out);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                bencode(e.getKey(), out);
                bencode(e.getValue(), out);
            }
            out.write('e');
        }
    }

    // ---- RSS

    public synchronized void AddRss(String url, int id) {
        feeds.put(id, url);
    }

    public synchronized void DeleteRss(int id) {
        feeds.remove(id);
    }

    /**
     * Fetches the feed and fills the manager with the channel title and the items (title, link or enclosure URL,
     * description, info hash when the item or its magnet link gives one), or with the error.
     */
    public void UpdateRss(int id, RssManager manager) {
        String url;
        synchronized (this) {
            url = feeds.get(id);
        }
        if (url == null) return;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(fetch(url)), null);
            String channel = null;
            List<RssItem> items = new ArrayList<RssItem>();
            Map<String, String> item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("item")) {
                        item = new HashMap<String, String>();
                    } else if (tag.equals("enclosure") && item != null) {
                        item.put("enclosure", parser.getAttributeValue(null, "url"));
                    } else if (tag.equals("title") && item == null && channel == null) {
                        channel = parser.nextText().trim();
                    } else if (item != null && (tag.equals("title") || tag.equals("link") || tag.equals("description")
                            || tag.equalsIgnoreCase("infoHash"))) {
                        item.put(tag.toLowerCase(), parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                    String link = item.containsKey("enclosure") ? item.get("enclosure") : item.get("link");
                    items.add(new RssItem(item.get("title"), link, item.get("description"), itemHash(item, link)));
                    item = null;
                }
            }
            manager.setContent(channel != null ? channel : url, items.toArray(new RssItem[items.size()]));
        } catch (Exception e) {
            manager.setError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static byte[] itemHash(Map<String, String> item, String link) {
        String hex = item.get("infohash");
        if (hex == null && link != null && link.startsWith("magnet:")) {
            String xt = Uri.parse(link.replace("magnet:", "magnet:/")).getQueryParameter("xt");
            if (xt != null && xt.matches("urn:btih:[0-9a-fA-F]{40}")) hex = xt.substring(9);
        }
        return hex != null && hex.matches("[0-9a-fA-F]{40}") ? TorrentUtils.fromHex(hex) : new byte[20];
    }

    // ---- helpers

    private static BaseTorrent parse(String torrentPath) throws IOException {
        return new BaseTorrent(null, new ByteArrayInputStream(readFile(new File(torrentPath))));
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        if (conn.getResponseCode() != 200)
            throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
        InputStream in = conn.getInputStream();
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
