/*
 * Keeps a list of feed URLs as one comma-joined string under a single SharedPreferences key.
 * Adding skips a URL already in the list and commits through the caller's Editor, while removal
 * clears the key and re-adds every other entry.
 */
package com.torlatra.atorrent.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class RssUrls {
    private static final String RSS_URLS = "rss_urls";

    public static String[] getRssUrls(SharedPreferences sharedPreferences)
    {
        if (sharedPreferences.contains(RSS_URLS)) {
            String urls = sharedPreferences.getString(RSS_URLS, null);
            // An empty stored string splits into one empty entry rather than an empty array.
            return urls.split(",");
        }
        return new String[] {};
    }

    public static void addRssUrl(SharedPreferences sharedPreferences, Editor edit, String url) {
        String urls = null;
        if (sharedPreferences.contains(RSS_URLS))
            urls = sharedPreferences.getString(RSS_URLS, null);

        if (urls != null) {
            boolean urlsExists = false;
            String[] urlsArray = urls.split(",");
            boolean emptyList = true;
            for(String s : urlsArray) {
                emptyList = false;
                if (s.equals(url)) {
                    urlsExists = true;
                    break;
                }
            }
            // The comma is left out only when splitting found no entries at all.
            if (!urlsExists) {
                edit.putString(RSS_URLS, (emptyList ? urls : urls + ",") + url);
            }
        } else {
            edit.putString(RSS_URLS, url);
        }
        edit.commit();
    }

    public static void clearRssUrls(Editor edit) {
        edit.remove(RSS_URLS);
        edit.commit();
    }

    public static void removeRssUrl(SharedPreferences sharedPreferences, Editor edit, String url) {
        // The list is read before clearing because clearRssUrls commits at once; each re-add then
        // commits too, so later adds see the list rebuilt so far and the original order is kept.
        String[] urls = getRssUrls(sharedPreferences);
        clearRssUrls(edit);
        for(String s : urls) {
            if (s.equals(url)){
                continue;
            }
            addRssUrl(sharedPreferences, edit, s);            
        }
    }
}
