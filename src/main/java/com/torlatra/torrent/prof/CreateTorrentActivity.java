/*
 * Lets the user pick a source file or folder, shows its file count and total size, and collects
 * trackers, web seeds, comment, name and piece size for a torrent. The source comes from
 * FileDialog, and onActivityResult then fills the path view and the name field and calls
 * updateFileInfo. A CreateTorrentClient exists only between onStart and onStop. The create menu
 * item hands all form values to that client and finishes the activity.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.torrent.prof.ClientService.CreateTorrentClient;

import java.io.File;
import java.util.ArrayList;

public class CreateTorrentActivity extends ActionBarActivity {
	
	/**
	 * Request code given to startActivityForResult and checked in onActivityResult to recognise
	 * the source picker's reply.
	 */
	public static int selectSourceRequest = 347;
	
	TextView filesFolderView;
	Spinner piecesSizeSpinner;
	String[] piecesSizeValues;
	Menu optionsMenu;
	
	CreateTorrentClient torrentServiceClient;
	File sourceFile;
	long totalSize = 0;
	int fileCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_torrent);
		
		filesFolderView = (TextView) findViewById(R.id.files_folder);
		
        Button changeButton = (Button) findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateTorrentActivity.this, FileDialog.class);
				intent.putExtra("action", CreateTorrentActivity.this.getResources().getString(R.string.select_source).toString());
				// The picker starts in the saved default_folder preference, or in the Download
				// folder of external storage when none is stored.
				intent.putExtra("path", MainView.getAppPreferences(CreateTorrentActivity.this).getString("default_folder", Environment.getExternalStorageDirectory().getPath().toString() + "/Download"));
				intent.putExtra("rememberRequired", true);
				intent.putExtra("create_torrent", true);
				startActivityForResult(intent, selectSourceRequest);
			}
		});
        
        // Labels come from pieces_size_text and values from pieces_size_values, matched by
        // position, so both arrays need the same order and length, and each value must parse as an
        // int.
        piecesSizeValues = getResources().getStringArray(R.array.pieces_size_values);
        piecesSizeSpinner = (Spinner) findViewById(R.id.pieces_size);
        ArrayAdapter<CharSequence> pSizeAdapter = ArrayAdapter.createFromResource(this, R.array.pieces_size_text, android.R.layout.simple_spinner_item);
        pSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        piecesSizeSpinner.setAdapter(pSizeAdapter);
        
        String curAutoTrackers = MainView.getAppPreferences(this).getString("autotrackers", "");
        EditText trackersEdit = (EditText) findViewById(R.id.tracker_edit);
        trackersEdit.setText(curAutoTrackers);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The client exists only while the activity is started, because onStop unbinds it and
		// clears the field, so createTorrent must be called between onStart and onStop.
		torrentServiceClient = new CreateTorrentClient(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		torrentServiceClient.unbind();
		torrentServiceClient = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.create_torrent, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.create_torrent:
				String filePath = filesFolderView.getText().toString();
				sourceFile = new File(filePath);
				if (sourceFile.exists()) {
					// trackers are separated by whitespace or line breaks
					String[] curTrackers = ((EditText)findViewById(R.id.tracker_edit)).getText().toString().split("((\\s)|(\\n))+");
					
					String urlList = "";
					ArrayList<String> urls = new ArrayList<String>();
					for (String url : curTrackers) {
						// Only tokens that isValidHostOrUrl accepts are passed on as trackers; web
						// seeds below are passed as split, without that check.
						if (TorrentUtils.isValidHostOrUrl(url)) {
							urlList += url + " ";
							urls.add(url);
						}
					}
					String[] uris = urls.toArray(new String[urls.size()]);
					
					String[] curWebSeeds = ((EditText) findViewById(R.id.web_seeds_edit)).getText().toString().split("((\\s)|(\\n))+");
					String curComment = ((EditText) findViewById(R.id.comment_edit)).getText().toString();
					String curName = ((EditText) findViewById(R.id.name_edit)).getText().toString();
					// The spinner position indexes the parallel values array, and the parent
					// directory of the source is passed alongside its full path.
					torrentServiceClient.createTorrent(filePath, sourceFile.getParent(), curName, uris, curWebSeeds, curComment, Integer.parseInt(piecesSizeValues[piecesSizeSpinner.getSelectedItemPosition()]));
					this.finish();
				} else {
					Toast.makeText(this, "torrent no created: select source folder or file", Toast.LENGTH_SHORT).show();
				}
				
				break;

			default:
				break;
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so any reply that carries data with this request code
		// updates the form.
		if (requestCode == selectSourceRequest && data != null) {
			String path = data.getStringExtra("path");
			// Fills the path, refreshes the count and size, then sets the torrent name to the last
			// path segment, e.g. /sdcard/Download/movies gives movies.
			filesFolderView.setText(path);
			updateFileInfo(path);
			((EditText) findViewById(R.id.name_edit)).setText(new File(path).getName());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateFileInfo(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			// Reset before calculateSize because that method only increments fileCount as it finds
			// files.
			fileCount = 0;
			totalSize = calculateSize(file);
		} else {
			fileCount = 1;
			totalSize = file.length();
		}
		((TextView)findViewById(R.id.files_count)).setText(getString(R.string.create_torrent_files_count, fileCount));
		((TextView) findViewById(R.id.files_size)).setText(FileSize.fromBytes(totalSize, 3).format());
		findViewById(R.id.files_info_layout).setVisibility(View.VISIBLE);
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the path text survives recreation; the count and size shown by updateFileInfo are
		// not saved.
		outState.putString("path", filesFolderView.getText().toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		filesFolderView.setText(savedInstanceState.getString("path"));
	}
	
	// sums file sizes recursively and counts the files found
	private long calculateSize(File dir) {
		// Example: a folder holding a.txt of 10 bytes and sub/b.bin of 20 bytes returns 30 and
		// adds 2 to fileCount; directories add no size or count themselves.
		long length = 0;
		if (dir.exists()) {
			Log.i("select_dir", dir.getPath());
			File[] files = dir.listFiles();
			// listFiles returns null when the directory can't be read, and that case is treated as
			// empty.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						length += calculateSize(files[i]);
					} else {
						length += files[i].length();
						fileCount++;
					}
				}
			}
		}
		return length;
	}
	
}
