/*
 * Turns an incoming URI or a download id into a download summary, lets the user choose a
 * destination folder and files, and then adds the download on the client service or cancels it.
 * onCreate builds a DownloadInfo from the intent. For torrents that are not magnet links it reads
 * a local file or fetches the URL and parses it, then shows either an error text or the summary.
 * The service client reports back through onMetaInfoReady, onExistingDownload, onProgress and
 * onReset, and each of these redraws the summary. Adding and cancelling both go through
 * finishWithResult, which returns a "proceed" extra to the caller.
 */
package com.torlatra.torrent.prof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.MetaInfo;
import com.torlatra.bitTorrent.client.ClientManager;
import com.torlatra.bitTorrent.parser.TorrentFormatException;
import com.torlatra.util.MagnetLinks;
import com.torlatra.util.PreferenceStore;
import com.torlatra.util.SizeFormatter;
import com.torlatra.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AddDownloadView extends Activity implements ClientService.ServiceCallback, DownloadListener
{
	/**
	 * Request code for the folder picker; the file picker uses 1, and onActivityResult tells the
	 * two apart by this value.
	 */
	public static int pathRequestCode = 400;

	ClientService.TorrentServiceClient clientService;
	DownloadInfo downloadInfo;
	/**
	 * Set by onMetaInfoReady and cleared by finishWithResult; onDestroy reads it to cancel on the
	 * service when the screen closes after metadata arrived but before any choice was made.
	 */
	boolean metaInfoReceived = false;
	/**
	 * Starts from the saved "defaultPath" preference, falls back to the default directory in
	 * showSummary, and is replaced by the folder picker.
	 */
	String destinationPath = null;
	android.os.Handler handler = new android.os.Handler();

	/**
	 * Null until showSummary or the file picker sets it; while null, the size shown is that of the
	 * whole download.
	 */
	DownloadInfo.FileInfoStack selectedFiles = null;
	private boolean alreadyInList = false;

	@Override
	protected void onDestroy()
	{
		// Closing the screen after metadata came in, without pressing Download or Cancel, counts
		// as a cancel, so the service drops the pending download.
		if (metaInfoReceived)
			finishWithResult(false);

		if (clientService != null)
			clientService.disconnect();

		super.onDestroy();
	}

	/**
	 * Compares the hex form of the info hash with the "hash" value of every item in the preference
	 * store and skips items that have none. Returns true if any item matches; the loop keeps going
	 * after a match, which leaves the result unchanged.
	 */
	boolean hasSavedHash(byte[] hash)
	{
		boolean has = false;
		SharedPreferences prefs = MainView.getAppPreferences(this);
		String[] items = PreferenceStore.getItems(prefs);
		for(String item : items)
		{
			String hashStr = PreferenceStore.getValue(prefs, item, "hash");
			if (hashStr == null)
				continue;

			if (StorageUtils.toHex(hash).equals(hashStr))
			{
				has = true;
			}
		}

		return has;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		destinationPath = MainView.getAppPreferences(this).getString("defaultPath", null);

		// Starts the analytics session and initialises ClientManager before parsing;
		// finishWithResult later reads the node id from ClientManager.
		Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
		ClientManager.init(this);

		MetaInfo.TorrentParser parser = null;

		Intent intent = getIntent();
		Uri intentData = intent.getData();

		int downloadId = -1;
		boolean done = false;
		// error holds a short title and reason holds the details; a non-empty error forces the
		// error screen below.
		String error = "";
		String reason = "";

		// A URI means a link or file was opened; without one, the caller passes the id of a known
		// download in the "id" extra, which defaults to -1.
		if (intentData != null)
		{
			String uriString = intentData.toString();
			try
			{
				downloadInfo = new DownloadInfo(intentData.toString());
				done = true;
			}
			catch (IllegalArgumentException ex)
			{
				// DownloadInfo rejects the URI with IllegalArgumentException; a string shaped like
				// a magnet link gets a more specific title.
				if (MagnetLinks.isMagnetLink(uriString))
				{
					error = "Incorrect magnet link";
				}
				else
				{
					error = "Unknown error";
				}
				reason = ex.getMessage();
				ex.printStackTrace();
			}
		}
		else
		{
			downloadId = intent.getIntExtra("id", -1);
			downloadInfo = new DownloadInfo(downloadId);
			done = true;
		}


		// Keeps done false whenever any step above recorded an error.
		if (error.length() != 0)
			done = false;

		// A download given by id has no URI to read, and keeps done.
		if (done && intentData != null)
		{
			done = false;
			InputStream stream = null;
			String dataScheme = intentData.getScheme();
			// A missing scheme, an empty scheme or file: is read from the local path; any other
			// scheme is opened as a URL unless it is a magnet link.
			if (dataScheme == null || dataScheme.equals("file") || (dataScheme.length() == 0))
			{
				File f = new File(intentData.getPath());
				try
				{
					stream = new FileInputStream(f);
				}
				catch (FileNotFoundException ex)
				{
					reason = ex.getMessage();
					ex.printStackTrace();
					error = "File not found";
				}
			}
			else
			{
				if (! downloadInfo.isMagnet())
				{
					try
					{
						URL url = new URL(intentData.toString());
						URLConnection conn = url.openConnection();
						// Waits at most 5000 ms to connect; no read timeout is set here.
						conn.setConnectTimeout(5000);
						stream = conn.getInputStream();
					}
					catch (MalformedURLException ex)
					{
						error = "URL is malformed";
						reason = ex.getMessage();
						ex.printStackTrace();
					}
					catch (IOException ex)
					{
						error = "I/O error";
						reason = ex.getMessage();
						ex.printStackTrace();
					}
				}

			}

			// Magnet links skip parsing and leave done false; the check below still lets them
			// reach the summary because they are magnets.
			if (! downloadInfo.isMagnet())
			{
				if (stream != null)
				{
					try
					{
						// Parses the whole torrent from the stream; the info hash used later comes
						// from this parser.
						parser = new MetaInfo.TorrentParser(null, stream);
						stream.close();
						if (parser != null)
						{
							downloadInfo = new DownloadInfo(parser, intentData.toString());
							done = downloadInfo != null;
						}
					}
					catch (TorrentFormatException tfe)
					{
						error = "Torrent is damaged or malformed";
						reason = "Invalid BitTorrent format. " + tfe.toString();
						tfe.printStackTrace();
					}
					catch (IOException ex)
					{
						error = "I/O error: ";
						reason = ex.getMessage();
						ex.printStackTrace();
					}
					finally
					{
						// Also closes the stream when the parser throws; a second close does nothing.
						try
						{
							stream.close();
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}

		// The error screen appears when nothing usable was built (except for magnets) or when any
		// step set an error. Example: an http torrent that timed out has error "I/O error" and
		// done false, so this branch shows that title and its reason.
		if ((!done && (downloadInfo == null || ! downloadInfo.isMagnet())) || (error.length() != 0))
		{
			TextView msg = new TextView(this);
			msg.setText("Unable open URI:\n" + intentData + "\n\nReason:\n" + error + "\n\nDetails:\n" + reason);
			msg.setFocusable(true);
			msg.setError(intentData.toString());
			setContentView(msg);
			msg.setPadding(8, 8, 8, 8);
		}
		else
		{
			MainView.setupWindow(this, false);
			// Connects to the torrent service with this activity as the callback, so metadata and
			// progress arrive through the ServiceCallback and DownloadListener methods below.
			clientService = new ClientService.TorrentServiceClient(getApplicationContext(), this);

			byte[] hash;

			if (downloadInfo.isMagnet())
			{
				// A magnet link carries its own info hash; for a torrent file parser is set here,
				// because done required a successful parse. A download given by id has neither
				// until the service reports it.
				hash = downloadInfo.getMagnetLink().getInfoHash();
			}
			else
			{
				hash = parser == null ? null : parser.getInfoHash();
			}

			// A hash that is already stored in preferences shows the summary in its
			// already-in-list form.
			boolean haveSaved = hash != null && hasSavedHash(hash);
			showSummary(haveSaved);
		}
	}

	/**
	 * Rebuilds the summary layout from downloadInfo and selectedFiles and sets every listener
	 * again on each call; it runs again after each callback or picker result. A known or complete
	 * download shows an Open Details button; otherwise the destination panel, free space and a
	 * Download button are shown.
	 */
	private void showSummary(boolean known)
	{
		setContentView(R.layout.download_summary);
		((TextView)findViewById(R.id.download_name)).setText(downloadInfo.toString());
		((TextView)findViewById(R.id.creation_date)).setText(downloadInfo.getCreationDate());
		if (downloadInfo.getComment() != null && downloadInfo.getComment().length() > 0)
			((TextView)findViewById(R.id.comment)).setText(downloadInfo.getComment());
		else
			((TextView)findViewById(R.id.comment)).setVisibility(View.GONE);

		// Once a selection exists, only the checked files count; for example, 3 of 5 files at 100
		// MB each give 300 MB.
		final long size = selectedFiles == null ? downloadInfo.getSize() : selectedFiles.getSelectedSize();

		View pathPanel = findViewById(R.id.destinationPanel);
		if (downloadInfo.isComplete() || known)
		{
			setTitle(getString(R.string.app_name) + " - already in list                                         ");
			findViewById(R.id.destinationPanel).setVisibility(View.GONE);
			pathPanel.setVisibility(View.GONE);

			Button downloadButton = ((Button)findViewById(R.id.download));
			findViewById(R.id.tool_bar).setVisibility(View.VISIBLE);

			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setText("Open Details");
			downloadButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Returns show_tab 2 for a complete download and 1 otherwise, then clicks the
					// matching row in the open list so that its details appear.
					if (MainView.instance != null)
					{
						boolean complete = downloadInfo.isComplete();
						Intent result = new Intent();
						result.putExtra("proceed", true);
						result.putExtra("show_tab", complete ? 2 : 1);
						setResult(MainView.resultCode, result);
						finish();
						DownloadInfoAdapter dlAdapter = MainView.instance.manager.getAdapters().getAdapterFor(downloadInfo);
						if (dlAdapter != null)
						{
							Activity listActivity = downloadInfo.isComplete() ? CompleteListActivity.instance : DownloadsListActivity.instance;
							if (listActivity != null)
							{
								ListView lv = (ListView)listActivity.findViewById(R.id.downloads_list);
								View itemView = dlAdapter.findView(downloadInfo);
								if (itemView != null)
								{
									lv.performItemClick(itemView, lv.getPositionForView(itemView), 0);
								}
							}
						}
					}
				}
			});
			((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finishWithResult(false);
				}
			});
			((TextView)findViewById(R.id.free_space)).setVisibility(View.GONE);
		}
		else
		{
			///// new download
			setTitle(getString(R.string.app_name) + " - " + getString(R.string.adding_download) + "                                         ");
			findViewById(R.id.destinationPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.tool_bar).setVisibility(View.VISIBLE);

			File defaultDestination = Environment.getExternalStorageDirectory();

			// Free space is measured at the chosen path, or at external storage when none is set;
			// the fallback directory is filled in only afterwards.
			final long freeSpace = StorageUtils.getFreeSpace(destinationPath == null ? defaultDestination.getAbsolutePath() : destinationPath);

			if (destinationPath == null)
				destinationPath =  StorageUtils.getDefaultDirectory().getPath();
			((TextView)findViewById(R.id.destinationValue)).setText(destinationPath);
			((Button)findViewById(R.id.destination_change_button)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(AddDownloadView.this, FileDialog.class);
					intent.putExtra("action", "Select Destination Folder");
					intent.putExtra("path", destinationPath);
					intent.putExtra("rememberRequired", true);
					startActivityForResult(intent, pathRequestCode);
				}
			});

			((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finishWithResult(false);
				}
			});

			TextView tv = ((TextView)findViewById(R.id.free_space));
			tv.setText(" (Free space: " + SizeFormatter.format(freeSpace, 4).toString() + ")");

			// lowSpace compares the selected size with free space, while oversized checks the full
			// download size against Integer.MAX_VALUE bytes, about 2 GB, whatever files are
			// selected.
			final boolean lowSpace = size > freeSpace;
			final boolean oversized = downloadInfo.getSize() >= Integer.MAX_VALUE;

			if (oversized)
			{
				((TextView)findViewById(R.id.size)).setTextColor(Color.RED);
			}

			if (lowSpace)
			{
				tv.setTextColor(Color.RED);
			}
			else
			{
				tv.setTextColor(((TextView) findViewById(R.id.size)).getTextColors());
			}


			((Button)findViewById(R.id.download)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Either warning goes through showSizeWarning, whose Yes button can still
					// start the download; the check for an empty selection runs only when neither
					// warning applies.
					if (oversized)
						showSizeWarning(size, freeSpace, oversized);
					else if (lowSpace)
						showSizeWarning(size, freeSpace, oversized);
					else
					{
						if (selectedFiles != null && selectedFiles.getSelectedCount() == 0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(AddDownloadView.this);
							builder.setMessage("Please, select at least one file.").setTitle("No files selected")

							.setPositiveButton("OK", new NoFilesOkListener(AddDownloadView.this));
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}

						finishWithResult(true);
					}

				}});


			((Button)findViewById(R.id.download)).setVisibility(View.VISIBLE);


		}

		// A known download shows progress text instead of a size; a size of 0, as for a magnet
		// link with no metadata yet, hides the size label.
		if (known)
			updateSizeLabel();
		else if (size == 0)
		{
			findViewById(R.id.size).setVisibility(View.GONE);
		}
		else
		{
			((TextView)findViewById(R.id.size)).setText(SizeFormatter.format(size, 4) + " ");
		}

		// With a file list, the content row shows "n of m selected" and opens the file picker;
		// without one, because metadata is still pending, it shows the entire content and a wait
		// dialog.
		DownloadInfo.FileInfoStack fis = selectedFiles == null ? downloadInfo.getFiles() : selectedFiles;
		if (fis != null)
		{
			((TextView)findViewById(R.id.content_value)).setTextColor(android.R.color.secondary_text_dark);
			setSelectedFiles(fis);
			((Button)findViewById(R.id.content_open)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(AddDownloadView.this, FilesListActivity.class);
					intent.putExtra("files", selectedFiles);
					intent.putExtra("isSelecting", true);
					intent.putExtra("destinationFolder",
							((TextView)findViewById(R.id.destinationValue)).getText() + "/" + (downloadInfo.getFolderName() == null ? "" : (downloadInfo.getFolderName() + "/")));
					startActivityForResult(intent, 1);
				}
			});
		}
		else
		{
			((TextView)findViewById(R.id.content_value)).setText(R.string.entire_content);
			((Button)findViewById(R.id.content_open)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(AddDownloadView.this);
					builder.setMessage("Getting metadata. Please, wait.").setTitle("Change content")

							.setPositiveButton("OK", new ContentOkListener(AddDownloadView.this));
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}

	}

	/**
	 * Asks whether to start anyway; the oversized text takes the place of the low-space text when
	 * both apply. The listeners receive this activity so they can act on the answer.
	 */
	protected void showSizeWarning(final long size, long freeSpace, boolean oversized)
	{
		String msg = (oversized ? "Download size is more 2 GB. Currently such downloads are not supported. " :
				"Not enough free space (" + SizeFormatter.format(freeSpace, 4) +
						") to start download of " + SizeFormatter.format(size, 4) +
						". Make sure you selected proper storage as destination folder. ")
				+ "Do you want start download anyway?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setNegativeButton("No", new NoClickListener(this))
				.setPositiveButton("Yes [not recommended]", new YesClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Request 1 returns the edited file selection. pathRequestCode returns a folder, which is also
	 * saved as defaultPath so later downloads start there. Both results redraw the summary in its
	 * new-download form, and null data, as from a cancelled picker, changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)	
		{
			if (data != null)
			{
				DownloadInfo.FileInfoStack fis = data.getParcelableExtra("files");
				setSelectedFiles(fis);
				showSummary(false);
			}
		}
		else if (requestCode == pathRequestCode)
		{
			if (data != null)
			{
				destinationPath = data.getStringExtra("path");
				SharedPreferences prefs = MainView.getAppPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("defaultPath", destinationPath);
				editor.commit();
				((TextView)findViewById(R.id.destinationValue)).setText(destinationPath);
				showSummary(false);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the selection and updates the content label: zero selected files turn it red, and a
	 * download of a single file disables the row because there is nothing to choose.
	 */
	private void setSelectedFiles(DownloadInfo.FileInfoStack fis)
	{
		selectedFiles = fis;
		int selected = fis.getSelectedCount();
		int total = fis.getCount();
		TextView tv = ((TextView)findViewById(R.id.content_value));
		tv.setText(selected + " of " + total + " selected");
		if (selected == 0)
			tv.setTextColor(Color.RED);
		else
			tv.setTextColor(((TextView)findViewById(R.id.creation_date)).getTextColors());
		tv.setEnabled(total > 1);
		findViewById(R.id.content_label).setEnabled(total > 1);
		findViewById(R.id.content_open).setEnabled(total > 1);

		fis.getSelectedSize();
	}

	private void updateSizeLabel()
	{
		((TextView)findViewById(R.id.size)).setText(downloadInfo.getProgressText());
	}

	/**
	 * On proceed it sets the destination with a trailing slash, logs an analytics event, adds the
	 * metainfo and the selection on the service and tells the main screen; otherwise it cancels on
	 * the service. Clearing metaInfoReceived stops onDestroy from cancelling a second time.
	 */
	private void finishWithResult(boolean proceed)
	{
		if (proceed)
		{
			downloadInfo.setDestination(((TextView)findViewById(R.id.destinationValue)).getText() + "/");
			Apsalar.event("download_started",
					"node_id", StorageUtils.toHex(ClientManager.getInstance().getNodeId()),
					"download_id", downloadInfo.getId(),
					"url", downloadInfo.getUrl(),
					"hashCode", StorageUtils.toHex(downloadInfo.getHash()));
		}
		metaInfoReceived = false;
		if (clientService != null)
		{
			if (proceed)
			{
				clientService.addDownload(downloadInfo.getMetaInfo(), selectedFiles);
				if (MainView.instance != null)
				{
					MainView.instance.manager.onDownloadStarted(downloadInfo.getId());
				}
			}
			else
			{
				clientService.cancel();
			}
		}
		Intent result = new Intent();
		result.putExtra("proceed", proceed);
		setResult(MainView.resultCode, result);
		finish();
	}

	@Override
	public void onMetaInfoReady(DownloadInfo di)
	{
		// A null result only marks the metadata as received and keeps the current screen.
		metaInfoReceived = true;

		if (di != null)
		{
			downloadInfo = di;
			Log.i("DownloadSummary", "got mi: " + downloadInfo);

			showSummary(false);
		}

	}

	/**
	 * Maps service error codes to a message: -1 is a malformed URL, -3 is unreadable data, and any
	 * other code is a damaged torrent. The dialog is skipped while the activity is finishing.
	 */
	@Override
	public void onMetaInfoError(int errorCode)
	{
		String error = "Torrent file is malformed or damaged.";
		switch(errorCode)
		{
			case -1:
				error = "URL is malformed: " + downloadInfo.getUrl();
				break;
			case -3:
				error = "Unable read data from: " + downloadInfo.getUrl();
				break;
		}

		Log.i("DownloadSummary", downloadInfo + ": " + error);
		if (! isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error").setMessage(error)
				.setPositiveButton("OK", new ErrorOkListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}


	}

	/**
	 * The service found this torrent already added, so the summary switches to the already-in-list
	 * form for the existing download.
	 */
	@Override public void onExistingDownload(DownloadInfo di)
	{
		this.downloadInfo = di;
		Log.i("DownloadSummary", "got mi of existing: " + downloadInfo);
		showSummary(true);
		alreadyInList = true;
	}

	@Override public int getDownloadId()
	{
		return downloadInfo.getId();
	}

	/**
	 * Progress only refreshes the size label, which shows the progress text.
	 */
	@Override
	public void onProgress(float percents, long speed)
	{
		downloadInfo.setProgress(percents, speed);

		updateSizeLabel();
	}

	/**
	 * Clears the progress and redraws the already-in-list form.
	 */
	@Override
	public void onReset()
	{
		downloadInfo.reset();

		showSummary(true);
	}

	@Override
	public String getUrl()
	{
		return downloadInfo.getUrl();
	}
}
