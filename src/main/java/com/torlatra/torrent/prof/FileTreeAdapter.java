/*
 * Flattens a download's file stack into an indented list of folder and file rows, with optional
 * checkboxes that pick which files to fetch. loadFiles emits each distinct parent folder in sorted
 * order, each followed by its files sorted by name, then the top-level files, and finally clears
 * any folder that holds an unchecked file. setItemChecked spreads a change down to child rows and
 * up to ancestor folders, redraws, and hands the file rows to AddTorrent. getView draws either the
 * selection view or, when the adapter is not checkable, an on-disk view that looks each path up
 * under rootPath.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.bitTorrent.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class FileTreeAdapter extends ArrayAdapter {

    final Context context;
    /**
     * True gives the selection view with checkboxes and sizes; false gives the on-disk view, which
     * marks files as missing or ignored.
     */
    final boolean checkable;
    View.OnClickListener checkListener = new FileTreeCheckListener(this);
    /**
     * In getView this is joined to each item path by plain concatenation, with no separator added.
     */
    final String rootPath;

    public FileTreeAdapter(Context context, int textViewResourceId, ArrayList list, boolean checkable, String root) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.checkable = checkable;
        this.rootPath = root;
    }

    public void loadFiles(DownloadInfo.FileInfoStack files) {
        // Rebuilds every row from scratch.
        clear();

        ArrayList<String> folders = new ArrayList<String>();
        // Gathers each distinct direct parent once. For a lone file a/b/f only a/b gets a folder
        // row, not a, and top-level files have a null parent.
        for (int i = 0; i < files.getCount(); i++) {
            String parent = new File(files.getPack(i).getPath()).getParent();
            if (parent != null && !folders.contains(parent)) {
                folders.add(parent);
            }
        }
        Collections.sort(folders);
        // The null entry stands for the top level, so parentless files come last, at level 0.
        folders.add(null);

        // pos rises with each folder row and file row created. File rows receive it before the
        // name sort, so within a folder pos follows stack order, not display order.
        int pos = 0;
        for (int j = 0; j < folders.size(); j++) {
            String path = folders.get(j);
            int downFolderLevel = 0;
            // The top-level null entry gets no folder row.
            if (path != null && !path.equals("")) {
                String name = path;
                for (int i = 0; i < j; i++) {
                    String upper = folders.get(i);
                    // Each earlier folder that holds this path adds a level. Sorting puts
                    // ancestors first, so the name ends up relative to the deepest one, e.g. "a/b"
                    // under "a" shows as "b" at level 1; "ab" stays at level 0.
                    if (path.indexOf(upper + File.separator) == 0) {
                        downFolderLevel++;
                        name = path.substring(upper.length() + 1);
                    }
                }
                add(new FileInfoPackEx(new DownloadInfo.FileInfoPack(path, -1, true), name, downFolderLevel, pos));
                // files inside the folder sit one level deeper than the folder itself
                downFolderLevel++;
                pos++;
            }


            ArrayList<FileInfoPackEx> list = new ArrayList<FileInfoPackEx>();

            // Rescans the whole stack for every folder.
            for (int i = 0; i < files.getCount(); i++) {
                DownloadInfo.FileInfoPack pack = new DownloadInfo.FileInfoPack(files.getPack(i));
                File file = new File(pack.getPath());

                String parent = file.getParent();

                // Requiring an exact parent match leaves deeper files for their own folder's pass.
                boolean add = (path == null ? parent == null : (parent != null && parent.equals(path)));
                if (add) {
                    String name = file.getName();
                    list.add(new FileInfoPackEx(pack, name, downFolderLevel, pos));
                    pos++;
                }
            }

            Collections.sort(list, new FileInfoNameComparator(this));
            for (FileInfoPackEx f : list) {
                add(f);
            }
        }


        // a folder stays checked only if none of the files below it is unchecked
        for (int i = 0; i < getCount(); i++) {
            FileInfoPackEx folder = (FileInfoPackEx)getItem(i);
            if (folder.isFolder()) {
                // This pass can only clear a folder's check, never set it.
                boolean dismiss = true;
                for (int j = 0; j < getCount(); j++) {
                    FileInfoPackEx entry = (FileInfoPackEx)getItem(j);
                    // A prefix test on the folder's path and separator reaches files at any depth
                    // below the folder.
                    if (!entry.isChecked() && !entry.isFolder() && entry.getPath().indexOf(folder.getPath() + File.separator) == 0) {
                        dismiss = false;
                        break;
                    }
                }

                if (!dismiss) {
                    folder.setChecked(false);
                }
            }
        }
    }


    /**
     * Sets one row's state. For a folder it recurses into direct children, which recurse in turn.
     * recursive is false only for the top-level change; then ancestor folders are fixed up. Unchecking
     * clears every folder that holds the item. Checking sets a folder, deepest first, only when all
     * its direct children are checked.
     */
    void setItemChecked(FileInfoPackEx item, boolean checked, boolean recursive) {
        item.setChecked(checked);

        if (item.isFolder()) {
            for (int i = 0; i < getCount(); i++) {
                FileInfoPackEx child = (FileInfoPackEx)getItem(i);
                File pfile = new File(child.getPath());
                // Matches direct children only; deeper rows are reached when a child folder
                // recurses.
                if (item.getPath().equals(pfile.getParent())) {
                    setItemChecked(child, checked, true);
                }
            }
        }

        // Ancestor repair runs once, for the row the caller changed.
        if (!recursive) {
            if (!checked) {
                for (int i = 0; i < getCount(); i++) {
                    FileInfoPackEx folder = (FileInfoPackEx)getItem(i);
                    if (folder.isFolder() && item.getPath().indexOf(folder.getPath() + File.separator) == 0) {
                        folder.setChecked(false);
                    }
                }
            } else {
                // Folders sort before their subfolders, so walking backwards settles child folders
                // before their ancestors read them. Example: checking a/x while a/y is checked
                // sets folder a; if a/y is unchecked, a stays unchecked.
                for (int i = getCount() - 1; i >= 0; i--) {
                    FileInfoPackEx folder = (FileInfoPackEx)getItem(i);
                    if (folder.isFolder() && item.getPath().indexOf(folder.getPath() + File.separator) == 0) {
                        boolean allChecked = true;
                        for (int j = 0; j < getCount(); j++) {
                            File pfile = new File(((FileInfoPackEx)getItem(j)).getPath());
                            String pp = pfile.getParent();
                            if (pp != null && pp.equals(folder.getPath()) && !((FileInfoPackEx)getItem(j)).isChecked()) {
                                allChecked = false;
                                break;
                            }
                        }

                        if (allChecked) {
                            folder.setChecked(true);
                        }
                    }
                }
            }
        }


        // Redraws, then passes every file row to AddTorrent; AddTorrent.instance must be non-null
        // here.
        notifyDataSetChanged();

        AddTorrent.instance.setFilesInfo(getSelectedFiles());
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        FileInfoPackEx item = (FileInfoPackEx)getItem(pos);

        // Inflates a new row only when no recycled view is offered.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.file_info_item, null);
        }


        // The progress bar is hidden in every row of this list.
        v.findViewById(R.id.file_progress).setVisibility(View.GONE);


        if (item != null) {
            int level = item.level;

            TextView fileName = (TextView)v.findViewById(R.id.filename);
            fileName.setText(item.name);
            fileName.setTypeface(item.isFolder() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            if (!checkable) {
                if (!item.isChecked() && !item.isFolder()) {
                    // Unchecked files are greyed in the on-disk view.
                    fileName.setTextColor(context.getResources().getColor(android.R.color.tertiary_text_dark));
                }
            }


            String file;

            file = rootPath + item.getPath();

            TextView size = (TextView)v.findViewById(R.id.size);
            File ff = new File(file);
            // A path counts as present whether it is a file or a directory, which covers folder
            // rows.
            boolean exists = ff.isFile() || ff.isDirectory();

            if (checkable) {
                if (item.isFolder()) {
                    size.setVisibility(View.INVISIBLE);
                } else {
                    size.setVisibility(View.VISIBLE);
                    FileSize sz = FileSize.fromBytes(item.getSize(), 3);
                    size.setText(sz.format());
                }
            } else {
                if (exists) {
                    size.setVisibility(item.isFolder() ? View.INVISIBLE : View.VISIBLE);
                    size.setText(exists ? (FileSize.fromBytes(item.getSize(), 3).format()) : context.getString(R.string.missing));
                } else {
                    // Not on disk: a checked row reads missing in red, and an unchecked one reads
                    // ignored.
                    if (item.isChecked()) {
                        size.setText(context.getString(R.string.missing));
                        size.setVisibility(View.VISIBLE);
                        size.setTextColor(Color.RED);
                    } else {
                        size.setText(context.getString(R.string.ignored));
                        size.setVisibility(View.VISIBLE);
                    }
                }
                // A checked file that is missing keeps its red.
                if (exists || !item.isChecked())
                    size.setTextColor(context.getResources().getColor(item.isChecked() ? android.R.color.secondary_text_dark : android.R.color.tertiary_text_dark));
            }


            // Each level indents by a third of the icon width, so a 48 px icon at level 2 gives 32
            // px; the spacer is one step tall.
            int indentStep = v.getResources().getDrawable(R.drawable.ic_menu_exit).getIntrinsicWidth() / 3;
            LinearLayout indent = (LinearLayout)v.findViewById(R.id.space);
            indent.setLayoutParams(new LinearLayout.LayoutParams(level * indentStep, indentStep));

            CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
            checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
            checkBox.setChecked(item.isChecked());
            // Each row's checkbox carries its item path as its tag and shares one listener.
            checkBox.setTag(item.getPath());
            checkBox.setOnClickListener(checkListener);

        }
        return v;
    }

    /**
     * Builds a stack of every file row in display order, checked or not, leaving folders out. The
     * first pass counts files to size the stack, then packIndex fills it without gaps where folder
     * rows are skipped.
     */
    public DownloadInfo.FileInfoStack getSelectedFiles() {
        int fileCount = 0;

        for (int i = 0; i < getCount(); i++) {
            if (!((FileInfoPackEx)getItem(i)).isFolder()) {
                fileCount++;
            }
        }

        DownloadInfo.FileInfoStack stack = new DownloadInfo.FileInfoStack(fileCount);

        for (int i = 0, packIndex = 0; i < getCount(); i++) {
            FileInfoPackEx entry = (FileInfoPackEx)getItem(i);
            if (!entry.isFolder()) {
                stack.setPack(packIndex, new DownloadInfo.FileInfoPack(entry));
                packIndex++;
            }
        }
        return stack;
    }

}
