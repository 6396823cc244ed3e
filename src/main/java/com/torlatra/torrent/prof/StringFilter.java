/*
 * Single-method test that decides whether a string is accepted.
 */
package com.torlatra.torrent.prof;

public interface StringFilter {
	public boolean accepts(String value);
}
