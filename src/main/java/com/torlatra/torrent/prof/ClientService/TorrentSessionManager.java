/*
 * Holds the loaded downloads, keyed by torrent id, and drives them for the background service.
 * Downloads enter through startDownload or restoreState, which rebuilds each one from the
 * per-torrent keys in the service preferences. They leave through removeTorrent or removeTorrents,
 * which also erase those keys. Every access to the map synchronizes on it, and several methods
 * call getTorrent or pauseTorrent while already holding that lock, which works because Java
 * monitors are reentrant. A Timer started in the constructor calls notifyClients each second, so
 * the map is read from that thread as well as from callers' threads.
 */
package com.torlatra.torrent.prof.ClientService;

import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.torlatra.atorrent.utils.DurationFormatter;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.atorrent.utils.ThreadProfiler;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadManager;
import com.torlatra.bitTorrent.LibTorrent;
import com.torlatra.bitTorrent.P2P.Bitfield;
import com.torlatra.bitTorrent.Torrent;
import com.torlatra.torrent.prof.R;
import com.torlatra.torrent.prof.aTorrent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;

public class TorrentSessionManager {

    /**
     * Raw map from Integer torrent id to DownloadManager; it is also the lock for all map access,
     * so any new access must synchronize on it.
     */
    private final HashMap torrents;
    final TorrentService service;
    /**
     * Runs the tick task scheduled in the constructor; stopTimer cancels it, and a cancelled Timer
     * accepts no new tasks.
     */
    Timer timer;
    /**
     * Last overall percent computed by buildStatusText; the seeding branch leaves the old value in
     * place.
     */
    public int progress;
    

