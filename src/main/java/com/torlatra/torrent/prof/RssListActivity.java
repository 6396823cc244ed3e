/*
 * Shows the feeds, held as bundles, and lets the user add, refresh or open them. A RssListClient
 * exists only between onStart and onStop, and updateItems replaces the list contents with the
 * given array. A URI in the launching intent opens the add-feed dialog prefilled, and the menu
 * opens the same dialog empty. Tapping a feed opens its items, or an error dialog when the bundle
 * flags an error.
 */
package com.torlatra.torrent.prof;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torlatra.torrent.prof.ClientService.RssListClient;

import java.util.ArrayList;

public class RssListActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    RssListClient client;
    RssInfoAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView list = (ListView)findViewById(R.id.rss_list);
        adapter = new RssInfoAdapter(this, R.layout.rss_item,
                new ArrayList<Bundle>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // This runs in onCreate, so the prefilled dialog can show before onStart has created the
        // client.
        if (getIntent() != null) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                showAddRssDialog(uri.toString());
            }
        }

    }

    @Override
    protected void onStart() {
        // The client is made before super.onStart and set to null in onStop, so client is null
        // while stopped.
        client = new RssListClient(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        client.unbind();
        client = null;
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.add_rss:
                showAddRssDialog(null);
                break;
            case R.id.upate_rss:
                client.requestRssList();
                break;
        }
        // Returns false for every item, including the handled ones, rather than deferring to the
        // superclass.
        return false;
    }

    /**
     * Builds the dialog view from the URL layout, relabels its text for feeds and prefills the
     * field when a url is given. The paste button and AddRssDialogCallback both get this same
     * field, and the paste button only acts when url is null.
     */
    private void showAddRssDialog(String url) {
        LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.url_open_dialog, null);
        TextView tx = (TextView)view.findViewById(R.id.url_open_textview);
        tx.setText(R.string.add_rss_dialog_summory);
        final EditText text = (EditText)view.findViewById(R.id.url_edit_text);
        if (url != null) {
            text.setText(url);
        }
        ImageView pasteImage = (ImageView)view.findViewById(R.id.paste_button);
        pasteImage.setOnClickListener(new PasteUrlClickListener(this, url, text));
        new MaterialDialog.Builder(this)
                .title(R.string.add_rss_dialog_title)
                .customView(view, false)
                .positiveText(R.string.open_download)
                .negativeText(R.string.cancel)
                .callback(new AddRssDialogCallback(this, text))
                .show();
    }

    public String getClipboardText() {
        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        // Having no primary clip gives null, which the paste handler treats as nothing to paste.
        if (!cm.hasPrimaryClip()) {
            return null;
        }
        return cm.getText().toString();
    }

    public void updateItems(ArrayList value) {
        adapter.clear();
        // Entries are cast to Bundle unchecked, and clearing first makes the list match the given
        // array exactly.
        for (Bundle item : (ArrayList<Bundle>)value) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Bundle item = (Bundle)adapter.getItem(position);
        // rss_is_error reads as false when absent, so such bundles open the items screen.
        if (!item.getBoolean("rss_is_error")) {
            Intent intent = new Intent(this, RssItemsActivity.class);
            // The whole bundle is passed on, and RssItemsActivity reads rss_name and rss_id from
            // it.
            intent.putExtra("rss_info", item);
            startActivity(intent);
        } else {
            // The error text is placed into the summary string, and the yes/no choice goes to
            // RssErrorDialogCallback along with the bundle.
            String error = item.getString("rss_error");
            new MaterialDialog.Builder(this)
                    .title(R.string.add_rss_error_dialog_title)
                    .content(getString(R.string.add_rss_error_dialog_summory, error))
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .callback(new RssErrorDialogCallback(this, item))
                    .show();
        }
    }
}
