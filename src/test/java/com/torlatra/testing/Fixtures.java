/*
 * Builds test torrents by hand and serves them over HTTP. bencode and write turn strings, byte
 * arrays, numbers, lists and maps into bencoded bytes. info hashes the joined file data into a
 * pieces string and lays out a single-file or folder info dictionary, and torrent wraps that with
 * a comment, a creation date and trackers. packFiles supplies the common two-file content, and
 * Server answers loopback requests from its bodies map while logging each one.
 */
package com.torlatra.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Test data the tests make themselves: bencoded .torrent files, and a loopback HTTP server. */
public final class Fixtures {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Fixtures() {}

    public static byte[] bencode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The checked IOException is turned into an AssertionError, so callers need no throws
            // clause.
            write(value, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    private static void write(Object value, OutputStream out) throws IOException {
        // Strings become UTF-8 bytes first, so the length prefix counts bytes, not characters.
        if (value instanceof String) value = ((String) value).getBytes("UTF-8");
        if (value instanceof byte[]) {
            // A byte string is its length in decimal, a colon, then the bytes, so "abc" becomes
            // 3:abc.
            out.write((((byte[]) value).length + ":").getBytes("UTF-8"));
            out.write((byte[]) value);
        } else if (value instanceof Number) {
            // Numbers print through their toString, so 16384 becomes i16384e.
            out.write(("i" + value + "e").getBytes("UTF-8"));
        } else if (value instanceof List) {
            out.write('l');
            for (Object o : (List<?>) value) write(o, out);
            out.write('e');
        } else {
            // Any other value is treated as a map, and types that are not maps end in a
            // ClassCastException.
            out.write('d');
            // The TreeMap writes keys in sorted order, which bencoding requires and the info hash
            // depends on. "piece length" sorts before "pieces" because a space sorts below s.
            for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                write(e.getKey(), out);
                write(e.getValue(), out);
            }
            out.write('e');
        }
    }

    public static byte[] sha1(byte[] data) {
        try {
            // SHA-1 is the digest torrents use for both pieces and the info hash.
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A torrent's info dictionary: one file (when files has one entry and folder is null) or a folder. */
    public static Map<String, Object> info(String name, int pieceLength, Map<String, byte[]> files) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // File bytes are joined in map iteration order, which is also the order of the file list
        // below.
        for (byte[] b : files.values()) all.write(b, 0, b.length);
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // One 20-byte hash per piece, with the last piece taking whatever remains. For 40003 bytes
        // at 16384 the pieces are 16384, 16384 and 7235 bytes, giving 60 bytes of hashes.
        for (int at = 0; at < data.length; at += pieceLength) {
            byte[] h = sha1(Arrays.copyOfRange(data, at, Math.min(data.length, at + pieceLength)));
            pieces.write(h, 0, h.length);
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("name", name);
        info.put("piece length", pieceLength);
        info.put("pieces", pieces.toByteArray());
        // The single-file layout needs exactly one entry whose key equals the torrent name.
        // Otherwise the entries become a files list.
        if (files.size() == 1 && files.containsKey(name)) {
            info.put("length", data.length);
        } else {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("length", f.getValue().length);
                // Each path is split on "/" into its parts, so "sub/b.bin" becomes ["sub",
                // "b.bin"].
                entry.put("path", new ArrayList<Object>(Arrays.asList(f.getKey().split("/"))));
                list.add(entry);
            }
            info.put("files", list);
        }
        return info;
    }

    public static byte[] torrent(Map<String, Object> info, String... trackers) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("info", info);
        root.put("comment", "made by a test");
        // The creation date is stored in seconds.
        root.put("creation date", 1700000000L);
        // With no trackers, neither announce key is written.
        if (trackers.length > 0) {
            root.put("announce", trackers[0]);
            List<Object> tiers = new ArrayList<Object>();
            // Each tracker gets its own tier, a one-element list, in the order given.
            for (String t : trackers) tiers.add(new ArrayList<Object>(Arrays.asList(t)));
            root.put("announce-list", tiers);
        }
        return bencode(root);
    }

    /** Files a.txt (3 bytes) and sub/b.bin (40000 bytes) in folder "pack", pieces of 16 KiB. */
    public static Map<String, byte[]> packFiles() {
        // Insertion order keeps a.txt first, both in the joined data and in the file list.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("a.txt", "abc".getBytes());
        byte[] b = new byte[40000];
        // The bytes follow i * 7, so the pieces of b.bin differ from each other and hash
        // differently.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
        files.put("sub/b.bin", b);
        return files;
    }

    /**
     * Creates any missing parent folders before writing, and turns an IOException into an
     * AssertionError.
     */
    public static File write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves fixed bodies on 127.0.0.1 at an ephemeral port. */
    public static final class Server implements AutoCloseable {
        private final HttpServer server;
        /**
         * Maps each request path to the body served for it.
         */
        public final Map<String, byte[]> bodies = new LinkedHashMap<String, byte[]>();
        /**
         * Each entry records the method, URI and request body, separated by spaces.
         */
        public final List<String> requests = new ArrayList<String>();

        public Server() throws IOException {
            // Port 0 lets the system pick a free port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The handler runs on the server's threads, which is why appends to requests take a
            // lock.
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                java.io.ByteArrayOutputStream in = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads the whole request body so it can be logged.
                for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
                synchronized (requests) {
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + in);
                }
                byte[] body = bodies.get(path);
                // A path missing from bodies gets 404, and length -1 sends no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            // Builds the URL from the port actually bound.
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
