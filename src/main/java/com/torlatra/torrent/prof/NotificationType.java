package com.torlatra.torrent.prof;

/**
 * The rows of the notification stack above the download lists: why the engine is paused, or a
 * message from the team.
 */
public enum NotificationType {
    NoExternalPower, PausedByUser, NoInternetConnection, NoWifiConnection, TeamMessage, PausedByBattery
}
