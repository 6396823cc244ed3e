/*
 * Shows the details of one download on a screen that closes itself in landscape. The screen has a
 * header with name, progress and state, a DownloadDetailsFragment for the tabs, a floating action
 * button, and a menu with play, share and delete. The DownloadInfo arrives as a parcelable extra
 * and is handed on to the fragment and to a TorrentController. That controller is bound between
 * onStart and onStop and holds the header view during that span. Pause and resume go through
 * toggleDownload, which sends a command and copies the paused flag into MainView's download list.
 * Back and Up both leave through finishWithResult.
 */
package com.torlatra.torrent;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.torlatra.atorrent.utils.LinkStorage;
import com.torlatra.atorrent.utils.MediaUtils;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.torrent.ClientService.ClientServiceHost;
import com.torlatra.torrent.ClientService.TorrentClientHost;
import com.torlatra.torrent.ClientService.TorrentController;
import com.torlatra.torrent.prof.R;

import java.io.File;

public class DownloadDetailsActivity extends AppCompatActivity implements ShareActionProvider.OnShareTargetSelectedListener, TorrentClientHost {

    /**
     * Local copy taken from the launching intent; toggleDownload changes its paused flag directly.
     */
    DownloadInfo downloadInfo;
    String downloadHash;
    TorrentController clientController;
    DownloadDetailsFragment detailsFragment;
    private Menu optionsMenu;
    ShareActionProvider shareProvider;
    Intent shareIntent;

    /**
     * Passed to MainView.requestShortLink in onCreateOptionsMenu.
     */
    Handler handler = new DetailsHandler(this);
    View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;

        // The theme is set before super.onCreate so it applies to the inflated views.
        if (MainView.themeMode == 1) {
            setTheme(R.style.Theme_aTorrent_Dark);
        } else {
            setTheme(R.style.Theme_aTorrent_Light);
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setTitle(R.string.details_title);
        Log.w("fragments", "act onCre");

        intent = getIntent();
        downloadInfo = intent.getExtras().getParcelable("download_info");

        // In landscape the screen closes before any view or controller is set up, so
        // clientController stays null; onStart and onStop check for that.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return;
        }

        // A missing extra also ends the screen early, again with clientController left null.
        if (downloadInfo == null) {
            finish();
            return;
        }

        downloadHash = downloadInfo.getFilesPath();

        clientController = new TorrentController(this, downloadInfo);

