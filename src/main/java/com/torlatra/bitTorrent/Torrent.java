/*
 * Holds torrent metadata, parsed by the BaseTorrent superclass, together with download
 * bookkeeping: save folder, cached file path, id, byte counts and display name. load tries three
 * sources in order, each returning null to pass to the next: the cached file, a content or network
 * URI copied into external storage through saveToCache, and a direct network read. saveToCache
 * refuses file names that resolve outside the storage directory, writes the stream out and parses
 * the written file. getFileQueueOrder lazily builds a name-sorted list of file indexes that
 * DownloadManager mutates for one-at-a-time downloads.
 */
package com.torlatra.bitTorrent;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torlatra.atorrent.utils.BufferTransformer;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.MetaInfo.BaseTorrent;
import com.torlatra.bitTorrent.MetaInfo.InfoDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class Torrent extends BaseTorrent
{
    /**
     * Defaults to the external storage directory plus "/", and DownloadManager replaces it through
     * setSaveDir.
     */
    private String saveDir;
    private final String uri;
    /**
     * Absolute path of the local torrent file, set after a load from cache or a save to cache. It
     * stays null after a load from the network.
     */
    private String cachedPath;
    /**
     * Taken from DownloadInfo.getInfoId. DownloadManager uses it as the preference key.
     */
    private final int id;
    private long bytesDownloaded;
    private long bytesUploaded;
    private long lastSize;
    private String displayName;
    /**
     * Integer file indexes in download order. It is rebuilt whenever it is null or its size
     * differs from the file count.
     */
    private ArrayList fileQueueOrder;

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getCachedPath()
    {
        return cachedPath;
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o);
    }

    public void setCachedPath(String cachedPath)
    {
        this.cachedPath = cachedPath;
    }

    /**
     * The superclass parses the stream for the given URI. The public one-argument constructor
     * passes a null stream.
     */
    private Torrent(DownloadInfo info, InputStream inStream) throws IOException
    {
        super(info.getUri(), inStream);
        uri = info.getUri();
        id = info.getInfoId();
        saveDir = TorrentUtils.getExternalStorageDir().getAbsolutePath() + "/";
    }

    public Torrent(DownloadInfo info) throws IOException
    {
        this(info, null);
    }

    /**
     * Returns null for a null URI, a null path or a missing file. On success it records the
     * absolute path and marks the info dictionary active, which DownloadManager.saveState checks
     * to choose between saving the selection and the magnet URI.
     */
    private static Torrent loadFromCache(DownloadInfo info) throws IOException
    {
        Torrent torrent = null;
        if (info.getUri() != null)
        {
            Uri parsed = Uri.parse(info.getUri());

            // non-file uris are read from the recorded cached copy
            String scheme = parsed.getScheme();
            Log.i("metainfo", "get from cache, scheme: " + scheme + ", cached: " + info.getCachedPath());
            String absPath;
            if (scheme != null && !scheme.equals("file") && scheme.length() != 0)
            {
                absPath = info.getCachedPath();
            } else
            {
                // A bare path such as /sdcard/a.torrent has no scheme and is opened directly.
                absPath = parsed.getPath();
            }

            try
            {
                if (absPath != null)
                {
                    Log.i("metainfo", "get from cache, abs path: " + absPath);
                    File torrentFile = new File(absPath);
                    InputStream streamFile = new FileInputStream(torrentFile);
                    try
                    {
                        torrent = new Torrent(info, streamFile);
                    } finally
                    {
                        streamFile.close();
                    }
                    torrent.setCachedPath(torrentFile.getAbsolutePath());
                    torrent.getInfo().active = true;
                }
            } catch (FileNotFoundException fnfe)
            {
                fnfe.printStackTrace();
            } catch (NullPointerException npe)
            {
                npe.printStackTrace();
            }

            if (torrent == null)
            {
                Log.w("metainfo", "not in cache: " + absPath);
            }

        }

        return torrent;
    }

    /**
     * Each step runs only if the previous one gave null. The web step either parses a Torrent or
     * throws, so a null never comes back from it.
     */
    public static Torrent load(DownloadInfo info, Context context) throws IOException
    {
        Torrent torrent = loadFromCache(info);
        if (torrent == null)
        {
            torrent = loadFromUri(info, context);
        }
        if (torrent == null)
            torrent = loadFromWeb(info);
        return torrent;
    }

    /**
     * Uses a 5-second connect timeout and writes nothing to the cache, so cachedPath stays null.
     */
    private static Torrent loadFromWeb(DownloadInfo info) throws IOException
    {
        Torrent torrent = null;
        Log.i("service", "from web");
        URL urlObj = new URL(info.getUri());
        if (urlObj != null)
        {
            URLConnection conn = urlObj.openConnection();
            conn.setConnectTimeout(5000);
            InputStream connectionStream = null;
            connectionStream = conn.getInputStream();
            Log.i("service", "from web \ufffd opened");
            try
            {
                torrent = new Torrent(info, connectionStream);
                Log.i("service", "from web \ufffd done");
            } finally
            {
                connectionStream.close();
            }
        }
        return torrent;
    }

    /**
     * @param info
     * @return
     * @throws IOException
     */
    private static Torrent loadFromUri(DownloadInfo info, Context context) throws IOException
    {
        Torrent torrent = null;
        // Fallback cache name is the download id in hex plus ".torrent"; a usable
        // Content-Disposition filename overrides it.
        String fileName = info.getInfoIdHex() + ".torrent";
        if (info.getUri() != null)
        {
            Uri parsed = Uri.parse(info.getUri());

            String scheme = parsed.getScheme();
            InputStream connectionStream = null;

            // A file path or missing scheme is left to the cache step, so null is returned at
            // once.
            if (scheme == null || scheme.equals("file"))
            {
               Log.i("service", "file scheme ignored: " + info.getUri());
               return torrent;
            } else
            {
                if (scheme.equals("content"))
                {
                    // A content URI needs a non-null context to reach the ContentResolver.
                    ContentResolver cr = context.getContentResolver();
                    connectionStream = cr.openInputStream(parsed);
                } else
                {
                    Log.i("service", "try open connection");
                    URL urlObj = new URL(info.getUri());
                    URLConnection conn = urlObj.openConnection();
                    conn.setConnectTimeout(10000);
                    Log.i("service", "connection opened");
                    connectionStream = conn.getInputStream();

                    String disposition = conn.getHeaderField("content-disposition");
                    String fname = null;
                    if (disposition != null)
                    {
                        Log.i("ConnHeaders", "disp: " + disposition);
                        // Only the quoted form is read. Example: 'attachment; filename="My
                        // File.torrent"; size=5' gives the remainder 'My File.torrent"; size=5',
                        // which is cut at the first quote or semicolon to 'My File.torrent'. An
                        // unquoted filename keeps the hex fallback.
                        String filenameHeaderName = "filename=\"";
                        int fnamePos = disposition.indexOf(filenameHeaderName);
                        if (fnamePos != -1)
                        {
                            fname = disposition.substring(fnamePos + filenameHeaderName.length());
                            fnamePos = fname.indexOf('"');
                            int fmodePos = fname.indexOf(';');
                            if (fnamePos != -1 || fmodePos != -1)
                            {
                                int brakePos;
                                if (fnamePos == -1 || fmodePos == -1)
                                {
                                    brakePos = (fnamePos == -1) ? fmodePos : fnamePos;
                                } else
                                {
                                    brakePos = (fnamePos < fmodePos) ? fnamePos : fmodePos;
                                }
                                fname = fname.substring(0, brakePos);
                            }
                            // Keeps only the part after the last '/' or '\', so 'a/b\c.torrent'
                            // becomes 'c.torrent'. An empty result, '.' or '..' leaves the
                            // fallback name in place.
                            fname = fname.substring(Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\')) + 1);
                            Log.i("ConnHeaders", "fname: " + fname);
                            if (fname.length() != 0 && !fname.equals(".") && !fname.equals(".."))
                                fileName = fname;
                        }
                    }
                }
            }

            // Only a stream that opened is cached, and it is closed whether or not saving
            // succeeds.
            if (connectionStream != null)
            {
                try
                {
                    torrent = saveToCache(info, fileName, new StreamDataSource(connectionStream));
                } finally
                {
                    connectionStream.close();
                }
            }
        }
        Log.i("service", "done cache");

        return torrent;
    }

    /**
     * Returns null when external storage is not mounted or when the source gave no bytes.
     * Otherwise it returns the parsed Torrent with cachedPath set to the written file.
     */
    public static Torrent saveToCache(DownloadInfo info, String filename, BufferTransformer originalSource)
            throws IOException
    {
        Torrent torrent = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Log.i("service", "create file");
            File cacheDir = TorrentUtils.getExternalStorageDir();
            File cachedFile = new File(cacheDir, filename);
            String cacheDirPath = cacheDir.getCanonicalPath();
            if (!cacheDirPath.endsWith(File.separator))
                cacheDirPath = cacheDirPath + File.separator;
            // Both paths are canonical, so a name like "../x.torrent" resolves outside the storage
            // directory and throws IOException before anything is written.
            if (!cachedFile.getCanonicalPath().startsWith(cacheDirPath))
                throw new IOException("File name outside of storage directory: " + filename);
            Log.i("metainfo", "caching, abs path: " + cachedFile.getAbsolutePath());
            // If the file already exists it is kept, and the FileOutputStream below truncates it
            // before writing.
            cachedFile.createNewFile();
            Log.i("service", "file created");

            FileOutputStream saver = new FileOutputStream(cachedFile);

            long totalSize = 0;

            try
            {
                // A non-null getOutput means the source already holds the whole content, which is
                // written in one call. Otherwise transform fills a 16384-byte buffer repeatedly
                // until it returns -1.
                byte[] out = originalSource.getOutput();
                if (out == null)
                {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = originalSource.transform(buffer)) != -1)
                    {
                        saver.write(buffer, 0, n);
                        totalSize += n;

                    }
                } else
                {
                    saver.write(originalSource.getOutput());
                    totalSize = originalSource.getOutput().length;
                }
            } finally
            {
                saver.close();
            }

            // An empty result is deleted and null returned, so load moves on to its next source.
            if (totalSize == 0)
            {
                Log.i("metainfo", "unable cache, remove: " + cachedFile.getAbsolutePath());
                cachedFile.delete();
            } else
            {
                FileInputStream streamFile = new FileInputStream(cachedFile);
                try
                {
                    torrent = new Torrent(info, streamFile);
                } finally
                {
                    streamFile.close();
                }
                torrent.setCachedPath(cachedFile.getAbsolutePath());
            }
        }
        return torrent;
    }

    /**
     * @return the saveDir
     */
    public String getSaveDir()
    {
        return saveDir;
    }

    /**
     * @return the torrentUri
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * @return the id
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the lastSize
     */
    public long getLastSize()
    {
        return lastSize;
    }

    public long getBytesDownloaded()
    {
        return bytesDownloaded;
    }

    public long getBytesUploaded()
    {
        return bytesUploaded;
    }

    /**
     * @param saveDir the saveDir to set
     */
    public void setSaveDir(String saveDir)
    {
        this.saveDir = saveDir;
    }

    /**
     * @param bytesDownloaded the bytesDownloaded to set
     */
    public void setBytesDownloaded(long bytesDownloaded)
    {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * @param info
     */
    public void applyFileInfo(DownloadInfo.FileInfoStack info)
    {
        getInfo().applySelection(info);
    }
    
    /**
     * Returns null without metadata or files. Callers receive the stored list itself, so changes
     * made through it persist until the file count changes.
     */
    public ArrayList getFileQueueOrder(){
        InfoDictionary torrentInfo = getInfo();
        if (torrentInfo == null) return null;
        int fc = torrentInfo.getFileCount();
        if (fc <= 0) return null;
        // rebuild the order when it is missing or out of date
        if (fileQueueOrder == null || fileQueueOrder.size() != fc) {
          fileQueueOrder = new ArrayList(fc);
          ArrayList entries = new ArrayList(fc);
          // create list and sort
          for (int i = 0; i < fc; i++) {
            FileEntry entry = new FileEntry(i, torrentInfo.getFile(i).getFullName());
            entries.add(entry);
            Log.i("filesqueue", "getAbsolutePath: " + torrentInfo.getFile(i).getFullName());
          }     
          // String.compareTo is case-sensitive. Files named "b", "A" and "a" at indexes 0, 1 and 2
          // sort as "A", "a", "b", giving the order [1,2,0].
          Collections.sort(entries, new TorrentFileNameComparator(this));
          for (int i = 0; i < fc; i++) {
            FileEntry entry = (FileEntry)entries.get(i);
            fileQueueOrder.add(entry.getIndex());
          }
        }   
     
        return fileQueueOrder;
    }
    
    /**
     * A list of the matching size is kept as given. A list of any other size is replaced on the
     * next getFileQueueOrder call.
     */
    public void setFileQueueOrder(ArrayList fqOrder){
        fileQueueOrder = fqOrder;
    }


}
