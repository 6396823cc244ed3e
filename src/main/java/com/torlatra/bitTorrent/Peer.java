package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One peer of a download as the engine reports it.
 */
public class Peer implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new PeerCreator();

    /** 1 connected, 2 seed, 4 downloading, 8 uploading. */
    public int flags;
    /** Bit 0x400 set when the connection is encrypted. */
    public int encryption;
    public String ip;

    public Peer(String ip, int flags, int encryption)
    {
        this.ip = ip;
        this.flags = flags;
        this.encryption = encryption;
    }

    Peer(Parcel source)
    {
        ip = source.readString();
        flags = source.readInt();
        encryption = source.readInt();
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(ip);
        dest.writeInt(this.flags);
        dest.writeInt(encryption);
    }
}
