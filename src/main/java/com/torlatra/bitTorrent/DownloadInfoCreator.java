/*
 * createFromParcel passes the parcel to DownloadInfo's parcel constructor; newArray returns a
 * typed array of the asked size with null slots.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds DownloadInfo instances from a parcel for DownloadInfo.CREATOR.
 */
final class DownloadInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new DownloadInfo(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new DownloadInfo[size];
    }
}