        setContentView(R.layout.download_details_activity);
        setupHeader();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        detailsFragment = new DownloadDetailsFragment();
        int pos = intent.getIntExtra("tab_position", 0);
        Bundle args = new Bundle();
        args.putParcelable("download_info", downloadInfo);
        args.putInt("tab_position", pos);
        detailsFragment.setArguments(args);

        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, detailsFragment).commit();
        }

        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.action_details);
        // A download in error gets the error color and the delete icon, and
        // ActionButtonClickListener then deletes instead of toggling.
        if (downloadInfo.isError()) {
            actionButton.setColorNormalResId(R.color.error_notify_background_color);
            actionButton.setIcon(R.drawable.ic_menu_delete);
        }
        actionButton.setOnClickListener(new ActionButtonClickListener(this));
    }

    /**
     * Builds a DownloadHeaderHolder over the header's views and stores it as the header's tag, so
     * the views can be fetched from the header later without lookups.
     */
    private void setupHeader() {
        headerView = findViewById(R.id.details_header);
        DownloadHeaderHolder downloadHeaderHolder = new DownloadHeaderHolder();
        downloadHeaderHolder = new DownloadHeaderHolder();
        downloadHeaderHolder.name = (TextView) headerView.findViewById(R.id.downloadName);
        downloadHeaderHolder.progress = (ProgressBar) headerView.findViewById(R.id.downloadProgress);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // The progress bar is tinted with colorAccent, resolved from the current theme, so it
        // follows the dark or light choice made in onCreate.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        downloadHeaderHolder.progress.getProgressDrawable().setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
        downloadHeaderHolder.timeSummary = (TextView) headerView.findViewById(R.id.details_header_time_summory);
        downloadHeaderHolder.timeSummary.setText(getString(R.string.download_details_eta) + ": ");

        downloadHeaderHolder.time = (TextView) headerView.findViewById(R.id.details_header_time);

        downloadHeaderHolder.stateImage = (ImageView) headerView.findViewById(R.id.torrent_state_image);
        // Tapping the state icon pauses or resumes the download.
        downloadHeaderHolder.stateImage.setOnClickListener(new ToggleDownloadClickListener(this));
        headerView.setTag(downloadHeaderHolder);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets RESULT_OK with an empty intent, then plays a scale-out exit; the transition override
     * has to follow finish to take effect.
     */
    public void finishWithResult() {
        Intent output = new Intent();
        setResult(RESULT_OK, output);
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.scale_out);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (clientController != null) {
            // The header is handed over before bind, and onStop takes it back before unbind.
            clientController.setHeaderView(headerView);
            clientController.bind();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (clientController != null) {
            clientController.setHeaderView(null);
            clientController.unbind();
        }
    }

    /**
     * Shows delete for an error; otherwise it shows play when paused and pause when running, with
     * the accent color, which also replaces an earlier error color.
     */
    void updateActionButton() {
        if (downloadInfo == null) return;
        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.action_details);
        if (downloadInfo.isError()) {
            actionButton.setColorNormalResId(R.color.error_notify_background_color);
            actionButton.setIcon(R.drawable.ic_menu_delete);
        } else {
            actionButton.setIcon(
                    downloadInfo.isPaused() ?
                            R.drawable.ic_menu_single_play : R.drawable.ic_menu_single_pause);
            actionButton.setColorNormalResId(R.color.accent);
        }
    }

    /**
     * True when any file not marked skipped has a name that MediaUtils.isPlayable accepts; with no
     * file stack the result is false.
     */
    private boolean hasPlayableFile() {
        DownloadInfo.FileInfoStack fileStack = downloadInfo.getFileStack();
        if (fileStack == null) return false;
        for (int i = 0; i < fileStack.size(); i++) {
            DownloadInfo.FileInfoPack fip = fileStack.get(i);
            if (fip.isSkipped()) continue;
            if (MediaUtils.isPlayable(fip.getName()))
                return true;
        }
        return false;
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        String extras = intent.getStringExtra(Intent.EXTRA_TEXT);
        Log.i("shared", "action " + action + "\nType " + type + "\nExtra " + extras);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details_item_menu, menu);
        optionsMenu = menu;
        // Called here so the button matches the download state once the menu exists.
        updateActionButton();
        // The play item shows only above API level 13 and only when a playable file exists.
        if (Build.VERSION.SDK_INT > 13 && hasPlayableFile()) {
            menu.findItem(R.id.play_tvp_item).setVisible(true);
        }

        // Fetch and store ShareActionProvider
        MenuItem shareItem = menu.findItem(R.id.share_item);
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The subject is the shared_download string followed by the download's toString.
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shared_download) + downloadInfo);

        // If a short link was stored earlier under the download's hash with key "shortLink", it is
        // shared. Otherwise the magnet link from LibTorrent is shared, and a short link for it is
        // requested with the handler.
        String shortLink = LinkStorage.getValue(MainView.getStorage(this), String.valueOf(downloadInfo.getHash()), "shortLink");
        if (shortLink != null) {
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, downloadInfo.toString() + ": " + shortLink + "\n" + getString(R.string.shared_download_summary));
            Log.i("newlink", "shortLink!=null: " + shortLink);
        } else {
            Log.i("newlink", "shortLink==null: ");
            String metadata = LibTorrent.instance.GetTorrentMagnet(downloadInfo.getTorrentPath());
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, downloadInfo.toString() + ": " + metadata + "\n" + getString(R.string.shared_download_summary));
            MainView.requestShortLink(downloadInfo.getHash(), metadata, handler);
        }

        // Share history goes to share_history.xml, and the listener only logs the chosen target.
        shareProvider.setShareHistoryFileName("share_history.xml");
        shareProvider.setShareIntent(shareIntent);
        shareProvider.setOnShareTargetSelectedListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                return true;
            // Play and delete fall through to super after acting, while Home returns true at once.
            case R.id.play_tvp_item:
                playDownload();
                break;
            case R.id.delete_item:
                confirmDelete();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Uses the files path when it exists on disk, else the torrent path; for example, a download
     * whose files are gone is played from its torrent path.
     */
    private void playDownload() {
        String filesPath = downloadInfo.getFilesPath();
        if (!new File(filesPath).exists()) {
            filesPath = downloadInfo.getTorrentPath();
        }
        clientController.playFile(downloadInfo.getHash(), filesPath, null);
    }

    /**
     * Flips the paused flag: a running download sends command 4 and a paused one sends command 5,
     * each with only this hash.
     */
    void toggleDownload() {
        if (downloadInfo != null) {
            boolean pause = !downloadInfo.isPaused();
            int[] hashCodes = new int[]{downloadInfo.getHash()};
            clientController.sendCommand(pause ? 4 : 5, hashCodes);
            downloadInfo.setPaused(pause);
            // The matching entry in MainView's shared list gets the same flag and is refreshed, so
            // the main list shows the new state; this step is skipped when MainView or its service
            // client is absent.
            if (MainView.instance != null && MainView.instance.serviceClient != null) {
                DownloadInfo dI = MainView.instance.serviceClient.getController().getDownloads().findByHash(downloadInfo.getHash());
                if (dI != null)
                    dI.setPaused(pause);
                MainView.instance.serviceClient.getController().refreshDownload(downloadInfo.getHash());
            }
            updateActionButton();
        }
    }


    /**
     * Starts from the is_delete_default preference, which is true when unset, to decide whether
     * files are deleted too.
     */
    void confirmDelete() {
        boolean deleteFiles = MainView.getPreferences(this).getBoolean("is_delete_default", true);
        DeleteOptions optionsView = new DeleteOptions(deleteFiles);
        boolean isAlldata = false;

        final int[] hashCodes = new int[]{downloadInfo.getHash()};

        DownloadInfo info = MainView.getDownloads().findByHash(hashCodes[0]);
        if (info != null) {
            String path = info.getSavePath();
            if (path != null) {
                // A save path under the app's external files dir plus "/allfiles" sets isAlldata,
                // which is passed to MainView.createDeleteDialog.
                if (path.contains(MainView.instance.getExternalFilesDir(null) + "/allfiles"))
                    isAlldata = true;
            }
        }

        AlertDialog.Builder dialog = MainView.createDeleteDialog(this, optionsView, isAlldata);
        // The delete itself runs in DeleteConfirmListener, which gets the hash and the options
        // view holding the user's choices.
        dialog.setPositiveButton("OK", new DeleteConfirmListener(this, hashCodes, optionsView));
        dialog.show();
    }

    @Override
    public ClientServiceHost getClientController() {
        return clientController;
    }

    /**
     * Routes the floating button: delete for a download in error, pause or resume otherwise.
     */
    static class ActionButtonClickListener implements View.OnClickListener {
        final DownloadDetailsActivity activity;

        ActionButtonClickListener(DownloadDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            if (this.activity.downloadInfo.isError()){
                this.activity.confirmDelete();
            }else{
                this.activity.toggleDownload();
            }
        }
    }

    static class ToggleDownloadClickListener implements View.OnClickListener {
        final DownloadDetailsActivity activity;

        ToggleDownloadClickListener(DownloadDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {

            // Ignores taps until download info is set.
            if (activity.downloadInfo == null)
                return;

            activity.toggleDownload();
        }
    }
}
