/*
 * Handles the confirm button of the add-feed dialog: the typed feed address is sent to the client
 * inside a message, followed by a request for a fresh feed list, or a toast is shown when the
 * field is empty.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

class AddRssClickListener implements DialogInterface.OnClickListener {
    final RssListActivity activity;
    final EditText input;

    AddRssClickListener(RssListActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String newRss = input.getText().toString();
        if (!newRss.isEmpty())
        {
            // The address travels in the message's data bundle under the "new_rss" key.
            Message msg = Message.obtain(null, 17, 0, 0);
            Bundle data = msg.getData();
            data.putString("new_rss", newRss);
            activity.client.send(msg);
            // The list request is sent only after the add message.
            activity.client.requestRssList();
        } else
        {
            Toast.makeText(activity.getApplicationContext(), "TextField is empty", Toast.LENGTH_LONG).show();
        }
    }
}
