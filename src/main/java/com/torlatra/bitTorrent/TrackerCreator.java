/*
 * Parcelable creator that rebuilds Tracker objects from a Parcel through Tracker's Parcel
 * constructor and allocates Tracker arrays of the requested size.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class TrackerCreator implements Parcelable.Creator
{

	@Override
	public Object createFromParcel(Parcel source)
	{
		return createTracker(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return createTrackerArray(size);
	}

	public Tracker createTracker(Parcel source)
	{
		return new Tracker(source);
	}

	public Tracker[] createTrackerArray(int size)
	{
		return new Tracker[size];
	}
}
