package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder and file picker. Extras: "action" (title), "path" (start folder), "create_torrent" (a file
 * or folder to share may be picked), "add_torrent" (.torrent files are listed; a tap opens AddTorrent).
 * Browses folders, goes up, creates folders; the pick is returned under "path".
 */
public class FileDialog extends AppCompatActivity implements OnItemCheckedListener {
    /** Name of the row that leads to the parent folder. */
    static String parentDirName = "..";

    ListView fileList;
    FileListAdapter fileAdapter;
    String currentPath;
    File selectedFile;
    boolean multiSelect = false;
    boolean addTorrentMode = false;
    boolean selectSourceMode = false;
    /** Only files with this ending are listed in add-torrent mode. */
    String fileExtension = ".torrent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MainView.themeMode == 1 ? R.style.Theme_aTorrent_Dark : R.style.Theme_aTorrent_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        if (getIntent().hasExtra("action"))
            setTitle(getIntent().getStringExtra("action"));
        selectSourceMode = getIntent().getBooleanExtra("create_torrent", false);
        addTorrentMode = getIntent().getBooleanExtra("add_torrent", false);
        fileList = (ListView) findViewById(R.id.file_list);
        fileAdapter = multiSelect
                ? new CheckableFileListAdapter(this, R.layout.directory_item, new ArrayList(), this)
                : new FileListAdapter(this, R.layout.directory_item, new ArrayList());
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(new FileItemClickListener(this));
        if (multiSelect)
            fileList.setOnItemLongClickListener(new FileItemLongClickListener(this));
        findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File parent = new File(currentPath).getParentFile();
                if (parent != null)
                    navigateTo(parent.getPath());
            }
        });
        findViewById(R.id.new_folder_button).setOnClickListener(new CreateFolderDialog(this));
        findViewById(R.id.select_button).setOnClickListener(new SelectFolderClickListener(this));

        String start = savedInstanceState != null ? savedInstanceState.getString("path") : getIntent().getStringExtra("path");
        if (start == null || !new File(start).isDirectory())
            start = Environment.getExternalStorageDirectory().getPath();
        navigateTo(start);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
    }

    /** Lists a folder: the parent row, then folders, then (when files may be picked) its files. */
    void navigateTo(String path) {
        File dir = new File(path);
        currentPath = dir.getPath();
        ((TextView) findViewById(R.id.path)).setText(currentPath);
        ArrayList<File> files = new ArrayList<File>();
        File[] children = addTorrentMode ? dir.listFiles(new ExtensionFilter(this)) : dir.listFiles();
        if (addTorrentMode) {
            File[] dirs = dir.listFiles();
            if (dirs != null)
                for (File d : dirs)
                    if (d.isDirectory()) files.add(d);
        }
        if (children != null)
            for (File f : children)
                if ((f.isDirectory() && !addTorrentMode) || (f.isFile() && (selectSourceMode || addTorrentMode)))
                    files.add(f);
        File[] sorted = files.toArray(new File[files.size()]);
        Arrays.sort(sorted, new FileSortComparator(this));
        fileAdapter.setNotifyOnChange(false);
        fileAdapter.clear();
        if (dir.getParentFile() != null)
            fileAdapter.add(new File(parentDirName));
        for (File f : sorted)
            fileAdapter.add(f);
        fileAdapter.notifyDataSetChanged();
    }

    /** Ticks one row in multi-select mode; -1 clears the selection. */
    void updateSelection(int position, boolean checked) {
        if (position < 0) {
            selectedFile = null;
            return;
        }
        fileList.setItemChecked(position, checked);
        selectedFile = checked ? (File) fileAdapter.getItem(position) : null;
    }

    @Override
    public void onItemChecked(int position, boolean checked) {
        updateSelection(position, checked);
    }
}
