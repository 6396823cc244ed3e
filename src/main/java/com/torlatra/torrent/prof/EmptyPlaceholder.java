package com.torlatra.torrent.prof;

/**
 * This class is just a placeholder.
 */
public class EmptyPlaceholder {}
