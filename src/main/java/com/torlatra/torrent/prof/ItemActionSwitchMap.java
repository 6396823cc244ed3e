/*
 * Maps each NotificationType ordinal to a case number from 1 to 6, in the order the types are
 * listed below. Any ordinal left unset stays 0.
 */
package com.torlatra.torrent.prof;

class ItemActionSwitchMap {
    /**
     * The array is sized by the enum's value count, so every ordinal is a valid index.
     */
    static final int switchMap[] = new int[NotificationType.values().length];

    static {
        // Each entry has its own guard, so a constant missing at run time leaves only its slot at
        // 0 and the rest of the initializer still runs.
        try {
            switchMap[NotificationType.NoExternalPower.ordinal()] = 1;
        } catch (NoSuchFieldError _ex) {
        }
        try {
            switchMap[NotificationType.PausedByUser.ordinal()] = 2;
        } catch (NoSuchFieldError _ex) {
        }
        try {
            switchMap[NotificationType.NoInternetConnection.ordinal()] = 3;
        } catch (NoSuchFieldError _ex) {
        }
        try {
            switchMap[NotificationType.NoWifiConnection.ordinal()] = 4;
        } catch (NoSuchFieldError _ex) {
        }
        try {
            switchMap[NotificationType.TeamMessage.ordinal()] = 5;
        } catch (NoSuchFieldError _ex) {
        }
        try {
            switchMap[NotificationType.PausedByBattery.ordinal()] = 6;
        } catch (NoSuchFieldError _ex) {
        }
    }
}
