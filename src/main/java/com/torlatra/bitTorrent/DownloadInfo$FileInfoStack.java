package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fixed-size array of file entries, indexed by file number.
 */
public class DownloadInfo$FileInfoStack implements Parcelable {
    public static final Creator CREATOR = new FileInfoStackCreator();
    private final DownloadInfo$FileInfoPack[] packs;

    /**
     * Returns null for a slot never filled. Only a null pointer is caught, so an index out of
     * range still throws.
     */
    public DownloadInfo$FileInfoPack getPack(int index) {
        DownloadInfo$FileInfoPack result = null;
        try {
            result = packs[index];
        } catch (NullPointerException e) {

        }
        return result;
    }

    public int getCount() {
        return packs.length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(packs, flags);
    }

    /**
     * Every element read must be a FileInfoPack or the cast throws.
     */
    public DownloadInfo$FileInfoStack(Parcel src) {

        Parcelable[] p = src.readParcelableArray(DownloadInfo$FileInfoPack.class.getClassLoader());
        packs = new DownloadInfo$FileInfoPack[p.length];
        int index = 0;
        for (Parcelable p1 : p) {
            packs[index++] = (DownloadInfo$FileInfoPack) p1;
        }
    }

    public DownloadInfo$FileInfoStack(com.torlatra.bitTorrent.MetaInfo.TorrentInfo2 info) {
        packs = new DownloadInfo$FileInfoPack[info.getFileCount()];
        for (int i = 0; i < packs.length; i++) {
            com.torlatra.bitTorrent.MetaInfo.FileInfo inf = info.getFile(i);

            packs[i] = new DownloadInfo$FileInfoPack(inf.getPath(), inf.getLength(), inf.getSelected());
        }

    }

    /**
     * Both arrays need at least filesCount entries. Priority follows path sort order, e.g. paths
     * b, a, c get priorities 1, 0, 2.
     */
    public DownloadInfo$FileInfoStack(long[] fileSizes, String[] filePaths, int filesCount) {
        packs = new DownloadInfo$FileInfoPack[filesCount];

        for (int i = 0; i < packs.length; i++) {
            packs[i] = new DownloadInfo$FileInfoPack(filePaths[i], fileSizes[i], true);
        }

        ArrayList<FileEntry> r = new ArrayList<>(filesCount);

        for (int i = 0; i < filesCount; i++) {
            r.add(new FileEntry(i, filePaths[i]));
        }

        Collections.sort(r, new FileNameComparator(this));

        for (int i = 0; i < filesCount; i++) {
            packs[r.get(i).index].setPriority(i);
        }

    }

    /**
     * Slots start null. Fill them with setPack before getSelectedSize or countSelected, which
     * dereference every slot.
     */
    public DownloadInfo$FileInfoStack(int count) {
        packs = new DownloadInfo$FileInfoPack[count];
    }

    public void setPack(int index, DownloadInfo$FileInfoPack fileInfoPack) {
        packs[index] = fileInfoPack;
    }

    public long getSelectedSize() {
        long result = 0;
        for (DownloadInfo$FileInfoPack p : packs) {
            if (p.isSelected())
                result += p.getSize();
        }
        return result;
    }

    public int countSelected() {
        int count = 0;
        for (DownloadInfo$FileInfoPack p : packs) {
            if (p.isSelected()) count ++;
        }

        return count;

    }
}
