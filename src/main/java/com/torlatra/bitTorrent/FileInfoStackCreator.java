/*
 * Android Parcelable creator for FileInfoStack: createFromParcel and newArray delegate to typed
 * helpers that call the Parcel constructor or allocate a FileInfoStack array of the requested
 * length.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class FileInfoStackCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return readStack(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newStackArray(size);
    }

    public DownloadInfo.FileInfoStack readStack(Parcel in) {
        return new DownloadInfo.FileInfoStack(in);
    }

    public DownloadInfo.FileInfoStack[] newStackArray(int size) {
        return new DownloadInfo.FileInfoStack[size];
    }
}
