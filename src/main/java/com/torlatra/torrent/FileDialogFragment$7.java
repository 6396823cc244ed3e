/*
 * Moves the file dialog one folder up from its current path, or shows a toast when there is no
 * parent.
 */
package com.torlatra.torrent;

import android.view.View;
import android.widget.Toast;

import com.torlatra.torrent.prof.R;

import java.io.File;

class FileDialogFragment$7 implements View.OnClickListener {
    final FileDialogFragment fragment;

    FileDialogFragment$7(FileDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        File parentFile = new File(this.fragment.currentPath).getParentFile();
        // getParentFile returns null at the root, for example for "/", so the root is the upper
        // limit.
        if (parentFile != null) {
            this.fragment.openFolder(parentFile.getPath());
            // Choices are cleared after the new folder opens, so checked positions from the old
            // listing do not mark rows in the new one.
            this.fragment.listView.clearChoices();
            return;
        }
        Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.no_parent_folder), Toast.LENGTH_SHORT).show();
    }
}
