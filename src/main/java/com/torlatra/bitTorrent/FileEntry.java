package com.torlatra.bitTorrent;

/**
 * A file index with its path, sorted by name to order the file queue and priorities.
 */
public class FileEntry
{
    final int index;
    final String name;

    public FileEntry(int index, String name)
    {
        this.index = index;
        this.name = name;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }
}
