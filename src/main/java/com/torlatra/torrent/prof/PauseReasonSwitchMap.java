/*
 * Maps NotificationType constants to case numbers 1 to 5, indexed by ordinal, so a reordered enum
 * keeps its mapping. Each entry is guarded against NoSuchFieldError, so a constant missing at run
 * time only leaves its slot at 0.
 */
package com.torlatra.torrent.prof;

class PauseReasonSwitchMap
{
	/**
	 * Indexed by NotificationType ordinal; reasons not set below keep the value 0.
	 */
	static final int[] switchMap = new int[NotificationType.values().length];

	static {
		try {
			switchMap[NotificationType.NoExternalPower.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[NotificationType.PausedByUser.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[NotificationType.NoInternetConnection.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[NotificationType.NoWifiConnection.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[NotificationType.TeamMessage.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
	}
}
