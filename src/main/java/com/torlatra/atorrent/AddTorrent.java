/*
 * Takes a torrent from the launching intent and lets the user review its details and file tabs
 * before handing it to the client service. The source can be a content URI, a file path, a remote
 * URI, a magnet link or a stored id; onCreate loads and parses it into a DownloadInfo unless saved
 * state already holds one. setupTabs then shows either the two tabs or, when the torrent exists or
 * its hash is already saved, an "already in list" dialog. For a magnet, fetchMetadata adds the
 * torrent and starts it in metadata mode, and onStateChanged later rereads the torrent file and
 * refreshes both fragments. finishWithResult adds or cancels the torrent through clientService and
 * returns proceed to the caller; the static instance is cleared when the activity closes.
 */
package com.torlatra.atorrent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.code.dvsrc.ThemeUtils;
import com.torlatra.atorrent.utils.FileUtils;
import com.torlatra.atorrent.utils.MagnetLinkCheck;
import com.torlatra.atorrent.utils.PreferenceUtils;
import com.torlatra.atorrent.utils.SizeFormat;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.MetaInfo.ParsedMetaInfo;
import com.torlatra.torrent.prof.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class AddTorrent extends SherlockFragmentActivity implements ClientService.TorrentEventListener, TorrentSource
{
	/**
	 * Static pointer to the live activity, set in onCreate and cleared by closeActivity and
	 * finish; the destination button listener, setupTabs and confirmLowSpace read it, so it is
	 * null once the activity is closing.
	 */
	public static AddTorrent instance;
	/**
	 * Request code sent with the folder dialog so the fragment can recognise the returned
	 * destination folder.
	 */
	public static int folderRequestCode = 400;
	/**
	 * Uri of the saved torrent whose hash matched, filled by matchesSavedHash and carried across
	 * recreation in both modes.
	 */
	String existingUri;
	
	ClientService.ClientConnection clientService;
	Menu menu;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The dark theme is used only when the setting is 1 and the platform offers it; setTheme
		// has to run before super.onCreate to affect the inflated views.
		int theme;
		if (MainView.themeSetting == 1 && ThemeUtils.isDarkThemeAvailable(this))
			theme = R.style.Theme_aTorrent_Dark;
		else
			theme = R.style.Theme_aTorrent_Light;
		setTheme(theme);
		super.onCreate(savedInstanceState);
		instance = this;
		// The API level is saved so a recreated activity keeps the value it first read.
		if (savedInstanceState != null)
			apiVersion = savedInstanceState.getInt("ver_api");
		else 
			apiVersion = Build.VERSION.SDK_INT;
		// Default folder from preferences, falling back to Download on external storage; a
		// restored non-double state overwrites it below.
		folder = MainView.getPreferences(this).getString("default_folder", 
			Environment.getExternalStorageDirectory().getPath().toString() + "/Download");
		if (savedInstanceState != null)
		{
			isDouble = savedInstanceState.getBoolean("is_double");
			downloadInfo = savedInstanceState.getParcelable("download_info");
			existingUri = savedInstanceState.getString("existing_uri");

			// In double mode only the flag, the info and the existing uri were saved, so
			// selection, folder and metadata flag are not read back.
			if (!isDouble)
			{
				fileInfoStack = savedInstanceState.getParcelable("files_info");
				folder = savedInstanceState.getString("folder");
				downloadMetadata = savedInstanceState.getBoolean("download_metadata");
			}
		}

		// A restored DownloadInfo skips all loading: the service is rebound and the tabs or dialog
		// are rebuilt with the saved double flag.
		if (downloadInfo != null)
		{
			clientService = new ClientService.ClientConnection(getApplicationContext(), this);
			setupTabs(isDouble);
		}

		else
		{
			InputStream torrentFileStream = null;
			ParsedMetaInfo mi = null;
			boolean loaded = false;
			String error = "";
			String errorMessage = "";
				
			Intent intent = getIntent();
			Uri uri = intent.getData();
			// A content URI cannot be opened as a path, so its bytes are copied into the Downloads
			// folder and the URI is swapped for a file URI to that copy.
			if (uri != null && uri.getScheme() != null && uri.getScheme().equals("content"))
			{
				File torrentFile = null;
				try
				{
					torrentFileStream = getContentResolver().openInputStream(uri);

					// keeps the file name
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					// Without a cursor or a name column the copy is named "attached.torrent".
					String name = "attached.torrent";
					if (cursor != null)
					{
						cursor.moveToFirst();
						int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (nameIndex >= 0)
							name = cursor.getString(nameIndex);
						cursor.close();
					}
					// Only the last path segment of the display name is kept, and an empty name,
					// "." or ".." falls back to the default. Example: "a/b/x.torrent" becomes
					// "x.torrent", so the copy lands directly in the folder.
					if (name != null)
					{
						name = new File(name).getName();
						if (name.length() == 0 || name.equals(".") || name.equals(".."))
							name = "attached.torrent";
					}
					String folder = null;
					if (apiVersion > 7)
						folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(); 				
					else
						folder = Environment.getExternalStorageDirectory() + "Download";
					if (name != null && folder != null)
					{
						torrentFile = new File(folder, name);
						FileOutputStream writer = new FileOutputStream(torrentFile);
						
						// Copies in 16 KiB chunks until read returns -1 at end of stream.
						byte[] buffer = new byte[16 * 1024];
						int length = torrentFileStream.read(buffer);
						while (length > 0)
						{
							writer.write(buffer, 0, length);
							length = torrentFileStream.read(buffer);
						}
						writer.close();
					}
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}				
				// If the copy failed, the content URI stays and the scheme check below sends it to
				// UriStreamLoader like a remote URI.
				if (torrentFile != null && torrentFile.exists()) 
					uri = Uri.fromFile(torrentFile);
			}

			if (intent.getExtras() != null)
				fromMain = intent.getExtras().getBoolean("from_main", false);

			// A URI is parsed into a DownloadInfo. Without one, the "id" extra (-1 if absent)
			// selects the download; with nothing to load, the error dialog below opens.
			if (uri != null)
			{
				try
				{
					// Any IllegalArgumentException here leads to the error dialog; the short text
					// depends on whether the string looks like a magnet link.
					downloadInfo = new DownloadInfo(uri.toString());
				} catch (IllegalArgumentException e)
				{
					if (MagnetLinkCheck.isMagnetLink(uri.toString()))
						error = "Incorrect magnet link";
					else
						error = "Unknown error";
					errorMessage = e.getMessage();

					e.printStackTrace();
				}
			}
			else
				downloadInfo = new DownloadInfo(intent.getIntExtra("id", -1));

			if (uri != null && error.length() == 0)
			{
				String scheme = uri.getScheme();
				// Any scheme other than "file" (content, http and so on) is fetched by
				// UriStreamLoader, blocking on get(); a magnet needs no stream. A null or empty
				// scheme, or "file", is opened as a local path.
				if (scheme != null && !scheme.equals("file") && scheme.length() != 0)
				{
					if (!downloadInfo.isMagnet())
					{
						try
						{
							torrentFileStream = (InputStream) (new UriStreamLoader(this).
									execute(uri.toString())).get();
						} catch (InterruptedException e)
						{
							e.printStackTrace();
							torrentFileStream = null;
						} catch (ExecutionException e)
						{
							e.printStackTrace();
							torrentFileStream = null;
						}
					}
					else
						torrentFileStream = null;
				}
				else
				{
					File torrentFile = new File(uri.getPath());
					try
					{
						torrentFileStream = new FileInputStream(torrentFile);
					} catch (FileNotFoundException e)
					{
						error = "File not found";
						errorMessage = e.getMessage();
						e.printStackTrace();
						torrentFileStream = null;
					}
				}
				// a torrent file (not a magnet link) is parsed here
				if (!downloadInfo.isMagnet() && torrentFileStream != null)
				{
					try
					{
						// get() blocks until the loader task finishes, so the parse result is
						// available on the next line.
						mi = (ParsedMetaInfo) (new MetaInfoLoader(this)).execute(torrentFileStream).get();
						// Parse problems are thrown and caught below; getError is checked as
						// well.
						if (mi != null && mi.getError().length() > 0)
							error = mi.getError();
						
						Log.d("metainfo", "error - " + error);

						torrentFileStream.close();

						if (mi != null)
						{
							downloadInfo = new DownloadInfo(mi, uri.toString());
							loaded = downloadInfo != null;
						}
					} catch (BEncodingException e)
					{
						error = "Torrent is damaged or malformed";
						errorMessage = "Invalid BitTorrent format. " + e.toString();
						e.printStackTrace();
					} catch (IOException e)
					{
						error = "I/O error: ";
						errorMessage = e.getMessage();
						e.printStackTrace();
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					} catch (ExecutionException e)
					{
						e.printStackTrace();
					}

				}
			}
			// Proceeds when a torrent was parsed or the source is a magnet, and no error text was
			// set. An interrupted or failed loader sets no error but leaves loaded false, so a
			// non-magnet still reaches the dialog.
			if ((loaded || (downloadInfo != null && downloadInfo.isMagnet())) && error.length() == 0)
			{
				MainView.setRefreshEnabled(this, false);

				clientService = new ClientService.ClientConnection(getApplicationContext(), this);
				// The info hash comes from the magnet link or the parsed metainfo; a match with a
				// saved hash makes setupTabs show the already-in-list dialog.
				byte[] torrentHash = downloadInfo.isMagnet() ? downloadInfo.getMagnetLink().getInfoHash() : mi.getInfoHash(); 
				setupTabs(matchesSavedHash(torrentHash));
			}
			else
			{
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error))
				.setMessage(getString(R.string.unable_to_open_uri,uri, error, errorMessage))
				       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				        	   closeActivity();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	int apiVersion;
	
	DownloadInfo downloadInfo;
	
	/**
	 * Builds the add screen or the duplicate dialog; isDouble records which path was taken so that
	 * onSaveInstanceState and onRestoreInstanceState know what exists.
	 */
	private void setupTabs(boolean is_double)
	{
		setTitle(R.string.menu_item_add_torrent);
		isDouble = downloadInfo.isExisting() || is_double;
		if (!downloadInfo.isExisting() && !is_double)
		{
			setContentView(R.layout.add_torrent);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			if(!new File(Environment.getExternalStorageDirectory().getPath().toString(), "Download").exists())
				new File(Environment.getExternalStorageDirectory().getPath().toString(), "Download").mkdir();
			
			File sdPath = Environment.getExternalStorageDirectory();
			// Free space is measured at the chosen folder, or the storage root if none. lowSpace
			// is true when required bytes exceed it, e.g. 700 MB needed with 500 MB free.
			freeSpace = FileUtils.getFreeSpace(folder == null ? sdPath.getAbsolutePath() : folder);
		
			// A restored file selection's size takes precedence over the full torrent size.
			requiredSpace = (fileInfoStack == null) ? downloadInfo.getTotalSize() : instance.fileInfoStack.getSelectedSize();

			lowSpace = requiredSpace > freeSpace;

			if (fileInfoStack == null)
				fileInfoStack = downloadInfo.getFileInfoStack();

			tabHost = (TabHost) findViewById(R.id.tabhostDetails);
			tabHost.setup();
			
			pager = (ViewPager) findViewById(R.id.pager);
			tabsAdapter = new TabPagerAdapter(this, tabHost, pager);

			TabSpec details = tabHost.newTabSpec("details").
					setIndicator(getString(R.string.tab_details));
			tabsAdapter.addTab(details, DetailsFragment.class, null);


			TabSpec files = tabHost.newTabSpec("files").
					setIndicator(getString(R.string.tab_files));
			tabsAdapter.addTab(files, FilesFragment.class, null);
			
			// Below API 14 each tab title gets the theme's main text color (black if unset), below
			// API 11 an extra 10 px bottom padding, and every tab a custom background.
			if (apiVersion < 14)
			{
				TypedArray a = getTheme().obtainStyledAttributes(new int[] {R.attr.main_text_color});
					for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) 
					{
			        TextView tvTab = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); 
			        if (tvTab != null)
			        {
			        	tvTab.setTextColor(a.getColor(0, Color.BLACK));
			        	if (apiVersion < 11)
			        		tvTab.setPadding(0, 0, 0, 10);
			        }
					 tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_background);
			        }
				TextView tvTab = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title);
				if (tvTab != null)
					tvTab.setTextColor(a.getColor(0, Color.BLACK));
			}
	
			if (downloadInfo.isMagnet())
				isMagnet = true;
		}
		
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.already_in_list))
			.setMessage(downloadInfo.toString()).setPositiveButton(getString(R.string.open_details), 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// Opens TorrentDetail for the existing torrent id, then closes this screen.
					Intent intent = new Intent(instance, TorrentDetail.class);
					intent.putExtra("tor_id", downloadInfo.getId());
					intent.putExtra("isFromAdd", true);
					startActivity(intent);
					
					closeActivity();
				}				
			}).setNegativeButton(getString(R.string.cancel), 
					new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						closeActivity();
					}
			});
	
			AlertDialog dialog = builder.create();		
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	/**
	 * Ends the activity without the MainView launch that finish() performs, unless MainView asked
	 * to reopen on cancel; then MainView is brought up and a BackgroundCleanup thread is started.
	 */
	public void closeActivity()
	{
		instance = null;
		super.finish();
		
		if (MainView.instance != null && MainView.instance.reopenOnCancel)
		{
			Intent intent = new Intent(this, MainView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			(new Thread(new BackgroundCleanup(this))).start();
		}
	}
	
	/**
	 * Brings MainView forward with single-top before finishing, so every proceeding path returns
	 * to it.
	 */
	@Override
	public void finish()
	{
		Intent intent = new Intent(this, MainView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		instance = null;
		super.finish();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.w("addtorrent", "onStart Activity");
	}

	static final String IS_MAGNET = "is_magnet";
	
	DownloadInfo.FileInfoStack fileInfoStack;
	TabHost tabHost;
	ViewPager pager;
	TabPagerAdapter tabsAdapter;

	static final String FOLDER = "folder";
	
	String folder;

	static final String CURRENT_TAB = "current_tab";
	
	long freeSpace;
	long requiredSpace;

	boolean lowSpace = false;
	
	/**
	 * In double mode only the flag and existing uri are written; onCreate reads back the same
	 * split.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_double", isDouble);
		if (!isDouble)
		{ 	
			TabHost tabHost = (TabHost) findViewById(R.id.tabhostDetails);
			if (tabHost != null)
				outState.putInt(CURRENT_TAB, tabHost.getCurrentTab());
			outState.putInt("ver_api", apiVersion);
			outState.putParcelable("files_info", fileInfoStack);
			outState.putString(FOLDER, folder);
			outState.putBoolean("download_metadata", downloadMetadata);
			outState.putParcelable("download_info", downloadInfo);
			outState.putBoolean(IS_MAGNET, isMagnet);
		}
		outState.putString("existing_uri", existingUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate and onStart, so the tab host built by setupTabs can already be
		// looked up.
		if (!isDouble)
		{ 	
			if (savedInstanceState.containsKey(CURRENT_TAB))
				((TabHost) findViewById(R.id.tabhostDetails)).setCurrentTab(savedInstanceState.getInt(CURRENT_TAB));

			// A metadata fetch still running is shown again: menu item hidden, progress bar
			// visible, destination button disabled.
			if (downloadMetadata)
			{
				if (menu != null)
					menu.findItem(R.id.downmetadata).setVisible(false);
				((LinearLayout) findViewById(R.id.progressbarLayout)).setVisibility(View.VISIBLE); 
				Button destinationChangeButton = (Button) DetailsFragment.instance.rootView.findViewById(R.id.destination_change_button);
				destinationChangeButton.setEnabled(false);
			}
			
			this.isMagnet = savedInstanceState.getBoolean(IS_MAGNET);
			
			// do not do the following lines if in double mode
			if (!downloadInfo.isMagnet() && isMagnet)
			{
				if (menu != null)
					menu.findItem(R.id.downmetadata).setVisible(false);
				((LinearLayout) findViewById(R.id.progressbarLayout)).setVisibility(View.GONE); 
				if (!downloadMetadata)
					clientService = new ClientService.ClientConnection(getApplicationContext(), this);
						
				requiredSpace = (fileInfoStack == null) ? downloadInfo.getTotalSize() : fileInfoStack.getSelectedSize();
				lowSpace = requiredSpace > freeSpace;

				DownloadInfo.FileInfoStack stack;
				if (fileInfoStack == null)
					stack = downloadInfo.getFileInfoStack();
				else
					stack = fileInfoStack;

				if (stack != null)
					setFileInfo(stack);

				DetailsFragment.instance.refresh();
				FilesFragment.instance.refresh();
			}
		}
	}
	
	private void updateSizeView()
	{
		TextView sizeView = (TextView) findViewById(R.id.size);
		sizeView.setText(downloadInfo.getSizeText());
	}

	/**
	 * While metadata is being fetched the torrent has already been added, so it is removed before
	 * the cancel result is sent.
	 */
	@Override
	public void onBackPressed()
	{
		if (downloadMetadata)
			deleteMetadata();
		
		downloadMetadata = false;
		finishWithResult(false);
	}

	@Override
	protected void onDestroy()
	{
		if (clientService != null)
			clientService.unbind();
		
		super.onDestroy();
	}

	@Override
	public void onProgressUpdate(float progress, long downloaded)
	{
		downloadInfo.setProgress(progress, downloaded);

		updateSizeView();
	}

	@Override
	public void pauseDownload()
	{
		downloadInfo.pause();
	}

	@Override
	public void onDownloadInfoReady(DownloadInfo received)
	{
		infoReceived = true;
		if (received != null)
			downloadInfo = received;
	}

	boolean infoReceived = false;

	@Override
	public void showLoadError(int loadError)
	{
		String errorMessage = getString(R.string.torrent_file_is_malformed_or_damaged);
		switch(loadError)
		{
			case -3:
				errorMessage = getString(R.string.unamble_to_read_data_from, 
					downloadInfo.getSourcePath());
				break;
			case -1:
				errorMessage = getString(R.string.url_is_malformed, 
					downloadInfo.getSourcePath());
		}
		if (!isFinishing())
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(getString(R.string.error))
			.setMessage(errorMessage).setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int id) 
			{
				closeActivity();
			}});
			AlertDialog alert = bld.create();
			alert.show();
		}
	}
	
	@Override
	public void setDownloadInfo(DownloadInfo info)
	{
		downloadInfo = info;
	}

	@Override
	public int getTorrentId()
	{
		return downloadInfo.getId();
	}

	@Override
	public String getTorrentPath()
	{
		return downloadInfo.getSourcePath();
	}

	boolean isDouble;
	boolean fromMain = false;
	
	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	// true if a torrent with the same hash is already saved; remembers its uri
	boolean matchesSavedHash(byte[] hash)
	{
		boolean found = false;
		SharedPreferences preferences = MainView.getPreferences(this);
		for (String id : PreferenceUtils.getTorrentIds(preferences))
		{
			String savedHash = PreferenceUtils.getValue(preferences, id, "hash");
			if (savedHash != null && FileUtils.toHex(hash).equals(savedHash))
			{
				found = true;
				existingUri = PreferenceUtils.getValue(preferences, id, "uri");
				Long.parseLong(id);
			}
		}
		return found;
	}

	@SuppressWarnings("deprecation")
	public void startDownload()
	{
		// Low space only asks; the confirm dialog's Yes adds the torrent.
		if (lowSpace)
			confirmLowSpace(requiredSpace, freeSpace, getString(R.string.not_enough_free_space,
					SizeFormat.format(freeSpace, 4),
					SizeFormat.format(requiredSpace, 4)));
		else if (fileInfoStack != null && fileInfoStack.getSelectedCount() == 0)
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(getString(R.string.select_at_least_one_file)).setTitle(
					getString(R.string.no_files_selected)).setPositiveButton(
							"OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}});
			AlertDialog alert = bld.create();
			alert.show();
		}
		else
		{
			finishWithResult(true);
		}
		
	}
	
	/**
	 * The question text is appended to title; only the Yes button proceeds, No just dismisses and
	 * leaves the screen open.
	 */
	protected void confirmLowSpace(long required, long free, String title)
	{
		title += getString(R.string.start_anyway_question);
		AlertDialog.Builder bld = new AlertDialog.Builder(instance);
		bld.setMessage(title).setNegativeButton(getString(R.string.no), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						}
		}).setPositiveButton(getString(R.string.yes) + " " + 
				getString(R.string.not_recommended), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finishWithResult(true);
				}
			});
		
		AlertDialog alert = bld.create();
		alert.show();
	}
	
	// starts the torrent so that its metadata gets downloaded
	private void startDownloadNow()
	{
		int[] ids = new int[] {downloadInfo.getId()};
		MainView.instance.serviceConnection.sendCommand(4, ids);
		clientService.setMetadataMode(true);
		downloadInfo.setMetadataMode(true);
		MainView.instance.serviceConnection.getTorrentList().refresh(downloadInfo.getId());
	}
	
	boolean sizeChecked = false, filesChecked = false;
	
	/**
	 * Each flag latches once true across calls; when both hold, a magnet with non-zero free space
	 * and no low space fetches metadata automatically. Example: (true, false) and then (false,
	 * true) triggers the fetch on the second call.
	 */
	public void onPrerequisitesMet(boolean sizeChecked, boolean filesChecked)
	{
		if (!this.sizeChecked)
			this.sizeChecked = sizeChecked;
		if (!this.filesChecked)
			this.filesChecked = filesChecked;
		
		if (this.sizeChecked && this.filesChecked)
			if (downloadInfo.isMagnet() && freeSpace != 0 && !lowSpace)
				fetchMetadata();
	}
	
	/**
	 * With proceed the save path gets a trailing slash, and the torrent data and file selection
	 * are added through the service before MainView is notified; otherwise the service cancels.
	 * The result intent carries proceed, and during a metadata fetch a proceeding call leaves the
	 * activity open to show progress.
	 */
	void finishWithResult(boolean proceed)
	{
		if (proceed)
			downloadInfo.setSavePath(folder + "/"); 
		infoReceived = false;
		if (clientService != null)
		{
			if (proceed)
			{
				clientService.addTorrent(
					downloadInfo.getTorrentData(),
					fileInfoStack);
				if (MainView.instance != null)
					MainView.instance.serviceConnection.onTorrentAdded(downloadInfo.getId());
				
			}
			else
				clientService.cancel();
		}
		
		Intent result = new Intent();
		result.putExtra("proceed", proceed);
		setResult(MainView.ADD_TORRENT_RESULT, result);

		if (!downloadMetadata)
		{
			if (!proceed)
				closeActivity();
			else
				finish();
		}
		else
		{
			// deleted at the back press in case of metadata
			if (proceed == false)
				closeActivity();
		}
	}

	public boolean downloadMetadata = false, isMagnet = false;

	Handler handler = new Handler();

	/**
	 * Required space is recomputed from the selected files, so lowSpace and the details fragment's
	 * count follow the current selection.
	 */
	public void setFileInfo(DownloadInfo.FileInfoStack fileInfoStack)
	{
		this.fileInfoStack = fileInfoStack;
		
		int selected = fileInfoStack.getSelectedCount();
		int full = fileInfoStack.getFileCount();
		requiredSpace = this.fileInfoStack.getSelectedSize();
		lowSpace = requiredSpace > freeSpace;
		DetailsFragment.instance.setFileCount(selected, full);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.add_torrent_menu, menu);
		this.menu = menu;
		// The metadata item is shown only for a magnet whose metadata is not already being
		// fetched.
		if (!downloadMetadata && downloadInfo != null)
			if (downloadInfo.isMagnet())
				this.menu.findItem(R.id.downmetadata).setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		boolean success = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				break;
			}
			case R.id.downmetadata:
			{
				fetchMetadata();
				break;
			}
			case R.id.start:
			{
				// During a metadata fetch the torrent is already added, so Start only leaves
				// metadata mode and finishes; otherwise startDownload runs its checks. In both
				// cases MainView stops reopening on cancel.
				if (downloadMetadata)
				{
					(new int[1])[0] = downloadInfo.getId();
					clientService.setMetadataMode(false);
					downloadInfo.setMetadataMode(false);
					if (MainView.instance != null)
						MainView.instance.serviceConnection.getTorrentList().refresh(downloadInfo.getId());
					finish();
				}
				else
					startDownload();
				
				if (MainView.instance != null)
					MainView.instance.reopenOnCancel = false;
				
				break;
			}
			default:
			{
				success = false;
				break;
			}
		}
		return success;
	}
	
	/**
	 * downloadMetadata is set before startDownload, so finishWithResult(true) adds the torrent
	 * without closing the screen; startDownloadNow then starts it in metadata mode. Progress stays
	 * visible and the destination button locked until onStateChanged.
	 */
	public void fetchMetadata()
	{
		downloadMetadata = true;
		if (menu != null)
			menu.findItem(R.id.downmetadata).setVisible(false);
		((LinearLayout) findViewById(R.id.progressbarLayout)).setVisibility(View.VISIBLE);
		Button destinationChangeButton = (Button) DetailsFragment.instance.rootView.findViewById(R.id.destination_change_button);
		destinationChangeButton.setEnabled(false);
		startDownload();
		
		startDownloadNow();
	}

	public void onStateChanged(int state)
	{
		if (state == 8) // metadata is set
		{
			downloadMetadata = false;
			if (menu != null)
				menu.findItem(R.id.downmetadata).setVisible(false);
			((LinearLayout) findViewById(R.id.progressbarLayout)).setVisibility(View.GONE);

			// The info is reloaded from MainView's downloads before the fetched torrent is
			// removed, then the file at its source path is parsed to rebuild the info with full
			// file data.
			downloadInfo = MainView.getDownloads().findById(downloadInfo.getId());
			
			deleteMetadata();
			
			Button destinationChangeButton = (Button) DetailsFragment.instance.rootView.findViewById(R.id.destination_change_button);
			destinationChangeButton.setEnabled(true);
			
			clientService = new ClientService.ClientConnection(getApplicationContext(), this);
			
			InputStream torrentFileStream = null;;

			File torrentFile = new File(downloadInfo.getSourcePath());
			try
			{
				torrentFileStream = new FileInputStream(torrentFile);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			
			if (torrentFileStream != null)
			{
				try
				{
					ParsedMetaInfo mi = (ParsedMetaInfo) (new MetaInfoLoader(this)).execute(torrentFileStream).get();
					torrentFileStream.close();
					if (mi != null)
						downloadInfo = new DownloadInfo(mi, downloadInfo.getSourcePath());
				} catch (BEncodingException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				}
			}
			
			// Space and file selection are recomputed from the rebuilt info, since a magnet had no
			// file list before.
			requiredSpace = (fileInfoStack == null) ? downloadInfo.getTotalSize() : fileInfoStack.getSelectedSize();
			lowSpace = requiredSpace > freeSpace;

			DownloadInfo.FileInfoStack stack;
			if (fileInfoStack == null)
				stack = downloadInfo.getFileInfoStack();
			else
				stack = fileInfoStack;

			if (stack != null)
				setFileInfo(stack);
			
			DetailsFragment.instance.refresh();
			FilesFragment.instance.refresh();
			
		}
	}

	public int getInfoId() { return downloadInfo.getId(); }
	
	/**
	 * Removes the torrent from the service list (with 1 as second argument), from the client
	 * connection and from MainView; MainView.instance and clientService must both be non-null.
	 */
	private void deleteMetadata()
	{
		int[] ids = new int[] {downloadInfo.getId()};
		Log.d("delete_metadata", "Delete in addTorrent " + ids[0]);
		MainView.instance.serviceConnection.removeTorrents(ids, 1);
		clientService.deleteTorrent();
		MainView.instance.removeTorrent(ids[0], true);
	}

	/**
	 * Only free space is remeasured at the new folder; required space is kept and compared again.
	 */
	public void setFolderPath(String path)
	{
		folder = path;
		freeSpace = FileUtils.getFreeSpace(instance.folder);
		lowSpace = requiredSpace > freeSpace;
	}
}
