/*
 * Paste button handler for the add-feed dialog: it fills the field from the activity's clipboard
 * text, but only when the dialog was opened without a URL and the clipboard returns non-null text.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.EditText;

class PasteUrlClickListener implements View.OnClickListener {
    final RssListActivity activity;
    final String url;
    final EditText text;

    PasteUrlClickListener(RssListActivity activity, String url, EditText text) {
        this.activity = activity;
        this.url = url;
        this.text = text;
    }

    public void onClick(View v) {
        if(this.url == null) {
            String link = this.activity.getClipboardText();
            if(link != null) {
                this.text.setText(link);
            }
        }

    }
}
