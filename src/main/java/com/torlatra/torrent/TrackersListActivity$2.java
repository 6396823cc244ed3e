/*
 * Pastes the main view's clipboard text into the field; a null result leaves the field unchanged.
 */
package com.torlatra.torrent;

import android.view.View;
import android.widget.EditText;

class TrackersListActivity$2 implements View.OnClickListener {
    EditText text;

    @Override
    public void onClick(View view) {
        String clipData = MainView.instance.getClipboardText();
        if (clipData != null) {
            text.setText(clipData);
        }
    }
}
