package com.torlatra.bitTorrent;

/**
 * State of one RSS feed: its URL, and the name and items (or the error) of its last update, which
 * LibTorrent.UpdateRss fills in.
 */
public class RssManager
{
    private static int lastId = 0;

    private final int id;
    private final String url;
    private String name;
    private String error;
    private RssItem[] items = new RssItem[0];

    public RssManager(String url)
    {
        synchronized (RssManager.class)
        {
            id = ++lastId;
        }
        this.url = url;
    }

    public int getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isError()
    {
        return error != null;
    }

    public String getError()
    {
        return error;
    }

    public String getName()
    {
        return name;
    }

    public RssItem[] getItems()
    {
        return items;
    }

    /** A successful update: clears the error. */
    public void setContent(String name, RssItem[] items)
    {
        this.name = name;
        this.items = items;
        this.error = null;
    }

    public void setError(String error)
    {
        this.error = error;
    }
}
