/*
 * Toggles a row's checkbox on long press and copies the new state into the file dialog's list.
 * When the checkbox is disabled nothing changes, yet returning true still reports the press as
 * consumed.
 */
package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

class FileItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final FileDialog fileDialog;

    FileItemLongClickListener(FileDialog dialog) {
        this.fileDialog = dialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
        boolean checked = !checkBox.isChecked();
        if (checkBox.isEnabled()) {
            checkBox.setChecked(checked);
            fileDialog.fileList.setItemChecked(pos, checked);
        }
        return true;
    }
}
