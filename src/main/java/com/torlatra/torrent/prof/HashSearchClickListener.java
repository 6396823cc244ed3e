/*
 * Opens a Google web search for the stored query whenever the view it is attached to is clicked,
 * launching the browser through the held fragment.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.net.Uri;
import android.view.View;

/** Searches the web for a download's info hash. */
class HashSearchClickListener implements View.OnClickListener {
    final Fragment fragment;
    final String query;

    HashSearchClickListener(Fragment fragment, String query) {
        this.fragment = fragment;
        this.query = query;
    }

    @Override
    public void onClick(View view) {
        String str = "http://google.com/search?q=" + this.query;
        // ACTION_VIEW with an http URI lets the system choose an app that can show the search
        // page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
        this.fragment.startActivity(intent);
    }
}
