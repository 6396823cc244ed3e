/*
 * Lists the items of one feed, whose name and id come from the intent's rss_info bundle, and
 * routes taps on them. An RssServiceClient for that feed id is created in onStart and released in
 * onStop. updateItems replaces the list contents with whatever it is given. Torrent and magnet
 * links go to AddTorrent, and other links open in a browser.
 */
package com.torlatra.torrent.prof;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.bitTorrent.RssItem;
import com.torlatra.torrent.prof.ClientService.RssServiceClient;

import java.util.ArrayList;
import java.util.Locale;

public class RssItemsActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    int rssId;
    RssServiceClient service;
    RssItemAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_items);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle rssInfo = getIntent().getBundleExtra("rss_info");
        setTitle(rssInfo.getString("rss_name"));
        rssId = rssInfo.getInt("rss_id");
        adapter = new RssItemAdapter(this, R.layout.rss_item,
                new ArrayList<RssItem>());
        ListView list = (ListView)findViewById(R.id.rss_items_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // A bundle without rss_id reads as 0, so it also closes the screen, after the list has
        // already been set up.
        if (rssId == 0) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.delete_rss:
                // Deletes the feed through the client created in onStart, then closes the screen.
                service.deleteRss();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh client is built on each start, bound to the id read in onCreate.
        service = new RssServiceClient(this, rssId);
    }

    @Override
    protected void onStop() {
        service.unbind();
        service = null;
        super.onStop();
    }
    public void updateItems(ArrayList value) {
        adapter.clear();
        // The list is cast unchecked to RssItem elements; any other element type throws
        // ClassCastException inside the loop.
        for (RssItem item : (ArrayList<RssItem>)value) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        RssItem item = (RssItem)adapter.getItem(position);
        String link = item.getUrl();
        String ext = null;
        // The extension is the text after the last dot, lower-cased with a fixed locale, so
        // "a.TORRENT" gives "torrent". A link with no dot relies on the magnet check alone.
        int lastPoint = link.lastIndexOf('.');
        if (lastPoint != -1) {
            ext = link.substring(lastPoint + 1).toLowerCase(Locale.US);
        }
        // A magnet link is accepted whatever its extension; for example "x.torrent?a=1" gives ext
        // "torrent?a=1", so it goes to the browser unless it is a magnet.
        if ((ext != null && ext.equals("torrent")) || MagnetLink.isMagnet(link)) {
            Intent intent = new Intent(this, AddTorrent.class);
            intent.setData(Uri.parse(link));
            intent.putExtra("from_main", true);
            startActivity(intent);
        } else {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try {
                startActivity(urlIntent);
            } catch (ActivityNotFoundException e) {
                Toast t = Toast.makeText(this, "Browser not found", Toast.LENGTH_LONG);
                t.show();
            }
        }
    }
}
