package com.torlatra.bitTorrent;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a download. A file is selected with priority 0 unless set otherwise.
 */
public class DownloadInfo$FileInfoPack implements Parcelable {
    public static final Creator CREATOR = new FileInfoPackCreator();
    private final long size;
    private final String path;
    private boolean selected = true;
    private int priority = 0;

    private Uri uri;

    public DownloadInfo$FileInfoPack(String path, long size, boolean selected) {
        this.path = path;
        this.size = size;
        this.selected = selected;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public DownloadInfo$FileInfoPack(Parcel parcel) {
        path = parcel.readString();
        size = parcel.readLong();
        selected = parcel.readInt() != 0;
        uri = parcel.readParcelable(Uri.class.getClassLoader());
        priority = parcel.readInt();
    }

    /**
     * -1 marks a file whose size is unknown.
     */
    public boolean hasUnknownSize() {
        return size == -1;

    }
    public void setSelected(boolean selected) {
        this.selected = selected;

    }

    /**
     * Copies path, size, selection and priority, but not uri.
     */
    public DownloadInfo$FileInfoPack(DownloadInfo$FileInfoPack fileInfoPack) {
        this(fileInfoPack.path, fileInfoPack.size, fileInfoPack.selected);
        this.setPriority(fileInfoPack.getPriority());
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeInt(selected ? 1 : 0);
        dest.writeParcelable(uri, 0);
        dest.writeInt(priority);

    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
