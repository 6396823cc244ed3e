/*
 * Details tab of the add-torrent screen. It is filled from the state held by the static
 * AddTorrent.instance: name, comment, source, destination, sizes and free space. onActivityCreated
 * fills the view once, and showFilesSelected, refreshDetails and onActivityResult update it as the
 * selection, the torrent info or the folder changes. The free-space line turns red when AddTorrent
 * reports too little space, or on a FAT volume flagged with an unsupported file size. The static
 * instance, set in onCreate, is how file counts reach this tab.
 */
package com.torlatra.torrent.prof;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.bitTorrent.DownloadInfo;

public class TorrentDetailsFragment extends Fragment {
	/**
	 * Cached from getView() in onActivityCreated; the update methods read their views through it,
	 * so they need that call to have run.
	 */
	View rootView =null;
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
	     instance=this;
	    }
	static TorrentDetailsFragment instance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		
		View v=null;
		// theme mode 1 is the dark theme
		if (MainView.themeMode==1)
			 v= inflater.inflate(R.layout.add_torrent_details_tab_dark, null);
		else
			v =  inflater.inflate(R.layout.add_torrent_details_tab, null);
	  return v;
	 }
	
	 
	 private DownloadInfo download;
	 
	 /**
	  * Rebuilds the free-space label from AddTorrent.freeSpace plus an optional HTML warning
	  * parsed by Html.fromHtml. The color is red on a space or size problem; otherwise it is
	  * copied from the size label.
	  */
	 private void updateFreeSpace() {
		// isAdded guards getString, which needs the fragment attached to an activity.
		if (this.isAdded()) {
			TextView freeSpaceLabel=((TextView) rootView.findViewById(R.id.free_space));
		
			freeSpaceLabel.setText((Html.fromHtml(getString(R.string.free_space, FileSize.fromBytes(AddTorrent.instance.freeSpace, 3).format())+unsupportedSizeWarning())));
			if (AddTorrent.instance.notEnoughSpace||isUnsupportedSize()) {
				freeSpaceLabel.setTextColor(Color.RED);
			}
			else
				freeSpaceLabel.setTextColor(((TextView) rootView.findViewById(R.id.size)).getTextColors());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// AddTorrent.instance must already hold the download info, since every field below reads
		// from it.
		download= AddTorrent.instance.getDownloadInfo();
		 rootView = this.getView();
		 
		
		 
		 ((TextView) rootView.findViewById(R.id.destinationValue)).setText(AddTorrent.instance.folder);
		  
		 ((TextView) rootView.findViewById(R.id.download_name)).setText(download.toString());
		 
		 rootView.findViewById(R.id.destination_change_button).setOnClickListener(new DestinationClickListener(this));
		 
		  // The comment text goes into the creation_date view, and an empty comment leaves that
		  // view's layout text unchanged.
		  if (download.getComment()!=null&&download.getComment().length()>0) {
			  ((TextView) rootView.findViewById(R.id.creation_date)).setText(download.getComment());
		  }
		  // Without a source, the source row, its title and the line after it are hidden;
		  // refreshDetails can show them again.
		  if (download.getSource()!=null&&download.getSource().length()>0) {
			  ((TextView) rootView.findViewById(R.id.comment)).setText(download.getSource());
		  }
		  else {
			        rootView.findViewById(R.id.comment).setVisibility(View.GONE);
			        rootView.findViewById(R.id.comment_tittle).setVisibility(View.GONE);
			        rootView.findViewById(R.id.lastline).setVisibility(View.GONE);
		  }
		 
		 // A required space of zero or less leaves the size view with its layout text.
		 if (AddTorrent.instance.requiredSpace>0) {
			 ((TextView) rootView.findViewById(R.id.size)).setText(FileSize.fromBytes(AddTorrent.instance.requiredSpace, 3).format());
		 }
		 
		 if (download.getTotalSize()>0) {
			 ((TextView) rootView.findViewById(R.id.total_size)).setText(""+download.getSizeProgressText());
		 }
		 updateFreeSpace();
		 
		 Log.w("addtorrent", "onStart Fragment Detali");
		 
		 // Reports readiness with the first flag set; TorrentFilesFragment passes the second
		 // instead.
		 AddTorrent.instance.onTabReady(true,false, false);
		 // When AddTorrent already holds a file selection, its counts are shown now through the
		 // static instance, which onCreate set to this fragment.
		 if (AddTorrent.instance.filesInfo!=null) {
				int filesSelected = AddTorrent.instance.filesInfo.countSelected();
				int totalFiles=AddTorrent.instance.filesInfo.getCount();
				TorrentDetailsFragment.instance.showFilesSelected(filesSelected,totalFiles);
		 }
		 
	 }
	 
	 
	 /**
	  * True only when both flags are set; for example, isFatVolume true with
	  * hasUnsupportedFileSize false gives false.
	  */
	 private boolean isUnsupportedSize() {
		 if (AddTorrent.instance.isFatVolume&&AddTorrent.instance.hasUnsupportedFileSize)
			 return true;
		 return false;
	 }
	 
	 /**
	  * The warning starts with a line break so it sits below the free-space text.
	  */
	 private String unsupportedSizeWarning() {
		 if (isUnsupportedSize())
		 return "<br><font color=\"red\">"+
		            getString(R.string.not_supported_file_size)+
		            "</font>";
		 else
			 return "";
	    }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only the destination picker's result is handled, and a null intent leaves the folder
		 // unchanged.
		 if (requestCode == (AddTorrent.REQUEST_CODE_DESTINATION)) {
			 if (data!=null) {
		 			// The chosen folder arrives in the "path" extra, and free space is redrawn
		 			// after setFolder.
		 			String path = data.getStringExtra("path");
		 			 AddTorrent.instance.setFolder(path);
		 			 
		 			 ((TextView) rootView.findViewById(R.id.destinationValue)).setText(path);
		 			 
		 			updateFreeSpace();
		 		} 
		 }
		 super.onActivityResult(requestCode, resultCode, data);
	 }
	  
	 
	
	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Rewrites the size and the files_selected text formatted with both counts. For example, 0 of
	 * 5 turns the label red, while 2 of 5 takes the creation_date view's color.
	 */
	public void showFilesSelected(int selectedCount, int totalCount) {
		if (this.isAdded()) {
		
			TextView size=((TextView) rootView.findViewById(R.id.size));
			size.setText(FileSize.fromBytes(AddTorrent.instance.requiredSpace, 3).format());
			TextView contentLabel=((TextView) rootView.findViewById(R.id.content_value));
			contentLabel.setText( getString( R.string.files_selected, selectedCount, totalCount));
			if (selectedCount==0)
				contentLabel.setTextColor(Color.RED);
			else 
				contentLabel.setTextColor(((TextView) rootView.findViewById(R.id.creation_date)).getTextColors());
			updateFreeSpace();
		}
		
	}


	/**
	 * Re-reads the download from AddTorrent and rewrites the fields. Unlike onActivityCreated, it
	 * writes the comment and sizes without checks, and it only shows the source row when a source
	 * exists, never hiding it.
	 */
	public void refreshDetails() {
		
		download= AddTorrent.instance.getDownloadInfo();
		
		((TextView) rootView.findViewById(R.id.download_name)).setText(download.toString());
		
		((TextView) rootView.findViewById(R.id.creation_date)).setText(download.getComment());
		  if (download.getSource()!=null&&download.getSource().length()>0) {
			  rootView.findViewById(R.id.comment_tittle).setVisibility(View.VISIBLE);
		        rootView.findViewById(R.id.comment).setVisibility(View.VISIBLE);
		        rootView.findViewById(R.id.lastline).setVisibility(View.VISIBLE);
			  ((TextView) rootView.findViewById(R.id.comment)).setText(download.getSource());
		  }
		 
		
		 ((TextView) rootView.findViewById(R.id.size)).setText(FileSize.fromBytes(AddTorrent.instance.requiredSpace, 3).format());
		
		
		 ((TextView) rootView.findViewById(R.id.total_size)).setText(""+download.getSizeProgressText());
		
	  
		updateFreeSpace();
		
	}
}
