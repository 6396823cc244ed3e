/*
 * Handles the Done action in a folder-name field: creates a folder with the typed name under the
 * file dialog's current path, navigates the file dialog into it when creation succeeds, and closes
 * the prompt either way.
 */
package com.torlatra.torrent.prof;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

class CreateFolderActionListener implements TextView.OnEditorActionListener {

    final CreateFolderDialog owner;
    final EditText input;
    final AlertDialog dialog;

    CreateFolderActionListener(CreateFolderDialog owner, EditText input, AlertDialog alert) {
        this.owner = owner;
        this.input = input;
        dialog = alert;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            File file = new File(owner.fileDialog.currentPath, input.getText().toString());
            // mkdir returns false when the name already exists or cannot be created, and then
            // navigation is skipped.
            if (file.mkdir()) {
                owner.fileDialog.navigateTo(file.getPath());
            }
            dialog.cancel();
        }
        return false;
    }
}
