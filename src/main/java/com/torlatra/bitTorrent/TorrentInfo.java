/*
 * Reads a .torrent file from path through BaseTorrent and copies its summary into public fields.
 * The stream is closed before the result is examined, and a parse error stops the copy early. I/O
 * failures are turned into the error text instead of being thrown.
 */
package com.torlatra.bitTorrent;

import com.torlatra.bitTorrent.MetaInfo.BaseTorrent;
import com.torlatra.bitTorrent.MetaInfo.InfoDictionary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The summary of a .torrent file that LibTorrent.GetTorrentInfo hands out; load() reads the file.
 * error is "" on success, else why the file could not be read.
 */
public class TorrentInfo
{
    public String name;
    public String comment;
    public String error = "";
    /** Seconds since the epoch, 0 when the file has none. */
    public long creationDate;
    public long totalSize;
    public long[] fileSizes;
    public String[] filePaths;
    public int fileCount;
    public byte[] infoHash;

    private final String path;

    public TorrentInfo(String path)
    {
        this.path = path;
    }

    public void load()
    {
        try
        {
            InputStream in = new FileInputStream(path);
            BaseTorrent torrent;
            try
            {
                torrent = new BaseTorrent(null, in);
            } finally
            {
                // The finally closes the stream even when BaseTorrent's constructor throws.
                in.close();
            }
            error = torrent.getError();
            // On a parse error, name, sizes, paths and hash keep their defaults.
            if (error.length() > 0)
                return;
            InfoDictionary info = torrent.getInfo();
            name = info.getTorrentName();
            comment = torrent.getComment();
            // Converts milliseconds to whole seconds by integer division: 5999 ms becomes 5.
            creationDate = torrent.getCreationDate() == null ? 0 : torrent.getCreationDate().getTime() / 1000;
            totalSize = info.getTotalLength();
            // getFileCount is 0 unless the dictionary is active, in which case both arrays come
            // out empty.
            fileCount = info.getFileCount();
            fileSizes = new long[fileCount];
            filePaths = new String[fileCount];
            for (int i = 0; i < fileCount; i++)
            {
                fileSizes[i] = info.getFile(i).getLength();
                filePaths[i] = info.getFile(i).getPath();
            }
            infoHash = torrent.getInfoHash();
        } catch (IOException e)
        {
            // Some IOExceptions carry no message, so toString supplies at least the exception
            // class.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }
}
