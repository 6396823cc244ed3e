/*
 * Wraps one Torrent and drives it through the shared LibTorrent instance, addressing it by
 * info-hash hex, and by its magnet handle in the magnet-only calls. start adds it to the engine
 * once, pushes file priorities and any extra trackers, then reapplies the stored pause flag. After
 * that, callers poll getState, getProgress, getDownloadSpeed and, for magnets, refreshMagnetState,
 * which swaps in the full Torrent once its file exists. Several polls have side effects. getState
 * and refreshMagnetState cache the state field that getPeers, getTrackers and getDownloadSpeed
 * read, getProgress updates the byte count isComplete uses, and getDownloadSpeed drives the idle
 * and reconnect flags. saveState writes the whole record to preferences, keyed by the torrent id.
 */
package com.torlatra.bitTorrent;

import android.content.SharedPreferences;
import android.os.Messenger;
import android.util.Log;

import com.google.code.dvsrc.FeatureFlags;
import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.MetaInfo.InfoDictionary;
import com.torlatra.torrent.prof.ClientService.TorrentService;
import com.torlatra.torrent.prof.MainView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class DownloadManager
{

    /**
     * Holds the user's pause choice. getState reports 8 whenever it is set without asking the
     * engine, and start and refreshMagnetState push it back to the engine after adding or swapping
     * the torrent.
     */
    boolean paused = false;
    /**
     * When set and a queue order exists, getFilePriorities favours one selected file at a time in
     * queue order. getFilePriorities clears it again as soon as the queue condition fails.
     */
    private boolean queueFilesDownload = false;
    /**
     * Position in getFileQueueOrder of the favoured file. -1 means no queue is running, and
     * getFilePriorities turns -1 into 0 on first use.
     */
    private int currentQueueIndex = -1;
    /**
     * Raised by moveFileInQueue; nothing in this class lowers it again.
     */
    private boolean queueDirty = false;

    private Torrent torrent;
    private String shortLink;
    /**
     * Last state cached by getState or refreshMagnetState, -1 before either runs. getState leaves
     * it untouched while paused, and getPeers, getTrackers and getDownloadSpeed read this cached
     * value rather than asking the engine.
     */
    public int state = -1;
    /**
     * Consecutive zero-speed samples counted by getDownloadSpeed. It stops growing at 61, and
     * isIdle is true from 60 on.
     */
    private int idleTicks = 0;

    /**
     * getDownloadSpeed lowers this when it raises reconnecting, so one stall requests only one
     * reconnect, and raises it again once speed returns or the state changes.
     */
    private boolean reconnectEnabled = true;
    private boolean reconnecting = false;

    /**
     * isCountdownExpired decrements this per call and rearms it to 180 when it reaches zero.
     */
    private int countdown = 180;
    /**
     * Time carried over from earlier sessions through the restoring constructor. saveState adds
     * the span since startTime to it.
     */
    long elapsedMillis = 0;

    /**
     * Set to the current time by the first start only if still 0, so a value restored through
     * setStartTime survives.
     */
    private long startTime = 0;

    /**
     * Shared empty results that getPeers and getTrackers hand out instead of allocating new
     * arrays.
     */
    static Peer[] emptyPeers = new Peer[0];
    static Tracker[] emptyTrackers = new Tracker[0];
    /**
     * Used for preferences in start, the stop check in setPaused, and for registering and
     * announcing the reloaded torrent in refreshMagnetState.
     */
    final TorrentService torrentService;
    /**
     * True until start runs. removeTorrent and deleteTorrent act only while it is false and set it
     * back to true, so each acts at most once per start.
     */
    boolean stopped = true;
    /**
     * Starting value for retryCount. With 10, the nudge in getProgress can fire only on the 11th
     * unpaused call that sees state 3.
     */
    int retryLimit = 10;
    /**
     * Counts down on every getProgress call in state 3 while not paused. The pause and resume
     * nudge there fires only on the call that sees exactly 0, so at most once per instance.
     */
    int retryCount = retryLimit;
    /**
     * Connection limit applied to the engine. refreshMagnetState reapplies it after metadata and
     * treats any value below this starting 64 as a decrease.
     */
    int maxConnections = 64;
    boolean metadataLoaded = false;

    /**
     * Guards start so its body runs once per instance; nothing here resets it, so start after
     * removeTorrent does nothing.
     */
    private boolean started = false;
    /**
     * Byte count from the latest non-magnet getProgress call. isComplete compares against it, so
     * completion is only as current as the last getProgress call.
     */
    long lastDownloaded = 0;
    /**
     * Passed to AddTorrent by start and saved under "scaned". Selecting a file through
     * setFileDownloaded clears it.
     */
    private boolean scanned = false;
    public boolean verified = false;
    
    /**
     * Moves to the next queue entry and re-pushes priorities. With a 3-entry queue at index 2, the
     * index becomes 3, which fails the bound check in getFilePriorities, so queue mode switches
     * off and the index returns to -1.
     */
    public void advanceQueue()
    {
        currentQueueIndex++;
        applyFilePriorities();
    }
    
    /**
     * getFileQueueOrder returns null without metadata or with no files, so this is false for a
     * magnet still waiting for its info.
     */
    public boolean isQueueFilesDownloadActive(){
        return queueFilesDownload && torrent.getFileQueueOrder() != null;
    }
    /**
     *@param queueFilesDownload the queueFilesDownload to set
     */
    public void setQueueFilesDownload(boolean queueFilesDownload){
        this.queueFilesDownload = queueFilesDownload;
        Log.i("filesqueue", "set isQueueFilesDownload : " + queueFilesDownload);
        // Pushes priorities at once; turning the flag off makes every selected file equal again.
        applyFilePriorities();
    }
    
    /**
     * Needs a running queue: with currentQueueIndex still -1 or past the end, the list lookup
     * throws IndexOutOfBoundsException.
     */
    public int getCurrentQueueFile(){
        return (Integer) torrent.getFileQueueOrder().get(currentQueueIndex);
    }

    /**
     * Returns true on the call that brings the counter to 0, then rearms it to 180. The first true
     * therefore comes on the 180th call and every 180 calls after that.
     */
    public boolean isCountdownExpired()
    {
        countdown--;
        if (countdown == 0)
        {
            countdown = 180;
            return true;
        }
        return false;
    }

    public long getElapsedMillis()
    {
        return elapsedMillis;
    }

    public String toString()
    {
        // The torrent's own string form followed by its id in parentheses.
        return "<DM>" + getTorrent() + "(" + torrent.getId() + ")";
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long time)
    {
        startTime = time;
    }

    /**
     * Read from the engine on every call, not cached here.
     */
    public long getQueuePosition()
    {
        return LibTorrent.instance.GetQueuePosition(torrent.getInfoHashHex());
    }

    public void setQueuePosition(long newPosition)
    {
        // The long position is narrowed to int before it reaches the engine.
        LibTorrent.instance.SetQueuePosition(torrent.getInfoHashHex(), (int) newPosition);
    }

    public void setSequentialDownload(boolean val)
    {
        LibTorrent.instance.SetSequentialDownload(torrent.getInfoHashHex(), val);
    }

    public boolean isSequentialDownload()
    {
        return LibTorrent.instance.IsSequentialDownload(torrent.getInfoHashHex());
    }

    public void start()
    {
        // Only the first call does anything; later calls, even after removeTorrent, return at
        // once.
        if (!started)
        {
            stopped = false;
            Log.d("DM runner", "START" + this);
            started = true;
            if (startTime == 0)
                startTime = System.currentTimeMillis();

            // A magnet is added by its magnet URI and handle.
            // Otherwise it is added from the cached torrent file, and the display name is read
            // back from it.
            if (torrent.isMagnet())
            {
                // Adds by magnet URI together with the handle that refreshMagnetState and
                // setSavePath later use.
                LibTorrent.instance.AddTorrentMagnet(torrent.getSaveDir(), torrent.getMagnetLink().getMagnetUri(),
                        LibTorrent.storageMode, torrent.getMagnetLink().getHandle());
            } else
            {
                LibTorrent.instance.AddTorrent(torrent.getSaveDir(), torrent.getCachedPath(), LibTorrent.storageMode, isScanned());
                torrent.setDisplayName(LibTorrent.instance.GetTorrentName(torrent.getCachedPath()));
            }
            // Asks the engine to refresh its status for this hash before priorities go out.
            // applyFilePriorities does nothing while the info dictionary is absent, as for a fresh
            // magnet.
            LibTorrent.instance.UpdateTorrentStatus(torrent.getInfoHashHex());
            applyFilePriorities();			

            // With the feature flag on, trackers from the "autotrackers" preference are split on
            // runs of spaces and newlines, so "a\n\nb c" yields three entries that are added to
            // this torrent.
            if (FeatureFlags.isEnabled())
            {
                SharedPreferences p = MainView.getAppPreferences(torrentService);

                String trackers = p.getString("autotrackers", "");
                if (!trackers.equals(""))
                {
                    String[] trackersA = trackers.split("((\\s)|(\\n))+");
                    if (trackersA.length > 0)
                    {
                        addTrackers(trackersA);
                    }
                }
            }
            // The stored pause flag is applied last, so a download restored as paused is paused
            // right after it is added. A resume is skipped if the service requires a stop.
            setPaused(paused);
        }
    }

    /**
     * Without metadata no priorities are sent, so calls made before a magnet's swap in
     * refreshMagnetState have no effect on the engine.
     */
    public void applyFilePriorities()
    {
        if (torrent.getInfo() != null)
            LibTorrent.instance.SetTorrentFilesPriority(getFilePriorities(), torrent.getInfoHashHex());
    }

    public void saveResumeData()
    {
        LibTorrent.instance.SaveResumeData(torrent.getInfoHashHex());
    }

    public void flushCache()
    {
        LibTorrent.instance.FlushCache(torrent.getInfoHashHex());
    }
    
    /**
     * Builds one priority per file. Example with 4 files, files 0, 1 and 3 selected, queue order
     * [3,0,1,2] and index 0: active file 3 gives [1,1,0,7]. With queue mode off the same files
     * give [1,1,0,1]. The method has side effects: it sets an index of -1 to 0 and ends queue mode
     * whenever the queue condition fails. It requires metadata, because it reads the info
     * dictionary directly.
     */
    public byte[] getFilePriorities(){
        InfoDictionary inf = torrent.getInfo();
        int fc = inf.getFileCount();
        byte [] priorities = new byte[fc]; 
        ArrayList fileQueue = torrent.getFileQueueOrder();
        Log.i("filesqueue", "QueueFilesDownload queueFiles: " + (fileQueue != null) );
        if (queueFilesDownload && fileQueue != null && currentQueueIndex < fileQueue.size()){
            if (currentQueueIndex == -1) currentQueueIndex = 0;
            int activeFileIndex = (Integer)fileQueue.get(currentQueueIndex);           
            for (int i = 0; i < fc; i++) {
                if (inf.getFile(i).getSelected()){
                    if (i == activeFileIndex)
                        priorities[i] = 7;
                    else
                        priorities[i] = 1;
                } else {
                    priorities[i] = 0;
                }
            }

        } else {
            // Reached when queue mode is off, no order exists, or advanceQueue has pushed the
            // index past the end. In every case queue mode is dropped and the index reset, so
            // isQueueFilesDownloadActive turns false.
            queueFilesDownload = false;
            currentQueueIndex = -1;
            for (int i = 0; i < fc; i++) {
                priorities[i] = (inf.getFile(i).getSelected() ? (byte)1 : 0);
            }
        }
        
        return priorities;
    }

    /**
     * Acts only when the requested selection differs from the current one; it then refreshes the
     * selected length and the engine priorities. Selecting a file clears scanned, the flag start
     * passes to AddTorrent.
     */
    public void setFileDownloaded(int fileIndex, boolean isDownloaded)
    {
        Log.i("FLY", "START");
        InfoDictionary info = torrent.getInfo();
        if ((info.getFile(fileIndex) != null) && (info.getFile(fileIndex).getSelected() != isDownloaded))
        {
            info.getFile(fileIndex).setSelected(isDownloaded);
            info.refreshSelectedLength();
            Log.i("FLY", "DM:" + this.toString() + " FOR:" + fileIndex + " DWN:" + isDownloaded);
            applyFilePriorities();
            if (isDownloaded)
                scanned = false;
        }
    }

    public Torrent getTorrent()
    {
        return torrent;
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public  void removeTorrent(boolean keepFiles)
    {
        // Acts only on a running torrent, whose files are deleted unless kept. It then sets the
        // calling thread's interrupt flag.
        if (!stopped)
        {
            stopped = true;
            // The engine's delete-files argument is the inverse of keepFiles. The last argument is
            // false here and true in deleteTorrent.
            LibTorrent.instance.RemoveTorrent(torrent.getInfoHashHex(), !keepFiles, false);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Same guard and interrupt as removeTorrent, but deleteFiles goes to the engine as given and
     * the last engine argument is true.
     */
    public  void deleteTorrent(boolean deleteFiles)
    {
        if (!stopped)
        {
            stopped = true;
            Log.d("delete_metadata", "Delete in DM " + torrent.getId());
            LibTorrent.instance.RemoveTorrent(torrent.getInfoHashHex(), deleteFiles, true);
            Log.d("delete_metadata", "Delete in DM 2 " + torrent.getId());
            Thread.currentThread().interrupt();
        }
    }

    public  long getProgressSize()
    {
        return LibTorrent.instance.GetTorrentProgressSize(torrent.getInfoHashHex());
    }

    public long[] getFilesDownloadInfo()
    {
        return LibTorrent.instance.GetFilesDownloadInfo(torrent.getInfoHashHex());
    }

    public int getState()
    {
        // While paused, 8 is returned without querying the engine and the cached state field keeps
        // its old value.
        if (paused)
            return 8;
        state = LibTorrent.instance.GetTorrentState(torrent.getInfoHashHex());
        return state;
    }

    /**
     * Polls a magnet download by its handle. Once the state is active and the engine reports a
     * path, it saves the torrent file, reloads it as a full Torrent and swaps it in.
     */
    public int refreshMagnetState()
    {
        state = LibTorrent.instance.GetTorrentMagnetState(torrent.getMagnetLink().getHandle());
        if (isActiveState(state))
        {
            //получить путь и имя торрента, если он был загружен;
            String torrentPath = LibTorrent.instance.GetTorrentNameFromHandle(torrent.getMagnetLink().getHandle());
            // No path yet: the state is returned and the swap is tried again on a later poll.
            if (torrentPath == null)
                return state;
            // The engine is asked to write the torrent file before its existence on disk is
            // checked.
            LibTorrent.instance.SaveTorrentFile(torrent.getMagnetLink().getHandle());
            if (new File(torrentPath).exists())
            {
                // The reload keeps the magnet's id, cached path and save folder, so saveState goes
                // on writing under the same id.
                DownloadInfo downloadInfo = new DownloadInfo(torrentPath, torrent.getId());
                downloadInfo.setCachedPath(torrent.getCachedPath());
                downloadInfo.setDestinationFolder(torrent.getSaveDir());
                try
                {
                    Torrent newTorrent = Torrent.load(downloadInfo, null);
                    newTorrent.setSaveDir(torrent.getSaveDir());

                    // From here on, the info-hash calls address the loaded torrent. setSavePath
                    // still remaps by magnet handle whenever the new torrent has a magnet link.
                    torrent = newTorrent;
                    torrent.setDisplayName(LibTorrent.instance.GetTorrentName(torrent.getCachedPath()));
                    Log.i("torrent_name", torrent.getDisplayName() + " path " + torrent.getCachedPath());
                    // Reapplies a pause chosen while only the magnet was known.
                    if (paused)
                        setPaused(true);
                    torrentService.getEngine().addTorrent(this);
                    torrentService.sendDownloadInfo(newTorrent, getQueuePosition());
                    // Applies the limit that setMaxConnections stored while metadata was missing.
                    // A limit under 64 counts as a decrease and may trigger the pause and resume
                    // pair.
                    applyMaxConnections(torrent.getInfoHashHex(), maxConnections, (maxConnections < 64));
                } catch (BEncodingException e)
                {
                    e.printStackTrace();
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        return state;
    }

    /**
     * Sets the engine limit. When the limit shrank on an unpaused download in state 3, it pauses
     * and resumes at once. Its getState call also refreshes the cached state field.
     */
    private void applyMaxConnections(String torrentHex, int maxNum, boolean isDecrease)
    {
        LibTorrent.instance.SetTorrentMaxConnections(torrentHex, maxNum);
        if (isDecrease && !paused && getState() == 3)
        {
            setPaused(true);
            setPaused(false);
        }
    }

    public int getConnectedPeersCount()
    {
        return LibTorrent.instance.GetConnectedPeersCount(torrent.getInfoHashHex());
    }

    public boolean[] getBytePieces()
    {
        return LibTorrent.instance.GetBytePieces(torrent.getInfoHashHex());
    }

    public int getPeersCount()
    {
        return LibTorrent.instance.GetPeersCount(torrent.getInfoHashHex());
    }

    /**
     * True once getDownloadSpeed has seen at least 60 zero-speed samples in a row while in state
     * 3.
     */
    public boolean isIdle()
    {
        return idleTicks >= 60;
    }

    public Peer[] getPeers()
    {

        // Decides on the cached state. Outside 0 to 9, including the initial -1, it returns the
        // shared empty array without asking the engine. Each element the engine returns is cast to
        // Peer, so any other type throws ClassCastException.
        if ((state >= 0 && state <= 9))
        {
            Object[] objs = LibTorrent.instance.GetPeers(torrent.getInfoHashHex());

            if (objs == null)
            {
                return emptyPeers;
            }
            Peer[] peers = new Peer[objs.length];
            for (int i = 0; i < objs.length; i++)
            {
                peers[i] = (Peer) objs[i];
            }
            return peers;
        }
        return emptyPeers;
    }

    public Tracker[] getTrackers()
    {

        // Same rule as getPeers: cached state 0 to 9 only, with a null engine result mapped to the
        // shared empty array.
        if ((state >= 0 && state <= 9))
        {
            Object[] objs = LibTorrent.instance.GetTrackers(torrent.getInfoHashHex());

            if (objs == null)
            {
                return emptyTrackers;
            }
            Tracker[] trackers = new Tracker[objs.length];
            for (int i = 0; i < objs.length; i++)
            {
                trackers[i] = (Tracker) objs[i];
            }
            return trackers;
        }
        return emptyTrackers;
    }

    public int getSeedsCount()
    {
        return LibTorrent.instance.GetSeedsCount(torrent.getInfoHashHex());
    }

    public int getConnectedSeedsCount()
    {
        return LibTorrent.instance.GetConnectedSeedsCount(torrent.getInfoHashHex());
    }

    public  int getUploadSpeed()
    {
        return LibTorrent.instance.GetUpSpeed(torrent.getInfoHashHex());
    }

    /**
     * Not a pure getter. Each call in state 3, for a torrent that is not a magnet, counts
     * zero-speed samples. After 61 of them it requests one reconnect by setting reconnecting and
     * disabling further requests. Any nonzero speed or other state resets the count and re-enables
     * reconnects.
     */
    public int getDownloadSpeed()
    {
        int speed = LibTorrent.instance.GetDownSpeed(torrent.getInfoHashHex());

        // Checks the cached state from the last getState or refreshMagnetState, not a fresh engine
        // query. Magnets never count toward idleness.
        if (state == 3 && !getTorrent().isMagnet())
        {
            if (speed == 0)
            {
                if (idleTicks <= 60)
                    idleTicks++;
                else
                {
                    if (isReconnectEnabled())
                    {
                        setReconnecting(true);
                        setReconnectEnabled(false);
                    }

                }
            } else
            {
                idleTicks = 0;
                if (!isReconnectEnabled())
                    setReconnectEnabled(true);
            }
        } else
        {
            idleTicks = 0;
            if (!isReconnectEnabled())
                setReconnectEnabled(true);
        }
        return speed;
    }

    /**
     * Example: 250 bytes done of 1000 selected gives 0.25. Magnets always report 0 until
     * refreshMagnetState swaps in the full torrent.
     */
    public double getProgress()
    {
        if (torrent.isMagnet())
            return getMagnetProgress();

        int dmState = LibTorrent.instance.GetTorrentState(torrent.getInfoHashHex());
        long downloaded = LibTorrent.instance.GetTorrentProgressSize(torrent.getInfoHashHex());
        // Reads engine state directly, which a paused download shares: the retry nudge is for
        // stalled downloads only.
        if (dmState == 3)
        {
            // The check and decrement happen only while unpaused. The pause and resume pair also
            // needs at most one peer on that exact call, otherwise the chance passes for good.
            if (!paused && retryCount-- == 0 && getPeersCount() <= 1)
            {
                setPaused(true);
                setPaused(false);
            }
            if (lastDownloaded <= 0)
                lastDownloaded = downloaded;
        }
        // Every non-magnet call overwrites the stored count, which isComplete and saveState then
        // rely on.
        lastDownloaded = downloaded;
        double progress = ((double) downloaded) / torrent.getInfo().getSelectedLength();
        if (progress == -1)
        {
            progress = 0;
        }
        return progress;
    }

    private double getMagnetProgress()
    {
        return 0;
    }

    /**
     * False for -1, 0, 2, 8 and 9, and true for any other value, such as 1 or 3.
     */
    private boolean isActiveState(int dmState)
    {
        if (dmState == 9)
            return false;
        if (dmState == 0)
            return false;
        if (dmState == 8)
            return false;
        if (dmState == 2)
            return false;
        if (dmState == -1)
            return false;
        else return true;
    }

    /**
     * @return complete status 
     */
    public boolean isComplete()
    {
        return getTorrent().getInfo().getSelectedLength() != 0
                && lastDownloaded == getTorrent().getInfo().getSelectedLength();
    }
    
    public boolean isScanned() {
    	return scanned;
    }

	public void setScanned(boolean scanned) {
		this.scanned = scanned;
	}

	/**
     * @return file size
     */
    public long getTotalSize()
    {
        // Counts only the selected files, not the whole torrent.
        return torrent.getInfo().getSelectedLength();
    }

    public String getFilePath(int index)
    {
        return buildFilePath(index) + torrent.getInfo().getFile(index).getBaseName();
    }

    /**
     * Builds save dir + torrent name + "/" (the name part is dropped when the name is null) + the
     * file's dir path. No separator is inserted after the save dir, so it must end in one, as
     * Torrent's default does.
     */
    public String buildFilePath(int index)
    {
        String torrentName = torrent.getInfo().getTorrentName();
        String torrentDir = torrentName != null ? torrentName + "/" : "";
        String savePath = torrent.getSaveDir();
        return savePath + torrentDir + torrent.getInfo().getFile(index).getDirPath();
    }

    public String getUri()
    {
        return torrent.getUri();
    }

    /**
     * Writes one preference record per torrent id through PreferencesStore. Key strings such as
     * "scaned" are used exactly as written, so the code that reads them must match.
     */
    public void saveState(SharedPreferences.Editor e)
    {
        String id = String.valueOf(getTorrent().getId());

        String uri = getTorrent().getUri();
        String destFolder = getTorrent().getSaveDir();

        boolean completed = isComplete();
         PreferencesStore.putPrefBoolean(e,id, "scaned",scanned);
        PreferencesStore.putPrefString(e, id, "name", getTorrent().toString());
        PreferencesStore.putPrefString(e, id, "uri", uri);
        PreferencesStore.putPrefString(e, id, "destinationFolder", destFolder);
        PreferencesStore.putPrefString(e, id, "hash", getTorrent().getInfoHashHex());
        PreferencesStore.putPrefBoolean(e, id, "paused", paused);
        Log.w("is_pause", "save pause: " + paused);
        // With an active info dictionary, the file selection bitfield is saved. Otherwise the
        // magnet URI is saved, and this branch needs a magnet link.
        if (getTorrent().getInfo().getActive())
            PreferencesStore.putPrefString(e, id, "selected",
                    torrent.getInfo().getSelectionBitfield().toSerialized());
        else
            PreferencesStore.putPrefString(e, id, "magnetLink", torrent.getMagnetLink().getMagnetUri());
        if (getTorrent().getCachedPath() != null)
            PreferencesStore.putPrefString(e, id, "cachedPath", getTorrent().getCachedPath());
        long bytesDown = 0;
        // Magnets store 0. Other torrents cap the count at the selected length, so 1200 bytes
        // downloaded of 1000 selected stores 1000.
        if (!getTorrent().isMagnet())
            bytesDown = Math.min(getTorrent().getBytesDownloaded(), getTorrent().getInfo().getSelectedLength());
        PreferencesStore.putPrefLong(e, id, "bytesDownloaded", bytesDown);
        PreferencesStore.putPrefBoolean(e, id, "sequential", isSequentialDownload());
        PreferencesStore.putPrefLong(e, id, "totalBytes", getTorrent().getInfo().getSelectedLength());

        // A complete download stores completedElapsed, the value frozen at construction. A started
        // one stores carried time plus the current span: 60000 ms carried and a start 5000 ms ago
        // gives 65000. A never-started one stores 0.
        long elapsed = 0;
        if (completed)
            elapsed = getCompletedElapsed();
        else
        {
            if (isStarted())
                elapsed = getElapsedMillis() + System.currentTimeMillis() - getStartTime();
        }
        PreferencesStore.putPrefLong(e, id, "timeElapsed", elapsed);
        PreferencesStore.putPrefLong(e, id, "timeStart", getStartTime());
        PreferencesStore.putPrefLong(e, id, "queuePosition", getQueuePosition());
        PreferencesStore.putPrefString(e, id, "shortLink", getShortLink());
        PreferencesStore.putPrefBoolean(e,id,"queueFilesDownload", isQueueFilesDownloadActive());
        ArrayList<Integer> order = torrent.getFileQueueOrder();

        // Saved as comma-separated file indexes, so [2,0,1] becomes "2,0,1". A null entry after
        // the first is written as 0, and nothing is written for a null or empty order.
        if(order != null && order.size() >0) {
            StringBuilder builder = new StringBuilder();
            builder.append(Integer.toString(order.get(0)));
            for(int i=1;i<order.size();i++) {
            builder.append(",");
                Integer pos = order.get(i);
            String str = pos!=null? Integer.toString(pos):String.valueOf(0);
            builder.append(str);
            }
            String positions = builder.toString();
         PreferencesStore.putPrefString(e, id, "queueFilesDownloadPositions", positions);
        }
        
        Log.i("filesqueue", "save isQueueFilesDownload : " + isQueueFilesDownloadActive());
    }

    /**
     * Sets the torrent's downloaded bytes to the selected total, so saveState stores the full size
     * for it.
     */
    public void markComplete()
    {
        torrent.setBytesDownloaded(getTotalSize());
        Log.i("markAsComplete", "Download is FULLY complete: " + this.toString());
    }


    public long getCompletedElapsed()
    {
        return completedElapsed;
    }

    /**
     * Set only by the restoring constructor from the carried elapsed time. saveState stores it for
     * complete downloads, and it stays 0 under the other constructor.
     */
    long completedElapsed;

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * @param paused the paused to set
     */
    public void setPaused(boolean paused)
    {
        this.paused = paused;
        Log.i("update_addview", "torrent name " + torrent.getDisplayName());
        if (paused)
            LibTorrent.instance.PauseTorrent(torrent.getInfoHashHex());
        else if (!torrentService.isStopRequired())
            LibTorrent.instance.ResumeTorrent(torrent.getInfoHashHex());
    }

    /**
     * @param savePath the savePath to set
     */
    public void setSavePath(String savePath)
    {
        torrent.setSaveDir(savePath);
        // Files are remapped only for a magnet; otherwise just the stored directory
        // changes.
        if (torrent.getMagnetLink() != null)
            LibTorrent.instance.RemapTorrentFiles( torrent.getMagnetLink().getHandle(),savePath);
    }

    /**
     * Restores a saved download with its carried time and pause flag and sets the torrent's save
     * dir. fromActive marks it complete straight away.
     */
    public DownloadManager(Torrent newTorrent, TorrentService service, String saveDir,
            com.torlatra.bitTorrent.P2P.Bitfield pieceBitfield, boolean fromActive, long currentElapsed, boolean isPaused)
    {
        Log.i("service", "DM Create");
        paused = isPaused;
        elapsedMillis = currentElapsed;
        completedElapsed = elapsedMillis;
        newTorrent.setSaveDir(saveDir);
        torrentService = service;
        torrent = newTorrent;
        if (fromActive) {
            markComplete();
        }
    }


    /**
     * @param torrent
     */
    public DownloadManager(TorrentService torrentService, Torrent torrent, Messenger fromCallback, boolean isPaused)
    {
        this.torrentService = torrentService;
        paused = isPaused;
        this.torrent = torrent;
    }

    /**
     * Returns -1 when speed is 0. Example: (10,000,000 total - 4,000,000 done) / 200,000 B/s = 30
     * seconds. Its getDownloadSpeed call also advances the idle counter.
     */
    public long getEtaSeconds()
    {
        long speed = getDownloadSpeed();
        if (speed == 0)
            return -1;

        return Math.round((getTotalSize() - getProgressSize()) / (double) speed);
    }

    public long getBytesUploaded()
    {
        return LibTorrent.instance.GetTorrentBytesUploaded(torrent.getInfoHashHex());
    }

    /**
     * @param maxConns
     */
    public void setMaxConnections(int maxConns)
    {
        // For torrents that are not magnets the limit is pushed at once. For others it is only
        // stored and refreshMagnetState applies it after metadata arrives.
        boolean isDecreased = (maxConns < maxConnections);
        if (maxConnections != maxConns)
        {
            maxConnections = maxConns;
            if (!torrent.isMagnet())
                applyMaxConnections(torrent.getInfoHashHex(), maxConns, isDecreased);
        }
    }

    /**
     * @param newTrackers
     */
    public void addTrackers(String[] newTrackers)
    {
        LibTorrent.instance.AddTrackers(torrent.getInfoHashHex(), torrent.isMagnet(), newTrackers);
    }

    public void updateStatus()
    {
        LibTorrent.instance.UpdateTorrentStatus(torrent.getInfoHashHex());
    }

    /**
     * @return the shortLink
     */
    public String getShortLink()
    {
        return shortLink;
    }

    /**
     * @param shortLink the shortLink to set
     */
    public void setShortLink(String shortLink)
    {
        this.shortLink = shortLink;
    }


    /**
     * @return the reconnectEnabled
     */
    public boolean isReconnectEnabled()
    {
        return reconnectEnabled;
    }

    /**
     * @param reconnectEnabled the reconnectEnabled to set
     */
    public void setReconnectEnabled(boolean reconnectEnabled)
    {
        this.reconnectEnabled = reconnectEnabled;
    }

    /**
     * @return the reconnecting
     */
    public boolean isReconnecting()
    {
        return reconnecting;
    }

    /**
     * @param reconnecting the reconnecting to set
     */
    public void setReconnecting(boolean reconnecting)
    {
        this.reconnecting = reconnecting;
    }
    
    /**
     * change file position in download queue
     *
     * @param oldIndex index to change - old position
     * @param newIndex target index - new position
     */
    public void moveFileInQueue(int oldIndex, int newIndex){
        Log.i("filesqueue", "changeFileQueuePosition: from - " + oldIndex + " to - " + newIndex);
        ArrayList<Integer> queue = torrent.getFileQueueOrder();
        Integer fileIndex = queue.remove(oldIndex);
        queue.add(newIndex, fileIndex);
        if (currentQueueIndex > newIndex) currentQueueIndex = newIndex;
        if (!queueDirty)
          queueDirty = true;

        applyFilePriorities();
    }

    /**
     * @return the queueDirty
     */
    public boolean isQueueDirty()
    {
        return queueDirty;
    }

}
