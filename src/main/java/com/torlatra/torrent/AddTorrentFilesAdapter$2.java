package com.torlatra.torrent;

import android.view.View;
import android.widget.CheckBox;

class AddTorrentFilesAdapter$2 implements View.OnClickListener {
    final AddTorrentFilesAdapter adapter;

    AddTorrentFilesAdapter$2(AddTorrentFilesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        String str = (String) view.getTag();
        for (int i = 0; i < this.adapter.getItemCount(); i++) {
            if (((FileInfoPackEx) this.adapter.files.get(i)).getPath().equals(str)) {
                FileInfoPackEx fileInfo = (FileInfoPackEx) this.adapter.files.get(i);
                boolean checked = ((CheckBox) view).isChecked();
                this.adapter.setFileChecked(fileInfo, checked, false);
                break;
            }
        }
    }
}
