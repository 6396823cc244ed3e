/*
 * Immutable record of one pager page: the fragment class to instantiate and the arguments it
 * receives.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;

final class TabInfo {
    private final String tag;
    final Class clazz;
    final Bundle args;
    TabInfo(String _tag, Class _class, Bundle _args) {
        tag = _tag;
        clazz = _class;
        args = _args;
    }
}
