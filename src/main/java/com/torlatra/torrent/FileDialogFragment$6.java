/*
 * Opens a dialog that asks for a new folder name, with OK and Cancel, and connects both the OK
 * callback and the keyboard's Done key to the same EditText.
 */
package com.torlatra.torrent;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torlatra.torrent.prof.R;

class FileDialogFragment$6 implements View.OnClickListener {
    final FileDialogFragment fragment;

    FileDialogFragment$6(FileDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        EditText nameEdit = new EditText(fragment.getActivity());
        // The Done action lets the keyboard key finish input through FolderNameEditorListener.
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        MaterialDialog dialog = new MaterialDialog.Builder(fragment.getActivity()).title(R.string.create_new_folder).content(R.string.input_name).customView(nameEdit, false).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new FolderNameCallback(this, nameEdit)).show();
        // Attached after show, because the editor listener needs the dialog that show returns.
        nameEdit.setOnEditorActionListener(new FolderNameEditorListener(this, nameEdit, dialog));
    }
}
