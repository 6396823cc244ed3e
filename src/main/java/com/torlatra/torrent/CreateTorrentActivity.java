/*
 * Gathers a source path, trackers, web seeds, comment, name and piece size from the user and hands
 * them to a TorrentCreator. The creator is bound to the client service while the activity is
 * visible. The user picks the source through a FileDialogFragment, which reports back through
 * onPathSelected; that fills in the path, the name and the file count and size summary. The create
 * menu item checks the inputs, calls createTorrent and closes the screen. Only the chosen path
 * text is kept across recreation.
 */
package com.torlatra.torrent;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatra.torrent.ClientService.TorrentCreator;
import com.torlatra.torrent.prof.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateTorrentActivity extends AppCompatActivity implements FileSelectionListener {

    /**
     * Public and static; this class never reads it.
     */
    public static int requestCode = 347;

    TextView pathView;
    /**
     * sourceSize and fileCount describe the last selected path, and updateSourceInfo rewrites
     * both.
     */
    long sourceSize = 0;
    int fileCount = 0;
    Spinner pieceSizeSpinner;
    /**
     * Runs parallel to the pieces_size_text entries shown in the spinner, and the spinner position
     * indexes into it, so both resources must have the same length and order.
     */
    String[] pieceSizeValues;
    Menu optionsMenu;
    TorrentCreator torrentCreator;
    File sourceFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate, so it is in place before any view is inflated.
        if (MainView.themeMode == 1) {
            setTheme(R.style.Theme_aTorrent_Dark);
        } else {
            setTheme(R.style.Theme_aTorrent_Light);
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_torrent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pathView = (TextView) findViewById(R.id.files_folder);

        Button changeButton = (Button) findViewById(R.id.change_button);
        changeButton.setOnClickListener(new SelectSourceClickListener(this));

        pieceSizeValues = getResources().getStringArray(R.array.pieces_size_values);
        pieceSizeSpinner = (Spinner) findViewById(R.id.pieces_size);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.pieces_size_text, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pieceSizeSpinner.setAdapter(adapter);

        String autoTrackers = MainView.getPreferences(this).getString("autotrackers", "");
        EditText trackerEdit = (EditText) findViewById(R.id.tracker_edit);
        trackerEdit.setText(autoTrackers);

        // Built here, and built again in onStart if onStop has dropped it; binding waits for
        // onStart.
        torrentCreator = new TorrentCreator(this);
    }

    @Override
    protected void onStart() {
        // onStop releases the creator, so a restarted activity needs a new one
        if (torrentCreator == null) torrentCreator = new TorrentCreator(this);
        // Bound before super.onStart and unbound after super.onStop, so the creator stays attached
        // for the whole visible span.
        torrentCreator.bind();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (torrentCreator != null) torrentCreator.unbind();
        // Cleared so that onStart builds a fresh creator next time.
        torrentCreator = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_torrent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.create_torrent:


                // The path text comes from onPathSelected or from restored state. An empty or
                // deleted path fails the exists check and shows a toast, and the screen stays
                // open.
                String path = pathView.getText().toString();
                sourceFile = new File(path);
                if (!sourceFile.exists()) {
                    Toast.makeText(this, "torrent no created: select source folder or file", Toast.LENGTH_SHORT).show();
                    return true;
                }

                String trackers[] = ((EditText) findViewById(R.id.tracker_edit)).getText().toString().split("((\\s)|(\\n))+");
                String trackersString = "";
                List<String> validatedTrackers = new ArrayList<String>();
                for (String tracker : trackers) {
                    if (com.torlatra.atorrent.utils.UrlValidator.isValid(tracker)) {
                        trackersString = trackersString + tracker + " ";
                        validatedTrackers.add(tracker);
                    }
                }
                String[] sTrackers = validatedTrackers.toArray(new String[validatedTrackers.size()]);
                // Web seeds are split the same way but passed on without the URL check; an empty
                // field gives a one-element array holding an empty string.
                String webSeeds[] = ((EditText) findViewById(R.id.web_seeds_edit)).getText().toString().split("((\\s)|(\\n))+");

                String comment = ((EditText) findViewById(R.id.comment_edit)).getText().toString();
                String torrentName = ((EditText) findViewById(R.id.name_edit)).getText().toString();
                // The piece size is parsed from pieceSizeValues at the spinner's position, and a
                // non-numeric entry throws NumberFormatException. The source's parent directory is
                // the second argument.
                torrentCreator.createTorrent(path, sourceFile.getParent(), torrentName, sTrackers, webSeeds, comment, Integer.parseInt(pieceSizeValues[pieceSizeSpinner.getSelectedItemPosition()]));
                // The screen closes at once, and onStop then unbinds the creator.
                this.finish();

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * For a folder, fileCount is zeroed before computeSize because computeSize adds one for each
     * file it finds; a single file counts as one, with its own length as the size.
     */
    private void updateSourceInfo(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            fileCount = 0;
            sourceSize = computeSize(file);
        } else {
            fileCount = 1;
            sourceSize = file.length();
        }

        TextView filesCountText = (TextView) findViewById(R.id.files_count);
        // For example, a folder holding a.txt of 10 bytes and sub/b.txt of 5 bytes shows 2 files
        // and 15 bytes before formatting.
        filesCountText.setText(getString(R.string.create_torrent_files_count, fileCount));

        TextView filesSizeText = (TextView) findViewById(R.id.files_size);
        filesSizeText.setText(com.torlatra.atorrent.utils.SizeFormatter.format(sourceSize, 3).getText());

        LinearLayout filesInfo = (LinearLayout) findViewById(R.id.files_info_layout);
        // The summary block is shown only after a source has been chosen.
        filesInfo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path text is saved; onRestoreInstanceState puts it back without recomputing the
        // count and size summary.
        outState.putString("path", pathView.getText().toString());

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pathView.setText(savedInstanceState.getString("path"));
    }

    /**
     * Walks the tree depth-first, adding file lengths and raising fileCount for each non-directory
     * entry. It returns 0 for a missing path, and a folder whose listFiles returns null adds
     * nothing.
     */
    private long computeSize(File path) {

        long size = 0;
        if (!path.exists())
            return size;

        Log.i("select_dir", path.getPath());

        File[] files = path.listFiles();
        if (files == null)
            return size;

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += computeSize(files[i]);
            } else {
                size += files[i].length();
                fileCount++;
            }
        }

        return size;
    }

    @Override
    public void onPathSelected(String path) {

        pathView.setText(path);
        updateSourceInfo(path);
        File name = new File(path);
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.setText(name.getName());
    }

    /**
     * Opens the file dialog for picking the torrent source. It starts at the default_folder
     * preference or, when that is unset, at the Download folder of external storage, and it passes
     * create_torrent as true.
     */
    static class SelectSourceClickListener implements View.OnClickListener {
        final CreateTorrentActivity activity;

        SelectSourceClickListener(CreateTorrentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            FileDialogFragment fileDialogFragment = new FileDialogFragment();
            Bundle args = new Bundle();
            args.putString("action",
                    this.activity.getResources()
                            .getString(R.string.select_source).toString());
            SharedPreferences preferences = MainView.getPreferences(this.activity);
            String location = preferences.getString("default_folder",
                    Environment.getExternalStorageDirectory().getPath().toString()
                            + "/Download");
            args.putString("path", location);
            args.putBoolean("create_torrent", true);
            fileDialogFragment.setArguments(args);
            fileDialogFragment.show(
                    this.activity.getSupportFragmentManager(),
                    "FileDialogFragment");
        }
    }
}
