/*
 * Parcelable creator for Peer: createFromParcel builds a Peer through its Parcel constructor, and
 * newArray returns a typed Peer array of the requested size.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Peer Creator
 *
 */
final class PeerCreator implements Parcelable.Creator
{

    public Object createFromParcel(Parcel source)
    {
        return createPeer(source);
    }

    public Object[] newArray(int size)
    {
        return newPeerArray(size);
    }

    public Peer createPeer(Parcel source)
    {
        return new Peer(source);
    }

    public Peer[] newPeerArray(int size)
    {
        return new Peer[size];
    }

}
