/*
 * Creates a folder, named by the text typed into the dialog's field, inside the file dialog's
 * current path when the button is clicked. It then moves the file dialog into that folder's path.
 */
package com.torlatra.torrent.prof;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

class CreateFolderClickListener implements DialogInterface.OnClickListener {
    final CreateFolderDialog dialog;
    final EditText nameInput;

    CreateFolderClickListener(CreateFolderDialog dialog, EditText nameInput) {
        this.dialog = dialog;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameInput.getText().toString();
        File file = new File(this.dialog.fileDialog.currentPath, name);
        file.mkdir();
        this.dialog.fileDialog.navigateTo(file.getPath());
    }
}
