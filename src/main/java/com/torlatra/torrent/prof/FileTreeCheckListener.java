package com.torlatra.torrent.prof;

import android.view.View;
import android.widget.CheckBox;

/** A row checkbox of the add-torrent file tree: ticks the file or folder whose path is its tag. */
class FileTreeCheckListener implements View.OnClickListener {
    final FileTreeAdapter adapter;

    FileTreeCheckListener(FileTreeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        String str = (String) view.getTag();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (((FileInfoPackEx) this.adapter.getItem(i)).getPath().equals(str)) {
                FileInfoPackEx fileInfo = (FileInfoPackEx) this.adapter.getItem(i);
                boolean checked = ((CheckBox) view).isChecked();
                this.adapter.setItemChecked(fileInfo, checked, false);
                break;
            }
        }
    }
}
