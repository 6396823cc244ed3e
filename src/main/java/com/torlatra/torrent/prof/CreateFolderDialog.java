/*
 * Opens a dialog with a single-line text field. OK and the keyboard's Done key both go to
 * create-folder listeners that receive the field; Cancel goes to a listener that does nothing.
 */
package com.torlatra.torrent.prof;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The picker's "new folder" button: asks for a name and creates the folder in the current one.
 */
class CreateFolderDialog implements View.OnClickListener {
    final FileDialog fileDialog;

    CreateFolderDialog(FileDialog fileDialog) {
        this.fileDialog = fileDialog;
    }

    @Override
    public void onClick(View v) {
        EditText input = new EditText(fileDialog);
        input.setSingleLine();
        // Makes the keyboard show a Done key, whose action CreateFolderActionListener receives.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        AlertDialog alert = new AlertDialog.Builder(fileDialog)
                .setTitle(R.string.create_new_folder)
                .setView(input)
                .setPositiveButton(R.string.ok, new CreateFolderClickListener(this, input))
                .setNegativeButton(R.string.cancel, new FolderDialogNoOpListener(this))
                .create();
        // Set after create() because the listener is given the built dialog.
        input.setOnEditorActionListener(new CreateFolderActionListener(this, input, alert));
        alert.show();
    }
}
