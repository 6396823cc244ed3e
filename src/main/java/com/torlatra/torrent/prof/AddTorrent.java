/*
 * Shows a torrent file, web URL, magnet link or stored download for review before it is added to
 * the download list. onCreate resolves the input: it restores saved state, or reads the intent URI
 * (copying content-URI data into a downloads folder when no readable file is behind it), fetches
 * http/https URLs on a background thread, or builds the download from an "id" extra.
 * loadTorrentInfo parses torrent files through LibTorrent and checks for duplicates. setupTabs
 * then measures free and required space and the FAT file-size limit and builds the details and
 * files tabs. startDownload and finishWithResult hand the download to the service client or
 * abandon it. Magnet links can fetch metadata first through enableMetadataDownload and
 * onMetadataFetched, and the static instance lets fragments and listeners reach this activity.
 */
package com.torlatra.torrent.prof;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.bitTorrent.MetaInfo.BaseTorrent;
import com.torlatra.bitTorrent.TorrentInfo;
import com.torlatra.torrent.prof.ClientService.TorrentServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class AddTorrent extends ActionBarActivity implements AddTorrentCallback{
	
	/**
	 * Selected files larger than this many bytes (2^32 = 4294967296) set hasUnsupportedFileSize
	 * when the destination is FAT. A selected 5 GB file (5368709120 bytes) sets the flag; a file
	 * of exactly 4294967296 bytes does not, because the test is strictly greater.
	 */
	public static final double UNSIGNED_INT_LIMIT = Math.pow(2, 32);
	/**
	 * Request code that DestinationClickListener uses when it opens the folder picker.
	 */
	public static int REQUEST_CODE_DESTINATION = 400;
	
	/**
	 * Set in onCreate and cleared in closeActivity and finish. Fragments, click listeners,
	 * showSpaceWarning and setFolder reach the open activity through it, so it is null while no
	 * AddTorrent is open.
	 */
	static public AddTorrent instance = null;
    TorrentServiceClient serviceClient;
    /**
     * notEnoughSpace is recomputed as requiredSpace > freeSpace each time either side changes: in
     * setupTabs, setFilesInfo, setFolder, after metadata arrives and on restore.
     */
    boolean notEnoughSpace = false;
    long freeSpace;
    long requiredSpace;
    Uri uri;
    DownloadInfo info;
    boolean infoChanged = false;
    boolean fromMainView = false;
    boolean isDuplicate = false;
    ViewPagerWithStopPaging pager;
    TabHost tabHost;
    TabsPagerAdapter tabsAdapter;
    /**
     * Destination folder. It starts from the "default_folder" preference and is replaced by
     * restored state or setFolder. A separator is appended when it is handed to the download.
     */
    String folder = null;
    Handler handler = new Handler();
    /**
     * File list with the user's selection. It stays null until setupTabs copies it from info,
     * unless it was restored from saved state.
     */
    FileInfoStack filesInfo = null;
    /**
     * An empty string means no error. A non-empty message makes onCreate or loadTorrentInfo show
     * the error dialog instead of the tabs, and it is saved across recreation.
     */
    String errorMessage = "";
    boolean isFatVolume = false;
    boolean hasUnsupportedFileSize = false;
    Handler messageHandler = new Handler(new ErrorMessageHandler(this));

	Menu optionsMenu;
	/**
	 * True while a magnet's metadata is being fetched through a started torrent. It changes how
	 * back, the start item and finishWithResult close the activity.
	 */
	public boolean downloadMetadata = false;
	public boolean isMagnet = false;
	String existingUri;
	boolean downloadUrl = false;
	
	/**
	 * These three flags are latched by onTabReady: once one is true it stays true.
	 */
	boolean infoReady = false;
	boolean filesReady = false;
	boolean destinationReady = false;
	
	/**
	 * Kept in saved state so a recreated activity uses the same API-level branches. Otherwise it
	 * is taken from the running SDK.
	 */
	int apiLevel;
	
	/**
	 * Clears instance and finishes. Only when MainView is handling an intent URI does it also
	 * bring MainView to the front with SINGLE_TOP and start FinishAfterDelayTask on a new thread.
	 */
	public void  closeActivity()
	{
		instance = null;
		super.finish();
		
		if(MainView.instance != null && MainView.instance.handlingIntentUri)
		{
			Intent openActivity = new Intent(AddTorrent.this, MainView.class);
			openActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(openActivity);
			new Thread(new FinishAfterDelayTask(this)).start();			
		}
	}

	/**
	 * Unlike closeActivity, this always brings MainView to the front with SINGLE_TOP before
	 * finishing. It is used after a successful add and when the metadata download is started.
	 */
	@Override
	public void finish()
	{
		Intent openActivity = new Intent(AddTorrent.this, MainView.class);
		openActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(openActivity);
		instance = null;
		super.finish();
	}
	
	/**
	 * Reads the DATA column of the first row the content resolver returns. The result is null when
	 * there is no cursor, when the column is missing, or when reading throws a SQLite or index
	 * exception.
	 */
	protected String getPathFromUri(Uri contentUri) 
	{
		String path = null;
		Log.i("get_path_from_content", "get_path_from_content : " + contentUri);
		
		String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null)
        	return null;
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        // The moveToFirst result is ignored. On an empty cursor getString throws
        // CursorIndexOutOfBoundsException, which is caught below and leaves path null.
        cursor.moveToFirst();
        
        try
        {
        	if (column_index >= 0)
        		path = cursor.getString(column_index);
        }
        catch(SQLiteException sqliteException)
        {
        }
        catch(CursorIndexOutOfBoundsException cursorException)
        {
        }
        
        cursor.close();
        return path;
    }  
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {

    	// The theme must be set before super.onCreate and setContentView so that the inflated
    	// layout uses it.
    	if(MainView.themeMode == 1)
    		setTheme(R.style.Theme_aTorrent_Dark );
    	else
    		setTheme(R.style.Theme_aTorrent_Light);
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_torrent);
        instance = this;

        apiLevel = (savedInstanceState != null) ? savedInstanceState.getInt("ver_api"): Build.VERSION.SDK_INT;
        // Default destination: the "default_folder" preference, or else a "Download" folder under
        // external storage.
        folder = MainView.getAppPreferences(this).getString("default_folder", Environment.getExternalStorageDirectory().getPath().toString() + "/Download");
        
		// errorMessage is restored first; if it is set, only the error dialog is shown again. A
		// duplicate keeps just info and existingUri, because onSaveInstanceState writes the other
		// keys only for non-duplicates.
		if(savedInstanceState != null)
		{
			errorMessage = savedInstanceState.getString("err_message");
			uri = savedInstanceState.getString("uri_string") != null ? Uri.parse(savedInstanceState.getString("uri_string")) : null;

			if(errorMessage.length() > 0)
			{
				showErrorDialog();
				return;
			}
			
			isDuplicate = savedInstanceState.getBoolean("is_double");
			info = savedInstanceState.getParcelable("download_info");
			existingUri = savedInstanceState.getString("existing_uri");
			
			if (!isDuplicate) 
			{	
				filesInfo = savedInstanceState.getParcelable("files_info");
				folder = savedInstanceState.getString("folder");
				downloadMetadata = savedInstanceState.getBoolean("download_metadata");
				downloadUrl = savedInstanceState.getBoolean("download_url");
			}
		}
		
		// info is only non-null here after a restore. An interrupted URL fetch is restarted from
		// info's URI; otherwise the service client and the tabs are rebuilt, using the saved
		// duplicate flag.
		if(info != null)
		{			
			if(!downloadUrl)
			{				
				serviceClient =  new TorrentServiceClient(getApplicationContext(), this);				
				setupTabs(isDuplicate);
			}
			else fetchTorrentFromUrl(info.getUri());
		}
		else
		{			
		    Intent intent = getIntent();
		    uri = intent.getData();
		    
		    // For content URIs, the first attempt is a real file path from the media DATA column.
		    if(uri != null && uri.getScheme() != null && uri.getScheme().equals("content"))
		    {
		    	File file = null;
		    	String dataPath = getPathFromUri(uri);
		    	
		    	if(dataPath != null) file = new File(dataPath);
		    	
		    	// No readable file behind the content uri: copy its data to the downloads folder
		    	if(file == null || !file.exists())
		    	{
		            	InputStream attachment = null;
		                String torrentFileName = null;
		                String path = dataPath;
		                
		                try {
		                    attachment = getContentResolver().openInputStream(uri);
		                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		                    if (cursor != null) {
		                        cursor.moveToFirst();
		                        torrentFileName = "attached.torrent";
		                        int nameCol = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
		                        if(nameCol >= 0)
		                            torrentFileName = cursor.getString(nameCol);
		                        	
		                        // Above ECLAIR_MR1 the copy goes to the public Downloads
		                        // directory; on older levels it goes to a "Download" folder under
		                        // external storage.
		                        if(apiLevel > Build.VERSION_CODES.ECLAIR_MR1)
		                        	path = Environment.getExternalStoragePublicDirectory(
			                            Environment.DIRECTORY_DOWNLOADS).toString();
		                        else    
		                        	path = Environment.getExternalStorageDirectory() + "/Download";
		                        cursor.close();
		                    }

		                    file = null;
		                    
		                    // torrentFileName is set only when the query returned a cursor.
		                    // Without one nothing is copied, file stays null and uri remains the
		                    // content URI.
		                    if(torrentFileName != null && path != null)
		                    {
		                    	// baseFileName drops any directories in the display name, so a
		                    	// name such as "../x/a.torrent" is written as "a.torrent" inside
		                    	// path.
		                    	file = new File(path, baseFileName(torrentFileName));
		                    	FileOutputStream out = new FileOutputStream(file);
			                    int read = 0;
			                    byte[] bytes = new byte[1024*16];
			                    try {
			                        // Copies in 16 KB chunks until read returns -1 (end of stream)
			                        // or 0.
			                        while ((read = attachment.read(bytes)) > 0)
			                            out.write(bytes, 0, read);
			                    } finally {
			                        out.close();
			                    }
		                    }
		                    
		                } catch (FileNotFoundException e) {
		                    e.printStackTrace();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                } finally {
		                    try {
		                        if (attachment != null)
		                            attachment.close();
		                    } catch (IOException e) {
		                        e.printStackTrace();
		                    }
		                }
		  
		    	}
		    	
		    	// uri is switched to a file URI only when the copy or the resolved path exists;
		    	// otherwise it stays the content URI.
		    	if(file != null && file.exists())
		    		uri = Uri.fromFile(file);
		    }
		    
		    Bundle extras = intent.getExtras();
		    if(extras != null)
		    	fromMainView = intent.getExtras().getBoolean("from_main", false);
		    
		    if(uri != null)
		    {
			    try
			    {
			    	// A URI that DownloadInfo rejects with IllegalArgumentException becomes an
			    	// error message. The message names a bad magnet link when MagnetLink
			    	// recognises the string as a magnet.
			    	info = new DownloadInfo(uri.toString());	
			    }
			    catch (IllegalArgumentException e)
			    {
					if(MagnetLink.isMagnet(uri.toString())) errorMessage = "Incorrect magnet link";
					else errorMessage = "Unknown error";
					e.printStackTrace();
				}	    	
			
		    }
		    else info = new DownloadInfo(intent.getIntExtra("id", -1));
		    
		    if(errorMessage.length() == 0)
		    {
			    if(uri != null)
			    {
			    	String scheme = uri.getScheme();
			    	// An http or https URI is downloaded on a background thread, and onCreate
			    	// returns before loadTorrentInfo runs.
			    	if(scheme != null && (scheme.equals("http") || scheme.equals("https")))
			    	{
			    		downloadUrl = true;
			    		fetchTorrentFromUrl(uri.toString());
			    		return;
			    	}
			    }
		    }
		    
		    loadTorrentInfo();			
		}
        
        // Rebuilds the options menu so the metadata item reflects info and downloadMetadata. The
        // early returns above skip this.
        supportInvalidateOptionsMenu();
         		
    }

	private static String baseFileName(String name)
	{
		// File.getName keeps only the last path segment. An empty name, "." or ".." fall back to
		// "attached.torrent".
		String base = new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals(".."))
			return "attached.torrent";
		return base;
	}

	/**
	 * Shows the progress layout, then runs TorrentDownloader on a new thread with this activity
	 * and the URL.
	 */
	private void fetchTorrentFromUrl(String sUrl) 
	{
		LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressbarLayout);
		progressLayout.setVisibility(View.VISIBLE);
		
		new Thread(new TorrentDownloader(this, sUrl)).start();
	}


	/**
	 * Only a non-magnet with no error and a URI is parsed: LibTorrent reads the file at uri's
	 * path, and on an empty error the info is rebuilt from that path and the parse result. A
	 * magnet passes with status false. A non-magnet whose parse failed, or that has no URI,
	 * reaches the error dialog. Otherwise the force-exit flag is cleared, a service client is
	 * created, and the tabs are built with a duplicate check on the magnet info hash or the
	 * torrent hash bytes.
	 */
	final void loadTorrentInfo() 
	{
	    boolean status = false;
	    
		if(info != null )
		{
			if(!info.isMagnet())
			{
				if((errorMessage == null || errorMessage.length() == 0))
				{
					if(uri != null)
				    {
						TorrentInfo tInfo = LibTorrent.instance.GetTorrentInfo(uri.getPath());
				    	if(tInfo != null) 
				    	{	
				    		tInfo.load();
				    		if(tInfo.error.length() == 0)
				    		{
				    			info = new DownloadInfo(uri.getPath(), tInfo);
				    			status = true;
				    		}
				    		else errorMessage = tInfo.error;
				    	}
				    	else errorMessage = getString(R.string.get_torrent_info_error);
				    }
					
				}
			}
		}
		
		// Nothing is shown when the activity is already finishing.
		if(!super.isFinishing())
		{
			if((!status && ( info == null || !info.isMagnet())) || (errorMessage != null && (errorMessage == null || errorMessage.length() != 0)))
			{
				showErrorDialog();
				return;
			}
			
			MainView.setForceExit(this, false);
			serviceClient =  new TorrentServiceClient(getApplicationContext(), this);
		    boolean hasEqual;
			if(info.isMagnet())
				hasEqual = isHashSaved(info.getMagnetLink().getInfoHash());
			else hasEqual = isHashSaved((info.getHashBytes()));
			setupTabs(hasEqual);
		}

	}
    
	/**
	 * The message is formatted from uri and errorMessage. Touches outside the dialog don't dismiss
	 * it, so only the OK button or cancelling closes it, through their listeners.
	 */
	void showErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error))
		.setMessage(getString(R.string.unable_to_open_uri, uri, errorMessage, ""))
		.setPositiveButton(getString(R.string.ok), new CancelAndFinishListener(this)).setOnCancelListener(new CancelListener(this));
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();		
	}
	
	/**
	 * A complete download, or one whose hash is already stored, only gets the "already in list"
	 * dialog and returns before any space or tab setup. isDuplicate is saved, so a recreated
	 * activity shows the dialog again.
	 */
	private void setupTabs(boolean hasEqual)
	{
		setTitle(R.string.menu_item_add_torrent);
		
		isDuplicate = info.isComplete() || hasEqual;
		
		if(info.isComplete() || hasEqual)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.already_in_list))
			.setMessage(info.toString())
			.setPositiveButton(getString(R.string.open_details), new OpenMainClickListener(this))
			.setNegativeButton(getString(R.string.cancel), new ResetClickListener(this));
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			return;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// mkdir creates only the last level, so this works only when external storage itself
		// exists.
		File path = new File(Environment.getExternalStorageDirectory().getPath().toString() , "Download");
        if (!path.exists()) 
        	path.mkdir();

        File externalStorage = Environment.getExternalStorageDirectory();
        // Free space is measured at the chosen folder, or at the external storage root when no
        // folder is set.
        freeSpace = TorrentUtils.getAvailableSpace(folder == null ? externalStorage.getAbsolutePath(): folder);
        // Restored selection wins over the full size. For example, with three 1 GB files of which
        // two are selected, requiredSpace is 2 GB, and 1.5 GB free makes notEnoughSpace true.
        requiredSpace = (filesInfo == null) ? info.getTotalSize() : AddTorrent.instance.filesInfo.getSelectedSize();  
        notEnoughSpace = requiredSpace > freeSpace;
        
        if (filesInfo == null)
            filesInfo = info.getFiles();

        // updateLargeFileFlag needs both isFatVolume and filesInfo, so it must run after both are
        // set here.
        isFatVolume = LibTorrent.instance.IsFAT(folder == null ? Environment.getExternalStorageDirectory().getAbsolutePath(): folder);
        
        updateLargeFileFlag();
        
		tabHost = (TabHost) findViewById(R.id.tabhostDetails);
		tabHost.setup();		
		pager = (ViewPagerWithStopPaging) findViewById(R.id.pager);

		// Tabs are added in order: details first, then files.
		tabsAdapter = new TabsPagerAdapter(this, tabHost, pager);
		
		TabHost.TabSpec tab =  tabHost.newTabSpec("details").setIndicator(this.getString(R.string.tab_details));
		tabsAdapter.addTab(tab, TorrentDetailsFragment.class, null);
		tab =  tabHost.newTabSpec("files").setIndicator(this.getString(R.string.tab_files));
		tabsAdapter.addTab(tab, TorrentFilesFragment.class, null);

		// Before ICE_CREAM_SANDWICH, tab titles take the theme's main_text_color (black if the
		// attribute is missing) and a custom background. Titles below HONEYCOMB also get 10 px of
		// bottom padding. The current tab's title is coloured again afterwards.
		if(apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(new int[] {R.attr.main_text_color});

			TextView tText;
			for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++)
			{
				tText = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

				if(tText != null)
				{
					tText.setTextColor(styledAttributes.getColor(0, android.graphics.Color.BLACK));
					
					if(apiLevel < Build.VERSION_CODES.HONEYCOMB)
						tText.setPadding(0,0,0,10);
				}
				
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_background);
			}
			
			tText = (TextView) tabHost.getCurrentTabView().findViewById(android.R.id.title);
			if(tText != null)
				tText.setTextColor(styledAttributes.getColor(0, android.graphics.Color.BLACK));
		}
		
		// isMagnet is saved with the state, so after recreation onRestoreInstanceState can tell
		// that info has changed from a magnet to parsed metadata.
		if(info.isMagnet())
			isMagnet = true;
    }

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	// A duplicate saves only the error, the URI, the duplicate flag and existingUri, which
    	// matches what onCreate reads back for duplicates.
    	outState.putString("err_message", errorMessage);
    	// uri is null when the activity was opened with a stored id only.
    	outState.putString("uri_string", uri != null ? uri.toString() : null);
    	outState.putBoolean("is_double", isDuplicate);
    	
		if(!isDuplicate)
		{
			if(findViewById(R.id.tabhostDetails) != null)
				outState.putInt("current_tab", ((TabHost) findViewById(R.id.tabhostDetails)).getCurrentTab());
			outState.putInt("ver_api", apiLevel);
			outState.putParcelable("files_info", filesInfo);
			outState.putString("folder", AddTorrent.this.folder);
			outState.putBoolean("download_metadata", downloadMetadata);
			outState.putParcelable("download_info", info);
			outState.putBoolean("is_magnet", isMagnet);
			outState.putBoolean("download_url", downloadUrl);
		}
		outState.putString("existing_uri", existingUri);
	}

    /**
     * Runs after onCreate has restored the fields, and does nothing for duplicates, URL fetches or
     * errors, where no tabs exist. A running metadata fetch hides the menu item, shows progress
     * and disables the destination button. If the saved isMagnet is true but info is no longer a
     * magnet, the metadata arrived meanwhile, so space, the FAT flag and the files are recomputed
     * and both fragments refreshed, as onMetadataFetched does.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
       	super.onRestoreInstanceState(savedInstanceState);

        if(!isDuplicate && !downloadUrl && errorMessage.length() == 0)
        {
    	       if(savedInstanceState.containsKey("current_tab"))
    	    	   ((TabHost) findViewById(R.id.tabhostDetails)).setCurrentTab(savedInstanceState.getInt("current_tab"));
    	       
    	       if(downloadMetadata)
    	       {
    	    	   if(optionsMenu != null)
    	    		   optionsMenu.findItem(R.id.downmetadata).setVisible(false);
    	    	   
    	    	   LinearLayout   pLayout = (LinearLayout) findViewById(R.id.progressbarLayout);
    	    	   pLayout.setVisibility(View.VISIBLE);
    	    	   Button button = (Button) TorrentDetailsFragment.instance.rootView.findViewById(R.id.destination_change_button);
    	    	   button.setEnabled(false);
    	       }
    	       
    	       isMagnet = savedInstanceState.getBoolean("is_magnet");
    	       
    	       if(!info.isMagnet() && isMagnet)
    	       {
	       		   if(optionsMenu != null)
	    		       optionsMenu.findItem(R.id.downmetadata).setVisible(false);
	       		   
	   	    	   LinearLayout   pLayout = (LinearLayout) findViewById(R.id.progressbarLayout);
	   	    	   pLayout.setVisibility(View.GONE);
	   	    	   
    	    	   if(!downloadMetadata)
    	    		   serviceClient =  new TorrentServiceClient(getApplicationContext(), this);				
    	    		   
    	           requiredSpace = (filesInfo == null) ? info.getTotalSize() : filesInfo.getSelectedSize();  
    	           notEnoughSpace = requiredSpace > freeSpace;
    	           
    	           FileInfoStack files = filesInfo;
    	           if (files == null)
    	               files = info.getFiles();
    	           
    	           isFatVolume = LibTorrent.instance.IsFAT(folder == null ? Environment.getExternalStorageDirectory().getAbsolutePath(): folder);
    	           updateLargeFileFlag();

    	           if (files != null)
        	           setFilesInfo(files);
    	    	   
    	    	   TorrentDetailsFragment.instance.refreshDetails();
    	    	   TorrentFilesFragment.instance.reloadFiles();
    	       }
        }

    }

	@Override
	public void onBackPressed()
	{
		// A running metadata fetch has already added a download, so it is removed before
		// cancelling.
		if(downloadMetadata)
			removeMetadata();
		downloadMetadata = false;
		finishWithResult(false);
	} 
	 
    @Override
    protected void onDestroy() {
        // serviceClient is null when onCreate stopped at an error, a duplicate or a URL fetch
        // before any client was created.
        if (serviceClient != null) {
            serviceClient.unbind();
        }
        super.onDestroy();
    }


	@Override
	public void setDownloadInfo(DownloadInfo download) {
		// infoChanged is set even for a null download, but info keeps its old value in that case.
		infoChanged = true;			
		if(download != null)
			info = download;	
	}


	@Override
	public void showLoadError(int errorCode) 
	{
		// The default message is malformed torrent. Code -1 is replaced by a malformed-URL message
		// and -3 by an unreadable-data message, both naming info's URI.
		String errorMessage = getString(R.string.torrent_file_is_malformed_or_damaged);
		
		switch(errorCode)
		{
			case -1: 
				errorMessage = getString(R.string.url_is_malformed, info.getUri());
				break;
			case -3:
				errorMessage = getString(R.string.unamble_to_read_data_from, info.getUri());
				break;
		}
		
		if(!super.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error)).setMessage(errorMessage).setPositiveButton(getString(R.string.ok), new FinishClickListener((this)));
			builder.create().show();
		}
	}

	@Override
	public void updateDownloadInfo(DownloadInfo download) {
		info = download;
		
	}

	@Override
	public int getTorrentId() {
		return info.getInfoId();
	}

	@Override
	public String getTorrentPath() {
		return info.getUri();
	}
	
	public DownloadInfo getDownloadInfo() {
		return info;
	}
	
	/**
	 * Compares the hex form of hash with the "hash" entry of every key in the common preferences.
	 * The loop does not stop at a match, so existingUri ends up with the "uri" of the last
	 * matching key.
	 */
	boolean isHashSaved(byte[] hash)
	{
		boolean result = false;
		
		String savedHash;

		SharedPreferences prefs = MainView.getCommonPreferences(this);
		
		for(String key : PreferencesStore.getKeys(prefs))
		{
			savedHash = PreferencesStore.getPrefString(prefs, key, "hash");
			if(savedHash != null && TorrentUtils.toHexString(hash).equals(savedHash))
			{
				result = true;
				existingUri = PreferencesStore.getPrefString(prefs, key, "uri");
				long id = Long.parseLong(key);
			}
		}
		
		return result;
	}
	
	void finishWithResult(boolean result)
	{
		// With no info there is nothing to add or abandon, so the activity only closes.
		if(info == null)
			closeActivity();
		else
		{		
            if(result)
            {
                // An unwritable folder shows a warning and returns without adding, abandoning or
                // finishing.
                if(!new File(folder).canWrite())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.not_have_write));
                    builder.setPositiveButton(getString(R.string.ok), new CloseClickListener(this));
                    builder.create().show();
                    return;
                }
            	
           	 	// A separator is appended, so "/sdcard/Download" becomes "/sdcard/Download/".
           	 	info.setDestinationFolder(folder + File.separator);
            }
            
			infoChanged = false;
	
			if(serviceClient != null)
			{
				if(result)
				{
					// The download is added with the current file selection, then MainView's entry
					// for the id is refreshed when MainView is running.
					serviceClient.addDownload(info.getDestinationFolder(), filesInfo, false);
		            if(MainView.instance != null)
		                MainView.instance.clientService.refreshDownload(info.getInfoId());
				}
				else serviceClient.abandon();
			}
			
			Intent intent = new Intent();
			intent.putExtra("proceed", result);
			setResult(MainView.REQUEST_ADD_TORRENT, intent);

	        // Without a metadata fetch, accepting goes back to MainView through finish and
	        // cancelling uses closeActivity. During a fetch, accepting keeps this activity open
	        // for the metadata to arrive, and cancelling closes it.
	        if(!downloadMetadata)
	        {
	        	if(!result)
	        		closeActivity();
	        	else 
	        		finish();
	        }
	        else if(!result)
	        	closeActivity();
		}
	}
	
    /**
     * The flag is reset first, and only selected files on a FAT volume are tested, so changing the
     * selection or the folder can clear it again. The scan stops at the first oversized file.
     */
    private void updateLargeFileFlag()
    {
        hasUnsupportedFileSize = false;
        if(isFatVolume && filesInfo != null)
        {
            for(int i=0; i<filesInfo.getCount(); i++)
                if(filesInfo.getPack(i).isSelected() && filesInfo.getPack(i).getSize() > UNSIGNED_INT_LIMIT)
                {
                    hasUnsupportedFileSize = true; break;
                }
        }
    }
    
    /**
     * Stores the new selection, then recomputes required space, the large-file flag and the space
     * shortage; freeSpace is unchanged. TorrentDetailsFragment.instance must exist, because its
     * selected-count label is updated.
     */
    public void setFilesInfo(FileInfoStack files) {
        this.filesInfo = files;
        int count = files.countSelected();
        int totalCount = files.getCount();
        requiredSpace = this.filesInfo.getSelectedSize();
        updateLargeFileFlag();
        notEnoughSpace = requiredSpace > freeSpace;

        TorrentDetailsFragment.instance.showFilesSelected(count, totalCount);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.add_torrent_menu, menu);
		optionsMenu = menu;
		// The metadata item is shown only for a magnet that is not already fetching metadata.
		if(!downloadMetadata && info != null && info.isMagnet())
			optionsMenu.findItem(R.id.downmetadata).setVisible(true);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {

        case android.R.id.home:
        	onBackPressed();
        	return true;
                
        case R.id.start:
        
			// During a metadata fetch, the destination is sent before the service client is
			// unpaused. The download is then refreshed in MainView and the activity finishes. In
			// both branches handlingIntentUri is cleared afterwards.
			if(downloadMetadata)
			{
				Log.i("defaultDestinationFolder: ", folder);
				updateDestination();
				
				downloadMetadata = false;
				serviceClient.setPaused(false);
				info.setEnabled(false);
		        if(MainView.instance != null)
		            MainView.instance.clientService.getDownloadList().refreshDownload(info.getInfoId());
		        finish();
			}
			else if(!downloadUrl)
		        startDownload();
	        	
	        if(MainView.instance != null)
	        	MainView.instance.handlingIntentUri = false;
                
        	return true;
            
        case R.id.downmetadata:
        		
        		enableMetadataDownload();
        	
        	return true;
            
        default:
            break;
        }

        return false;
    }

	/**
	 * The flag is set before startDownload, so that its finishWithResult(true) adds the download
	 * but leaves this activity open. startTorrent then starts the added torrent to fetch metadata.
	 */
	public void enableMetadataDownload()
	{
		downloadMetadata = true;
		
		if(optionsMenu != null)
			optionsMenu.findItem(R.id.downmetadata).setVisible(false);
    	
    	LinearLayout   pLayout = (LinearLayout) findViewById(R.id.progressbarLayout);
    	pLayout.setVisibility(View.VISIBLE);
    	
    	startDownload();
        startTorrent();
	}

	
	public void startDownload()
	{
        // Both problems can be reported together, one line each, prefixed with "-", and the user
        // can still start the download from the warning. With no problem and at least one file
        // selected (or files unknown), the download is accepted.
        if(notEnoughSpace || (isFatVolume && hasUnsupportedFileSize))
        {
            String message = "";
            
            if(isFatVolume && hasUnsupportedFileSize)
            	message += "-" + getString(R.string.not_supported_file_size) + "\n";

            if(notEnoughSpace)
            	message += "-" + getString(R.string.not_enough_free_space, FileSize.fromBytes(freeSpace, 4), FileSize.fromBytes(requiredSpace, 4));

        	showSpaceWarning(message);
        }
        else
        {
            if(filesInfo!= null && filesInfo.countSelected() == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.select_at_least_one_file)).setTitle(getString(R.string.no_files_selected))
                .setPositiveButton("OK", new NoOpClickListener(this));
                AlertDialog dialog = builder.create();
                dialog.show();            
            }
            else finishWithResult(true);
        }
	}
	
	
    protected void showSpaceWarning(String message)
    {
        // The question is appended to the listed problems. "No" goes to DismissClickListener and
        // "Yes (not recommended)" to ConfirmClickListener.
        message +=  getString(R.string.start_anyway_question);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(AddTorrent.instance);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.no), new DismissClickListener(this));
        builder.setPositiveButton(getString(R.string.yes) + " " + getString(R.string.not_recommended), new ConfirmClickListener(this));
        AlertDialog alert = builder.create();
        
        alert.show();
        
    }
    
	/**
	 * Sends the download's id with code 4 to MainView's client service when MainView is running,
	 * pauses the service client, enables info and refreshes the list entry.
	 */
	private void startTorrent()
	{
        int[] ids = new int[]{info.getInfoId()};
        
        if(MainView.instance != null)
            MainView.instance.clientService.sendDownloadIds(4, ids);
        
        serviceClient.setPaused(true);
		info.setEnabled(true);
        if(MainView.instance != null)
            MainView.instance.clientService.getDownloadList().refreshDownload(info.getInfoId());
	}
	
	
	public void onMetadataFetched(int status)
	{
		// 8: metadata of the magnet link has been loaded
		if(status == 8)
		{
			if(optionsMenu != null)
				optionsMenu.findItem(R.id.downmetadata).setVisible(false);
			
			LinearLayout   pLayout = (LinearLayout) findViewById(R.id.progressbarLayout);
			pLayout.setVisibility(View.GONE);
			
			// info is replaced by MainView's list entry for the same id before removeMetadata uses
			// that id.
			info = MainView.getAllAdapter().findById(info.getInfoId());
			
			removeMetadata();
	    	Button button = (Button) TorrentDetailsFragment.instance.rootView.findViewById(R.id.destination_change_button);
	    	button.setEnabled(true);		
			serviceClient =  new TorrentServiceClient(getApplicationContext(), this);				
	    	
	    	InputStream fis = null;
	    	File metaFile = new File(info.getUri());
			try {
				fis = new FileInputStream(metaFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			BaseTorrent metaInfo = null;
			if(fis != null)
		    {
		    	try
		    	{
		    		 MetaInfoParseTask mi = new MetaInfoParseTask(AddTorrent.this);
		    		 // get() blocks this thread until the parse task ends. Parse, I/O, interrupt
		    		 // and execution failures are only logged, and info stays the list entry.
		    		 metaInfo = (BaseTorrent) mi.execute(new InputStream[]{fis}).get();
		    		 fis.close();
		    		 if(metaInfo != null)
		    			 info = new DownloadInfo(metaInfo, info.getUri());
		    	}
		    	catch (BEncodingException e) 
		    	{					
					e.printStackTrace();
				}
		    	catch (IOException e) 
                {
		    		e.printStackTrace();
				} 
		    	catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
		    	catch (ExecutionException e) 
				{
					e.printStackTrace();
				}			    	
		   }
	        // The same space, FAT and file recomputation as in setupTabs, now with the parsed file
	        // list, followed by a refresh of both fragments.
	        requiredSpace = (filesInfo == null) ? info.getTotalSize() : filesInfo.getSelectedSize();    
	        notEnoughSpace = requiredSpace > freeSpace;
	        
	       isFatVolume = LibTorrent.instance.IsFAT(folder == null ? Environment.getExternalStorageDirectory().getAbsolutePath(): folder);
	       updateLargeFileFlag();

	       FileInfoStack files = filesInfo;
	       if (files == null)
	    	   files = info.getFiles();
	    	   
	       if (files != null)
	           setFilesInfo(files);
	       
	       TorrentDetailsFragment.instance.refreshDetails();
	       TorrentFilesFragment.instance.reloadFiles();
	        
	        downloadMetadata = false;
		}
	}
	

	public int getId() {		
		return info.getInfoId();
	}
	
	/**
	 * Needs MainView.instance and serviceClient to be non-null. The download is removed from the
	 * client service with code 1, its metadata is deleted through the service client, and it is
	 * removed from MainView's list.
	 */
	private void removeMetadata()
	{
		int[] ids = new int[]{info.getInfoId()};
		Log.d("delete_metadata", "Delete in addTorrent " + ids[0]);
			
		MainView.instance.clientService.removeDownloads(ids, 1);
		
		serviceClient.deleteMetadata();
			
		MainView.instance.removeTorrent(ids[0], true);
	}
	
	/**
	 * Sends the folder with a trailing separator and code 10 for this id, then updates the list
	 * entry's destination. Nothing happens when MainView is not running or the entry is missing.
	 */
	private void updateDestination()
	{
        int id = info.getInfoId();
        if(MainView.instance != null)
        {
            MainView.instance.clientService.sendDownloadPath(10, id,  folder + File.separator);
            
            DownloadInfo findInfo = MainView.getAllAdapter().findById(info.getInfoId());
        	
        	if(findInfo == null)
        		return;
        
        	findInfo.setDestinationFolder(folder + File.separator);
        }
	}
	
	
	/**
	 * Free space and the FAT check follow the new folder. requiredSpace is kept, so only the
	 * comparison with freeSpace changes.
	 */
	public void setFolder(String folder)
	{	
		this.folder = folder;
		freeSpace = TorrentUtils.getAvailableSpace((AddTorrent.instance.folder));
		isFatVolume = LibTorrent.instance.IsFAT(AddTorrent.instance.folder);
        updateLargeFileFlag();
        notEnoughSpace = requiredSpace > freeSpace;
	}
	
	/**
	 * Each argument is latched into its own flag; note that magnetQueued feeds filesReady and
	 * filesTabReady feeds destinationReady. Once all three are true, a magnet starts its metadata
	 * download on its own, unless the measured free space is 0 or too small.
	 */
	public void onTabReady(boolean detailsTabReady, boolean filesTabReady, boolean magnetQueued)
	{
		if(!infoReady) infoReady = detailsTabReady;
		if(!filesReady) filesReady = magnetQueued;
		if(!destinationReady) destinationReady = filesTabReady;
		
		if(infoReady && filesReady && destinationReady)
			if(info.isMagnet() && freeSpace != 0 && !notEnoughSpace)
				enableMetadataDownload();
	}
}
