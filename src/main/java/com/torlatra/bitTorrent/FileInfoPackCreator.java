/*
 * createFromParcel hands the parcel to the FileInfoPack parcel constructor to read back; newArray
 * returns a FileInfoPack array of the given length with null entries.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds FileInfoPack instances from a parcel for FileInfoPack.CREATOR.
 */
final class FileInfoPackCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new DownloadInfo.FileInfoPack(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new DownloadInfo.FileInfoPack[size];
    }
}