    /**
     * Sums download or upload speed, chosen by downloadMode, over managers that are not stopped;
     * an empty map gives 0.
     */
    public long getTotalSpeed(boolean downloadMode) {
    	long total = 0;
    	synchronized (torrents) {
        	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
        		if(!manager.isStopped())
        			total += downloadMode ? manager.getDownloadSpeed() : manager.getUploadSpeed();
        	}
		}
    	return total;
    }
    void stopTimer() {
    	timer.cancel();
    }
    
   
    
    /**
     * Linear search by Torrent.equals; returns the first match in HashMap iteration order, or null
     * when none matches.
     */
    public DownloadManager findTorrent(Torrent findMe) {
    	synchronized (torrents) {
    		Log.i("doublicate", "find for: " + findMe);
        	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
        		if(manager.getTorrent().equals(findMe)) {
        			Log.i("doublicate", "found: " + manager.getTorrent().getId());
        			return manager;
        		}
        	}
		}
		return null;
    }
    
    TorrentSessionManager(TorrentService service_)
    {
        service = service_;
        torrents = new HashMap();
        // Non-daemon timer with fixed-delay scheduling: the first tick comes one second after
        // construction, then one second after each previous run.
        timer = new Timer(false);
        timer.schedule(new ServiceTickTask(this, service), 1000, 1000);
        
    }
    
    /**
     * Locks are taken in the order torrents, then clientMessenger. A failed send clears the
     * messenger, so the rest of this pass sends nothing.
     */
    void notifyClients(boolean scheduled) {
        // With no client nothing is sent; otherwise the messenger is rechecked per torrent,
        // because an earlier failed send may have nulled it.
        if(service.hasClient()) {
        	synchronized (torrents) {
	        	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
	        		  synchronized(service.clientMessenger) {
	        			  if(service.clientMessenger.get() != null)
	        				  if(!service.sendTorrentStatus(manager.getTorrent().getId(), service.clientMessenger.get(), manager))
	        					  service.clientMessenger.set(null);
	                  }
	        	}
        	}
        }
    }

          

    /**
     * Builds the manager, persists its state, starts it, applies the service-wide connection
     * limit, then pauses and persists again if the service requires a stop. Saving before the
     * start puts the id into the stored key list at once; the second save records the paused flag.
     */
    public void startDownload(Torrent mi, String downloadFolder, boolean scanned) throws IOException {
          Log.i("service", "start download for: " + mi);
          DownloadManager  manager_ = new DownloadManager(mi, service, downloadFolder, null, false, 0, false);
          manager_.setScanned(scanned);
          saveTorrentState(manager_);
          manager_.start();
          manager_.setMaxConnections(service.maxConnectionsPerDownload);
          if (service.isStopRequired()) {
                  manager_.setPaused(true);
                  saveTorrentState(manager_);
          }
          // The manager joins the map only after it is started and configured, so tick passes and
          // status text see it only from here on.
          addTorrent(manager_);
          
          
          // Report the download start to analytics.
          aTorrent application = (aTorrent) service.getApplication();
          application.getTracker().a(
        	new com.google.android.gms.analytics.g()
              .a("TorrentStatus")
              .b("TorrentDownloadStart")
              .c("sha: " + manager_.getTorrent().getInfoHashHex())
              .a());
    }

    /**
     * An unknown id does nothing. pendingCount is set before connect so every completion callback
     * has a count to lower; the listener then scans each selected file and disconnects at zero.
     */
    public void scanDownloadedFiles(int id)
    {
    	synchronized (torrents) {
	        if(torrents.containsKey(id))
	        {
	              DownloadManager manager = (DownloadManager) torrents.get(id);
	              MediaScanListener listener = new MediaScanListener(this, manager);
	              listener.pendingCount = manager.getTorrent().getInfo().countSelectedFiles();
	              listener.scanner = new MediaScannerConnection(service, listener);
	              listener.scanner.connect();
	        }
		}
    }


    /**
     * Gets DownloadManager instance of torrent
     * @param id - torrent identifier
     * @return DownloadManager instance, or null if torrent id is invalid.
     */
    public DownloadManager getTorrent(int id)
    {
    	synchronized (torrents) {
	    	if (torrents.containsKey(id)) {
	    		return (DownloadManager) torrents.get(id);
	    	} else {
	    		return null;
	    	}
    	}
    }


    /**
     * Message what is 1. With info, arg1 carries the info id and the bundle key downloadInfo holds
     * the parcel; with null info, arg2 carries id and no bundle is attached. Nothing is sent
     * without a client.
     */
    public void sendDownloadInfo(DownloadInfo info, int id) {
        if(service.hasClient()) {
              Message message = Message.obtain (null, 1, 0, 0);
              if(info != null)
              {
                      message.arg1 = info.getInfoId ();
                      Bundle data = new Bundle ();
                      data.putParcelable ("downloadInfo", info);
                      message.setData (data);
              }
              else
              {
                      message.arg2 = id;
              }
              service.sendToClient(message);
        }
    }


    /**
     * Full refresh for a client: a block message with false, one info message per torrent, then
     * one empty message with id 0 after the last. The map lock is held so the list cannot change
     * mid-send.
     */
    public void sendAllDownloadInfo() {
        sendBlockMessage(false);
		synchronized (torrents) {
			for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
				DownloadInfo info = new DownloadInfo(manager);
				sendDownloadInfo(info, 0);
			}
			sendDownloadInfo(null, 0);
		}
    }

    /**
     * An unknown id sends nothing.
     */
    public void sendTorrentInfo(int id) {
        DownloadManager manager = getTorrent(id);
        if(manager != null) {
        	DownloadInfo info = new DownloadInfo(manager);
        	sendDownloadInfo(info, 0);
        } 
    }


    /**
     * Calls removeTorrent(true) on every manager but leaves the entries in the map; the
     * notification is updated after the lock is released.
     */
    public void stopAll()
    {
    	synchronized (torrents) {
	    	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
	            Log.i("service stops", "id: " + manager.getTorrent().toString());
	            manager.removeTorrent(true);
	        }
    	}
    	service.updateNotification();
    }
     
     
    /**
     * Adds the id string to the stored key list and lets the manager write its fields into the
     * same editor. The single synchronous commit writes the key and the state together.
     */
    public void saveTorrentState(DownloadManager manager)
    {
    	SharedPreferences pref = service.getPreferences();
    	SharedPreferences.Editor editor = pref.edit();
    	PreferencesStore.addKey(pref, editor, String.valueOf(manager.getTorrent().getId()));
    	manager.saveState(editor);
    	editor.commit();
    }
    
    /**
     * Saves only when service.running is false; otherwise this does nothing.
     */
    public void saveAllStates()
    {
    	if(!service.running) {
    		synchronized (torrents) {
    			for(DownloadManager manager : (Collection<DownloadManager>) torrents.values())
    				saveTorrentState(manager);
    		}
    	}
    }
    
    /**
     * Each stored key must be a torrent id in decimal: Integer.parseInt throws
     * NumberFormatException otherwise, and the per-key catch handles only IOException. The
     * profiler is marked at the start, once per key, and at the end.
     */
    public void restoreState() {
    	ThreadProfiler.record("Service.restore", true);

    	SharedPreferences pref = service.getPreferences();
    	for (String key:PreferencesStore.getKeys(pref)) {
    		ThreadProfiler.record("Service.restore", false);

    	    boolean isScaned = PreferencesStore.getPrefBoolean(pref, key, "scaned");
		    String uri = PreferencesStore.getPrefString(pref, key, "uri");;
		    String destinationFolder = PreferencesStore.getPrefString(pref, key, "destinationFolder");
		    String cachedPath = PreferencesStore.getPrefString(pref, key, "cachedPath");
		    String shortLink = PreferencesStore.getPrefString(pref, key, "shortLink");
		    boolean isPause = false;
		    // isPause stays false if the stored entry has another type and the read throws
		    // ClassCastException.
		    try {
		    	isPause = PreferencesStore.getPrefBoolean(pref, key, "paused");
		    } catch (ClassCastException e) {}
		    Log.w("is_pause", "load pause: " + isPause);
		    
    	    long downloadedBytes = PreferencesStore.getPrefLong(pref, key, "bytesDownloaded");
    	    long timeElapsed = PreferencesStore.getPrefLong(pref, key, "timeElapsed");
    	    long startTime = PreferencesStore.getPrefLong(pref, key, "timeStart");
    	    long queuePosition = PreferencesStore.getPrefLong(pref, key, "queuePosition");
			Log.i("time", "time el: " + timeElapsed + "; dl: " + downloadedBytes);
			
			//Files Queue
			boolean isQueueFilesDownload = PreferencesStore.getPrefBoolean(pref, key, "queueFilesDownload");
			Log.i("filesqueue", "isQueueFilesDownload : " + isQueueFilesDownload);
			// Comma-separated file indexes; for example "2,0,1" becomes [2, 0, 1], and an absent
			// value leaves positions null.
			String pos = PreferencesStore.getPrefString(pref, key, "queueFilesDownloadPositions");
			ArrayList<Integer> positions = null;
			if (pos != null) {
				Log.i("filesqueue", "QueueFilesDownload positions: " + pos);
				String[] posStr = pos.split(",");
				positions = new ArrayList<Integer>(posStr.length);
				for (int  i = 0; i < posStr.length; i++) {
					positions.add(Integer.parseInt(posStr[i]));
				}
			}
			
			int savedTorrentId = Integer.parseInt(key);
			try {
				DownloadInfo di = new DownloadInfo(uri, savedTorrentId);
				// A magnet link with no cached path is rebuilt from the link alone, restoring the
				// paused flag, scanned flag, start time, save folder and queue position.
				if(MagnetLink.isMagnet(uri) && cachedPath == null)
    			{
    				Torrent torrent = new Torrent(new DownloadInfo(uri, savedTorrentId));
    				DownloadManager manager = new DownloadManager(service, torrent, null, isPause);
    				manager.setScanned(isScaned);
    				manager.setStartTime(startTime);
    				// The saved folder is set before the start, which hands it to the engine.
    				manager.getTorrent().setSaveDir(destinationFolder);
    				manager.start();
    				manager.setQueuePosition(queuePosition);
    				addTorrent(manager);
    			}
    			else
    			{
    				di.setCachedPath(cachedPath);
    				Torrent mi = Torrent.load(di, service);
    				
    				// restore selected file indexes
    				String selectedFiles = PreferencesStore.getPrefString(pref, key, "selected");
    				Bitfield selection = null;
    				if(selectedFiles != null)
    					selection = new Bitfield(selectedFiles, mi.getInfo().getFileCount());
    				for(int i = 0; i < mi.getInfo().getFileCount(); i++)
    					mi.getInfo().getFile(i).setSelected(selection == null ? true : selection.isSet(i));
    				
    				if(mi != null)
    				{
    					Log.i("service", "got mi -- " + mi);
    					// Completion needs exact equality: 1000 of 1000 bytes is complete and
    					// skips the piece bitfield, while 999 of 1000 loads it if one is stored.
    					boolean isComplete = downloadedBytes == mi.getInfo().getTotalLength();
    	    			Log.i("service", "is compl: " + isComplete);
    	    			
    	    			String myBitfield = PreferencesStore.getPrefString(pref, key, "bitfield");
    	    			Log.i("service", "bf s: " + myBitfield);
    	    			Bitfield pieceBitfield = null;
    	    			if(!isComplete && myBitfield != null)
    	    			{
    	    				pieceBitfield = new Bitfield(myBitfield, mi.getInfo().getPieceCount());
    	    			}
    	    			Log.i("service", "bitf: " + pieceBitfield);
    	    			Log.i("service", "try set: " + downloadedBytes);
    	    			mi.setBytesDownloaded(downloadedBytes);
                    
    	    			Log.i("service", "state restored for key: " + key + "; uri: " + uri + "; df: " + destinationFolder + (isComplete ? "complete" : "incomplete"));
    	    			// The constructor takes the piece bitfield, completion flag, elapsed time
    	    			// and paused flag. File queue order and queue mode are set before the
    	    			// start; queue position and the connection limit are applied after it,
    	    			// with the limit applied as in startDownload.
    	    			DownloadManager manager = new DownloadManager(mi, service, destinationFolder, pieceBitfield, isComplete, timeElapsed, isPause);
    	    			manager.setScanned(isScaned);
    	    			manager.setStartTime(startTime);
    	    			manager.setShortLink(shortLink);
    	    			manager.getTorrent().setFileQueueOrder(positions);
    	    			manager.setQueueFilesDownload(isQueueFilesDownload);
    	    			manager.start();
    	    			manager.setQueuePosition(queuePosition);
    	    			manager.setMaxConnections(service.maxConnectionsPerDownload);
    	    			addTorrent(manager);
    	    			Log.i("service", "next");
    				}
    			}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	
    	}
    	Log.i("service", "restore done");;
    	// Only after every key is processed is the service marked restored and a connected client
    	// sent the full list.
    	service.refreshState();
    	service.restored = true;
    	if(service.hasClient())
  			sendAllDownloadInfo();
    	ThreadProfiler.record("Service.restore", true);
    }
    
	/**
	 * Message what is 5: arg2 is 0 when the service requires a stop and 1 otherwise, and the data
	 * bundle carries the block flag.
	 */
	void sendBlockMessage(boolean isBlock) {
		Message message = Message.obtain(null, 5, 0, service.isStopRequired() ? 0 : 1);
		message.getData().putBoolean("block", isBlock);
		service.sendToClient(message);
	}
	
	/**
	 * Starts only managers that are stopped and not complete, each with the current service-wide
	 * connection limit.
	 */
	public void startAll()
	{		
		synchronized (torrents) {
			for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
				if(!manager.isComplete() && manager.isStopped()) {
					Log.i("service", "start, " + manager.getTorrent().toString());
					manager.start();
					manager.setMaxConnections(service.maxConnectionsPerDownload);
				}
			}
		}
		service.updateNotification();
	}
	
    /**
     * Counts every manager that is not complete, whether running, paused or stopped.
     */
    public int getActiveCount()
    {
    	int activeTorrents = 0;
    	synchronized (torrents) {
	    	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
	    		if(!manager.isComplete())
	    			activeTorrents++;
			}
    	}
		return activeTorrents;
    }
    
    /**
     * Detaches the manager and deletes its stored entries under the map lock; for an unknown id,
     * the preference entries are still deleted.
     */
    public void removeTorrent(int id, boolean deleteFiles)
    {
    	synchronized (torrents) {
    		detachTorrent(id, deleteFiles);
            
            // update preferences
            SharedPreferences pref = service.getPreferences();
            SharedPreferences.Editor editor = pref.edit();
            PreferencesStore.deleteTorrent(pref, editor, id);
            editor.commit();
	        service.updateNotification();
	    }
    }
    
    /**
     * Works like removeTorrent for each id, but all deletions share one editor and a single
     * commit.
     */
    public void removeTorrents(int[] ids, boolean deleteFiles) {
    	synchronized (torrents) {
        	SharedPreferences pref = service.getPreferences();
        	SharedPreferences.Editor editor = pref.edit();
        	for(int id:ids) {
        		detachTorrent(id, deleteFiles);
        		PreferencesStore.deleteTorrent(pref, editor, id);
        	}
            editor.commit();
    		service.updateNotification();
    	}
    }
    
    /**
     * Drops the map entries only; the managers are not told to stop or delete anything.
     */
    public void clearTorrents() {
    	synchronized (torrents) {
    		torrents.clear();
    	}
    }
    
    /**
     * Unknown ids are ignored; otherwise the new paused flag is persisted at once.
     */
    public void pauseTorrent(int id, boolean isPause)
    {
    	DownloadManager manager = getTorrent(id);
    	Log.i("dm_state", "pause id " + id  + " dm==null : " + (manager == null));
        if (manager != null) {
        	manager.setPaused(isPause);
        	saveTorrentState(manager);
        }
    }

    
    /**
     * Callers hold the map lock, and getTorrent reenters it. The manager deletes its torrent, with
     * files when asked, before its entry leaves the map.
     */
    private void detachTorrent(int id, boolean deleteFiles) {
    	DownloadManager manager = getTorrent(id);
    	if (manager != null) {
            manager.deleteTorrent(deleteFiles);
            torrents.remove(id);
          }
    }
    
    /**
     * True only when the map is non-empty and every manager is paused; an empty map gives false.
     */
    public boolean allPaused() {
    	if(torrents != null) {
	    	synchronized (torrents) {
				boolean isAll = true;
		    	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values())
		    		if(!manager.isPaused()) {
		    			isAll = false;
		    			break;
		    		}
	    		return isAll & (torrents.size() > 0);
			}
    	} 
    	return false;
    }
    
    /**
     * True when every manager is paused or complete; unlike allPaused, an empty map gives true.
     */
    public boolean allDone() {
    	if(torrents != null) {
    		synchronized (torrents) {
    	    	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values())
    	    		if(!manager.isPaused() && !manager.isComplete())
    	    			return false;
    	    	return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Looks only at downloads that are not complete, stopped or paused. State 1 sets the checking
     * flag and is left out of the count and ETA; its progress is what a checking-only text shows.
     */
    public String buildStatusText()
    {
        synchronized (torrents) {
        	    int activeCount = 0;
        	    long longestEta = 0;
        	    double progressSum = 0;
        	    DownloadManager last = null;
        	    boolean isCheckingTorrent = false;
        	    for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
	        		if(!manager.isComplete() && 
	        				!manager.isStopped() && 
	        				!manager.isPaused()) {
	        			last = manager;
	        			if(manager.getState() == 1) {
	        				isCheckingTorrent = true;
	        				progressSum += manager.getProgress();
	        			} else {
		        			if(manager.getEtaSeconds() > longestEta)
		        				longestEta = manager.getEtaSeconds();
		        			activeCount++;
		        			progressSum += manager.getProgress();
	        			}
	        		}
        	    }
        	    
        	    // Running downloads take priority: one shows its name, several show a count, and
        	    // the engine's overall progress is stored. For example, two running downloads with
        	    // ETAs of 120 and 300 seconds give the progress percent, the formatted 300
        	    // seconds, then "2" and the downloads text.
        	    String result = "";
        	    if(activeCount > 0) {
        	    	progress = LibTorrent.instance.GetAllTorrentsProgress();
        	    	String str = activeCount == 1 ? last.getTorrent().toString() :
	        			activeCount + " " + service.getString(R.string.dowloads_literal);
        	    	
	        		// The ETA part is added only when the longest ETA is above zero.
	        		result = progress + "%" + (longestEta > 0 ? " (" + new DurationFormatter(service, longestEta).format(false) + ")" : "") + " - " + str;
        	    } else if(isCheckingTorrent) {
        	    	// Only checking torrents qualified, so last is one of them; if getProgress
        	    	// returned 0.42, progress becomes 42.
        	    	progress = (int) (progressSum * 100);
        	    	result = last.getTorrent().toString() + " - " + service.getString(R.string.checking_literal);
        	    } else {
        	    	// When nothing is downloading or checking, including an empty map, the seeding
        	    	// text is shown.
        	    	result = service.getString(R.string.seeding);
        	    }
        	    
        	    return result;	
		}
    }

	public void pauseSession() {
		LibTorrent.instance.PauseSession();
	}
	
	public void resumeSession() {
		LibTorrent.instance.ResumeSession();
		resumeFast();
	}
	
	/**
	 * For each unpaused manager in state 3, sets paused and then unpaused and saves its state;
	 * getTorrent reenters the held lock.
	 */
	private void resumeFast() {
		synchronized (torrents) {
			Set keys = torrents.keySet();
			for (Object object : keys) {
				Integer key = (Integer)object;
				DownloadManager manager = getTorrent(key);
				if(manager != null && !manager.isPaused()) {
						if(manager.getState() == 3) {
							manager.setPaused(true);
							manager.setPaused(false);
							saveTorrentState(manager);
						}
					
				}
			}
		}
	}
	
	/**
	 * Applies pauseTorrent to every id, so each manager's state is saved separately, with one
	 * commit per torrent.
	 */
	public void pauseAll(boolean isPause) {
    	synchronized (torrents) {
			Set keys = torrents.keySet();
			for (Object object : keys) {
				Integer key = (Integer)object;
				pauseTorrent(key, isPause);
			}
		}
	}

	/**
	 * Keyed by the torrent's id, so a manager whose id is already present replaces the old entry.
	 */
	public void addTorrent(DownloadManager manager) {
		synchronized (torrents) {
			torrents.put(manager.getTorrent().getId(), manager);
		}
	}



	/**
	 * Stores the limit on the service first so later starts and restores use it, then applies it
	 * to every loaded manager.
	 */
	public void setMaxConnections(int maxConnections) {
		service.maxConnectionsPerDownload = maxConnections;
		if(torrents != null) {
			synchronized (torrents) {
		    	for(DownloadManager manager : (Collection<DownloadManager>) torrents.values()) {
		    		manager.setMaxConnections(maxConnections);
		    	}
			}
		}
		
	}
	

}
