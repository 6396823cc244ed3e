/*
 * Parcelable value for one feed entry, holding a title, a link, a description and a hash byte
 * array, with getters for the link and title. writeToParcel writes title, url, hash and
 * description, and the Parcel constructor reads them back in that same order.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class RssItem implements Parcelable {

        public static final Creator CREATOR = new RssItemCreator();
        final String title;
        final String url;
        final String description;
        byte[] hash = new byte[20];

    public RssItem(String title, String url, String description, byte[] hash) {
            this.title = title;
            this.url = url;

            this.hash = hash;
            this.description = description;
        }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeByteArray(hash);
        dest.writeString(description);
    }

    public RssItem(Parcel parcel) {
            title = parcel.readString();
            url = parcel.readString();
        // Reads into the preset 20-byte array in place, so the hash that was written must have
        // that length.
        parcel.readByteArray(hash);
        description = parcel.readString();
    }

    public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }
    }
