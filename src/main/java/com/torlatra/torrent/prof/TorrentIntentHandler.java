/*
 * On any message, opens AddTorrent for the data URI of the intent that started MainView, marked
 * with from_main. It then clears that data and the stored intent, so a later message finds nothing
 * and the same torrent isn't opened twice.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class TorrentIntentHandler extends Handler {
    final MainView mainView;

    TorrentIntentHandler(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void handleMessage(Message msg) {
        if (MainView.instance != null && MainView.instance.getIntent() != null && MainView.instance.getIntent().getData() != null) {
            Intent i =new Intent(MainView.instance, AddTorrent.class);
            i.setData(MainView.instance.getIntent().getData());
            i.putExtra("from_main", true);
            mainView.startActivityForResult(i, MainView.REQUEST_ADD_TORRENT);
            MainView.instance.getIntent().setData(null);
            MainView.instance.setIntent(null);
        }
    }

}
