package com.torlatra.torrent.prof;

class PauseReasonSwitchMap
{
	/**
	 * Indexed by PauseReason ordinal; reasons not set below keep the value 0.
	 */
	static final int[] switchMap = new int[PauseReason.values().length];

	static {
		// Each entry is guarded on its own, so one missing constant leaves only its own slot at 0.
		try {
			switchMap[PauseReason.NoExternalPower.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PauseReason.PausedByUser.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PauseReason.NoInternetConnection.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PauseReason.NoWifiConnection.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PauseReason.TeamMessage.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
	}
}
