/*
 * Receives CreateLinkThread's result, reads its "link" and "id" entries, passes them to the client
 * service and refreshes the details for the all-adapter's selected item. If there is no instance
 * or service, the message is dropped.
 */
package com.torlatra.torrent.prof;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class LinkResultHandler extends Handler {
    final MainView mainView;

    LinkResultHandler(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i("newlink", "handler");
        String link = msg.getData().getString("link");
        int id = msg.getData().getInt("id");
        if (MainView.instance != null && MainView.instance.clientService != null) {
            MainView.instance.clientService.sendLink(id, link );
            mainView.updateDetails(MainView.getAllAdapter().getSelectedItem());
        }
    }
}
