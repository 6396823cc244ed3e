package com.torlatra.torrent;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class DetailsTabActivity$4 implements View.OnClickListener {
    final DetailsTabFragment fragment;
    final String query;

    DetailsTabActivity$4(DetailsTabFragment fragment, String query) {
        this.fragment = fragment;
        this.query = query;
    }

    @Override
    public void onClick(View view) {
        String str = "http://google.com/search?q=" + this.query;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        this.fragment.startActivity(intent);
    }
}
