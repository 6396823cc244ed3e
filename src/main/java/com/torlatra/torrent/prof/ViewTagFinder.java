/*
 * Finds a currently shown view carrying a given tag, or returns null.
 */
package com.torlatra.torrent.prof;

import android.view.View;

public interface ViewTagFinder {
    View findViewByTag(Object tag);
}
