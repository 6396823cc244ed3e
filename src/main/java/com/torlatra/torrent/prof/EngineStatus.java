package com.torlatra.torrent.prof;

/**
 * Why the engine is paused, as the service reports it to the main screen (message 11): one bit per
 * reason.
 */
public class EngineStatus {
    private static final int PAUSED_BY_USER = 1, NO_POWER = 2, NO_WIFI = 4, NO_INTERNET = 8, LOW_BATTERY = 16;

    private final int bits;

    public EngineStatus(boolean allPaused, boolean noPower, boolean noWifi, boolean noInternet, boolean lowBattery) {
        bits = (allPaused ? PAUSED_BY_USER : 0) | (noPower ? NO_POWER : 0) | (noWifi ? NO_WIFI : 0)
                | (noInternet ? NO_INTERNET : 0) | (lowBattery ? LOW_BATTERY : 0);
    }

    public EngineStatus(int bits) {
        this.bits = bits;
    }

    public int encode() {
        return bits;
    }

    public boolean isPausedByUser() {
        return (bits & PAUSED_BY_USER) != 0;
    }

    public boolean isNoPower() {
        return (bits & NO_POWER) != 0;
    }

    public boolean isNoWifi() {
        return (bits & NO_WIFI) != 0;
    }

    public boolean isNoInternet() {
        return (bits & NO_INTERNET) != 0;
    }

    public boolean isLowBattery() {
        return (bits & LOW_BATTERY) != 0;
    }
}
