/*
 * Shows the current download's files in a drag-sortable list where dragging a file changes its
 * download priority. setupList runs from onActivityCreated and builds the adapter from
 * DownloadTabsFragment.current. The file stack survives recreation through the saved-state bundle.
 * Between onStart and onStop the fragment is registered with the client service. On a drop the
 * priorities are renumbered locally, a message carrying the torrent id, file index, old priority
 * and new priority goes to the client service, and the row is moved.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

import java.util.ArrayList;

public class FileListFragment extends Fragment implements DragSortListView.DragListener,
        DragSortListView.DropListener {

    FilesTabAdapter adapter;
    DragSortListView listView;
    /**
     * Null until loaded. A stack restored in onCreateView is kept, because setupList only fetches
     * from the download while this is still null.
     */
    DownloadInfo.FileInfoStack files = null;
    private int torrentId;
    private com.mobeta.android.dslv.DragSortController touchController;


    public static int prefMode = 2;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int getTorrentId() {
        return torrentId;
    }

    private void setupList() {

        // With no current download the list is not set up, so adapter and listView stay null.
        if (DownloadTabsFragment.current == null) return;

        DownloadInfo info = DownloadTabsFragment.current.getInfo();
        torrentId = info.getInfoId();
        if (files == null) {
            files = info.getFiles();
        }

        listView = (DragSortListView)getView().findViewById(R.id.list);

        listView.setVerticalScrollBarEnabled(false);

        adapter = new FilesTabAdapter(getActivity(), R.layout.file_info_item, new ArrayList(), true, info);
        touchController = adapter.createDragController(listView);
        listView.setFloatViewManager(touchController);
        listView.setOnTouchListener(touchController);

        listView.setDragEnabled(true);

        listView.setDragListener(this);
        listView.setDropListener(this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OpenFileClickListener(this));

        if (files != null) {
            adapter.loadFiles(files);
        }
    }

    /**
     * Assumes setupList has already created the adapter; otherwise adapter is null here.
     */
    public void updateInfo(DownloadInfo info) {
        adapter.setDownloadInfo(info);

        files = info.getFiles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            files = savedInstanceState.getParcelable("files");
        }

        return inflater.inflate(R.layout.download_tab_files, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop undoes this registration, so each start is paired with a stop.
        MainView.instance.clientService.setFileListFragment(this);
        Log.w("delete_file", "pref = " + prefMode);
    }

    @Override
    public void onStop() {
        MainView.instance.clientService.setFileListFragment(null);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        bundle.putParcelable("files", files);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        setupList();
    }

    @Override
    public void drag(int from, int to) {
        // A folder target also cancels the drag, so a file never lands on a folder row.
        FileInfoPackEx f = adapter.getItem(from);
        FileInfoPackEx t = adapter.getItem(to);
        // files may only be moved among files of the same level
        if (t.isFolder() || t.level != f.level) {
            listView.cancelDrag();
            adapter.setNotifyLocked(false);
        }
    }

    @Override
    public void drop(int from, int to) {
        // The target row's priority becomes the moved file's priority. Rows in between shift one
        // step toward the gap: moving 5 to 2 adds one to rows 2, 3 and 4, and moving 2 to 5
        // subtracts one from rows 3, 4 and 5. Folder rows keep their priority.
        int newPriority = adapter.getItem(to).getPriority();
        if (to < from) {
            for (int i = to; i < from; i++) {
                FileInfoPackEx f = adapter.getItem(i);
                if (!f.isFolder()) {
                    f.setPriority(f.getPriority() + 1);
                }
            }
        } else {
            for (int i = from + 1; i <= to; i++) {
                FileInfoPackEx f = adapter.getItem(i);
                if (!f.isFolder()) {
                    f.setPriority(f.getPriority() - 1);
                }
            }
        }
        // The loops never touch position from, so this row still holds its old priority for
        // from_position.
        FileInfoPackEx f = adapter.getItem(from);

        int fileIndex = f.fileIndex;

        Message msg = Message.obtain(null, 23, adapter.getDownloadInfo().getInfoId(), fileIndex);
        msg.getData().putInt("from_position", f.getPriority());
        msg.getData().putInt("to_position", newPriority);
        // The new priority is set only after the message has captured the old value.
        f.setPriority(newPriority);
        MainView.instance.clientService.send(msg);

        // Moving the row in the adapter makes the list match the drop.
        adapter.remove(f);
        adapter.insert(f, to);
        adapter.setNotifyLocked(false);
        adapter.notifyDataSetChanged();
    }
}
