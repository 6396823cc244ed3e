/*
 * Files tab of the add-torrent screen, listing the torrent's files in a FileTreeAdapter so the
 * user can choose which to download. The files come from AddTorrent.filesInfo when it is set and
 * otherwise from the download info. Magnet downloads get neither a list nor a menu. Select all and
 * deselect all change every row, refresh the list and store the adapter's selection back in
 * AddTorrent, and reloadFiles rebuilds the list with AddTorrent's current folder and files.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torlatra.bitTorrent.DownloadInfo;

import java.util.ArrayList;

public class TorrentFilesFragment extends Fragment {
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
	     instance=this;
	    }
	
	static TorrentFilesFragment instance;
	Handler handler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	  return inflater.inflate(R.layout.add_torrent_files_tab, null);
	 }
	
	 /**
	  * Destination folder copied from AddTorrent.folder and handed to the adapter.
	  */
	 String path;
	 private FileTreeAdapter adapter;
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// For magnet downloads the list, adapter and options menu are skipped, leaving adapter
		// null; the menu items that use adapter never appear.
		if (!AddTorrent.instance.getDownloadInfo().isMagnet()) {
		
			setHasOptionsMenu(true);
			path=AddTorrent.instance.folder;
			
			DownloadInfo.FileInfoStack files;
			if (AddTorrent.instance.filesInfo==null)
				files = AddTorrent.instance.getDownloadInfo().getFiles();
			else
				files=AddTorrent.instance.filesInfo;
			
				
			ListView list = (ListView)getView().findViewById(R.id.list);
				
			// The adapter starts with an empty list that loadFiles fills; a null file set leaves
			// it empty.
			adapter = new FileTreeAdapter(AddTorrent.instance,R.layout.file_info_item, new ArrayList<FileInfoPackEx>(), true, path);
			
			
			list.setAdapter(adapter);
			if (files!=null)
				adapter.loadFiles(files);
		}
		Log.w("addtorrent", "onStart Fragment Files");
		
		// Reports readiness with the second flag set, magnet or not.
		AddTorrent.instance.onTabReady(false,true, false);
	 }
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.add_torrent_files_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The home button acts like back.
	        	AddTorrent.instance.onBackPressed();
	        	handled = true;
	            break;
	        case R.id.select_all:
	        	// Every row is marked, then the adapter's resulting selection is passed to
	        	// AddTorrent.
	        	for (int i=0;i<adapter.getCount();i++) 
	        		((FileInfoPackEx) adapter.getItem(i)).setSelected(true);
	        	adapter.notifyDataSetChanged();
	        	AddTorrent.instance.setFilesInfo(adapter.getSelectedFiles());
	            handled = true;
	            break;
	        case R.id.deselect_all:
	        	for (int i=0;i<adapter.getCount();i++) 
	        		((FileInfoPackEx) adapter.getItem(i)).setSelected(false);
	        	adapter.notifyDataSetChanged();
	        	AddTorrent.instance.setFilesInfo(adapter.getSelectedFiles());
	            handled = true;
	            break;

	        default:
	        break;
	    }
	    // Ids that are not handled return false so that other menu handlers can take them.
	    return handled;
	}


	/**
	 * Replaces the adapter with a new one built from AddTorrent's current folder and files.
	 */
	public void reloadFiles() {
		
		path=AddTorrent.instance.folder;
		
		DownloadInfo.FileInfoStack files;
		if (AddTorrent.instance.filesInfo==null)
			files = AddTorrent.instance.getDownloadInfo().getFiles();
		else
			files=AddTorrent.instance.filesInfo;
		
		 // Before the view exists, only the path changes; onActivityCreated makes the adapter and
		 // the menu later.
		 View detailsTab=getView();
		 if (detailsTab!=null) {
			// The menu is enabled only together with the adapter.
			setHasOptionsMenu(true);
			ListView list = (ListView)detailsTab.findViewById(R.id.list);
				
			adapter = new FileTreeAdapter(AddTorrent.instance,R.layout.file_info_item, new ArrayList<FileInfoPackEx>(), true, path);
			
			
			list.setAdapter(adapter);
			if (files!=null)
				adapter.loadFiles(files);
		 }	
	}
	

}
