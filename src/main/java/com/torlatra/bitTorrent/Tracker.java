/*
 * A Parcelable snapshot of one tracker: URLs, credentials, seed and peer counts, tier, status,
 * failure count and announce timing. The Parcel constructor and writeToParcel form a pair that
 * must stay in step. type and lastCheckTime are not written to the parcel, so an instance rebuilt
 * from one has the field defaults 2 and 0.
 */
package com.torlatra.bitTorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class Tracker implements Parcelable{

	/**
	 * Sets only url and type; every other field keeps its declared default.
	 */
	public Tracker(String url, int type) {
		this.url = url;
		this.type = type;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
	 * reordering a field in one requires the same change in the other.
	 */
	Tracker(Parcel source) {
		url = source.readString();
		scrapeUrl = source.readString();
		trackerId = source.readString();
		password = source.readString();
		username = source.readString();
		seedCount = source.readInt();
		peerCount = source.readInt();
		tier = source.readInt();
		status = source.readInt();
		failureCount = source.readInt();
		lastAnnounceTime = source.readLong();
		retryInterval = source.readInt();
		minInterval = source.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(scrapeUrl);
		dest.writeString(trackerId);
		dest.writeString(password);
		dest.writeString(username);
		dest.writeInt(seedCount);
		dest.writeInt(peerCount);
		dest.writeInt(tier);
		dest.writeInt(status);
		dest.writeInt(failureCount);
		dest.writeLong(lastAnnounceTime);
		dest.writeInt(retryInterval);
		dest.writeInt(minInterval);
	}
	
	
	/**
	 * Android finds this public static field by name to rebuild Tracker objects from a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new TrackerCreator();
	
	/**
	 * Not parcelled, so an instance read from a parcel always gets 2 here.
	 */
	protected int type = 2;
	private String trackerId = null;
	private String password = null;
	private String username = null;
	private int failureCount = 0;
	private long lastAnnounceTime = 0;
	private int retryInterval = 0;
	private int minInterval = 0;
	/**
	 * Also not parcelled; it is 0 on the receiving side.
	 */
	long lastCheckTime = 0;
	public String url;
	private String scrapeUrl;
	int seedCount;
	private int peerCount;
	int tier;
	int status;

	
}
