/*
 * Parcelable creator that rebuilds RssItem objects through their Parcel constructor and allocates
 * RssItem arrays of the requested size.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

final class RssItemCreator implements Parcelable.Creator
{

	@Override
	public Object createFromParcel(Parcel source)
	{
		return createItem(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return createItemArray(size);
	}

	public RssItem createItem(Parcel source)
	{
		return new RssItem(source);
	}

	public RssItem[] createItemArray(int size)
	{
		return new RssItem[size];
	}
	
}
