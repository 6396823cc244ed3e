/*
 * Holds a snapshot of one torrent download: its identity (infoId, uri, info hash), sizes and
 * progress, speeds and ETA, peer and tracker arrays, limits, and per-file data, plus methods that
 * format these as text. Instances are filled from a Torrent or DownloadManager, from parsed
 * metadata for a magnet uri, from SharedPreferences, or from a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order. The nested FileInfoStack holds one
 * FileInfoPack per file. Whenever that stack is present, getTotalSize, progress and completeness
 * all go through its selected-size sum. Peer counters are rebuilt from scratch on each setPeers
 * call.
 */
package com.torlatra.bitTorrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torlatra.atorrent.utils.DurationFormatter;
import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.atorrent.utils.PreferencesStore;
import com.torlatra.atorrent.utils.TorrentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

public class DownloadInfo implements Parcelable {
    /**
     * Shared generator that is mixed with the clock to pick an infoId when the caller gives none.
     */
    private static final Random random = new Random();

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }


    /**
     * The lock can change only while the download is enabled; while locked is true, setEnabled
     * ignores its calls.
     */
    public void setLocked(boolean lock) {
        if (enabled)
            locked = lock;
    }

    boolean verified = false;
    private String name = null;
    private String comment;
    private String source;
    private String destinationFolder;
    private String hash;
    private byte[] hashBytes;
    private String cachedPath;
    /**
     * Size from metadata or preferences; getTotalSize ignores it whenever files is set.
     */
    private long totalSize = 0;
    /**
     * Bytes finished; updateProgress keeps it at most getTotalSize.
     */
    private long bytesDone = 0;
    private long bytesUploaded = 0;
    private long timeStart;
    private long timeElapsed;
    /**
     * Estimated seconds left as of startedAt; -1 means there was no speed to estimate from.
     */
    private long timeRemaining;
    private long timeRunning;
    private long queuePosition;
    /**
     * Wall-clock millis when timeRemaining was last set; calculateTimeRemaining subtracts the time
     * elapsed since then.
     */
    private long startedAt;
    private boolean enabled;

    private boolean finished = false;
    private Peer[] peers;
    private Tracker[] trackers;
    private int seedPeers;
    private int uploadingPeers;
    private int downloadingPeers;
    private int connectedPeers;
    private int completedCount;
    /**
     * Per-file view; when it is non-null it decides getTotalSize instead of totalSize.
     */
    private FileInfoStack files = null;
    private boolean[] fileSelection;

    /**
     * Bytes per second, set by updateProgress or as an average in the DownloadManager constructor;
     * it is also the divisor used for timeRemaining.
     */
    private long uploadSpeed = 0;
    /**
     * Compared against the 1024 and 4096 thresholds in hasUploaded and hasSignificantTraffic.
     */
    private long uploadCount = 0;
    private long downloadSpeed = 0;

    private int priority;
    /**
     * Fixed once from the uri. A magnet also gets a parsed MagnetLink and an empty getComment.
     */
    private final boolean magnet;

    private boolean stopRequested = false;
    private boolean paused = false;

    private boolean sequential = false;
    private int state;
    private int uploadLimit;
    private int downloadLimit;
    private int uploadRate;
    private int downloadRate;
    private final MagnetLink magnetLink;

    private boolean autoStart = false;
    private boolean queueFiles = false;
    /**
     * Bytes done per file, indexed like files; the per-file progress methods return empty or zero
     * values while it is null.
     */
    private long[] fileProgress;
    private boolean locked = false;

    private final String uri;
    /**
     * The preferences constructor parses this from the section name, and getInfoIdHex shows it in
     * hex.
     */
    private final int infoId;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // a paused download reported in state 3 is stored as state 12
        if (isPaused() && state == 3) {
            this.state = 12;
        } else {
            this.state = state;
        }
    }

    /**
     * A negative value for either limit rejects the whole call and leaves both old limits in
     * place; zero is accepted.
     */
    public void setLimits(int downLimit, int upLimit) {
        if (upLimit < 0 || downLimit < 0) {
            return;
        }

        uploadLimit = upLimit;
        downloadLimit = downLimit;
    }

    public int getDownloadLimit() {
        return downloadLimit;
    }

    public int getUploadLimit() {
        return uploadLimit;
    }

    /**
     * Same all-or-nothing rule as setLimits.
     */
    public void setRates(int downRate, int upRate) {
        if (upRate < 0 || downRate < 0) {

            return;
        }

        uploadRate = upRate;
        downloadRate = downRate;
    }

    public int getUploadRate() {
        return uploadRate;
    }

    public int getDownloadRate() {
        return downloadRate;
    }

    public void setQueuePosition(long queuePosition) {
        this.queuePosition = queuePosition;
    }

    public long getQueuePosition() {
        return queuePosition;
    }

    public void setBytesUploaded(long bytesUploadedFull) {
        bytesUploaded = bytesUploadedFull;
    }

    /**
     * Each flag bit feeds one counter: 1 connected, 2 seed, 4 downloading, 8 uploading. A peer
     * with several bits counts in each of them, and encryption adds to the matching encrypted
     * counter. Example: flags 5 with encryption 0x400 raises connected and downloading and both of
     * their encrypted counts.
     */
    private void countPeer(int flag, int encryption) {
        boolean encrypted = isEncrypted(encryption);
        if ((flag & 1) > 0) {
            connectedPeers++;
            if (encrypted) {
                connectedEncryptedPeers++;
            }
        }
        if ((flag & 2) > 0) {
            seedPeers++;
            if (encrypted) {
                seedEncryptedPeers++;
            }
        }
        if ((flag & 4) > 0) {
            downloadingPeers++;
            if (encrypted) {
                downloadingEncryptedPeers++;
            }
        }
        if ((flag & 8) > 0) {
            uploadingPeers++;
            if (encrypted) {
                uploadingEncryptedPeers++;
            }
        }

    }

    /**
     * Only bit 0x400 of the value is tested; all other bits are ignored.
     */
    public boolean isEncrypted(int protocol) {
        return (protocol & 0x400) > 0;
    }

    public void setFileProgress(long[] fileProgress) {
        this.fileProgress = fileProgress;
    }

    public Peer[] getPeers() {
        return peers;
    }

    /**
     * Counters are zeroed first so they describe only this array, not a sum over earlier calls.
     */
    public void setPeers(Peer[] peers) {
        this.peers = peers;
        resetPeerCounts();
        for (Peer peer : peers) {
            countPeer(peer.flags, peer.encryption);
        }
    }

    private void resetPeerCounts() {
        uploadingPeers = downloadingPeers = seedPeers = connectedPeers = 0;
        uploadingEncryptedPeers = downloadingEncryptedPeers = seedEncryptedPeers = connectedEncryptedPeers = 0;
    }

    public Tracker[] getTrackers() {
        return trackers;
    }

    public int getSeedPeers() {
        return seedPeers;
    }

    public int getUploadingPeers() {
        return uploadingPeers;
    }

    public int getDownloadingPeers() {
        return downloadingPeers;
    }

    public int getSeedEncryptedPeers() {
        return seedEncryptedPeers;
    }

    public int getUploadingEncryptedPeers() {
        return uploadingEncryptedPeers;
    }

    public int getDownloadingEncryptedPeers() {
        return downloadingEncryptedPeers;
    }

    public void setTrackers(Tracker[] trackers) {
        this.trackers = trackers;
    }

    public String getName() {
        return name;
    }

    /**
     * Magnet downloads always report an empty string. Otherwise the stored text is returned, which
     * the torrent constructors fill with the creation date or "-".
     */
    public String getComment() {
        return magnet ? "" : comment;
    }

    public String getSource() {
        return source;
    }

    /**
     * Picks an infoId by XORing the current millis with a random long and keeping the low 32 bits,
     * so the id does not follow the clock alone.
     */
    public DownloadInfo(String uri) {
        this(uri, (int)(System.currentTimeMillis() ^ random.nextLong()));
    }

    public byte[] getHashBytes() {
        return hashBytes;
    }

    /**
     * Keeps the hex string in step with the bytes. The only other places that set hash are the
     * preferences and parcel constructors.
     */
    public void setHashBytes(byte[] hashBytesToSet) {
        hashBytes = hashBytesToSet;
        hash = TorrentUtils.toHexString(hashBytesToSet);
    }

    public String getHash() {
        return hash;
    }

    public String getInfoIdHex() {
        return TorrentUtils.toHexInt(infoId);
    }

    public int getInfoId() {
        return infoId;
    }

    /**
     * The done amount is scaled to the total's unit index so both figures share one unit. It is
     * prefixed only while the download is incomplete and nonzero, so a finished or unstarted
     * download shows the total alone.
     */
    public String getSizeProgressText() {
        FileSize full = FileSize.fromBytes(getTotalSize(), 3);
        String format = full.format();
        if (!isComplete() && bytesDone != 0) {
            FileSize bytesSize = FileSize.fromUnitIndex(bytesDone, full.getUnitIndex());
            format = bytesSize.formatNumber() + "/" + format;
        }

        return format;
    }

    /**
     * Returns empty text before any file progress arrives, and "Error" when the index is past the
     * progress array or files is missing. A finished file shows just its size.
     */
    public String getFileSizeProgressText(int index) {
        String result;
        if (fileProgress == null) result = "";
        else if (index < fileProgress.length && files != null) {

            FileSize fileSize = FileSize.fromBytes(files.getPack(index).getSize(), 3);
            result = fileSize.format();
            if (!isFileComplete(index)) {
                FileSize thisFileFull = FileSize.fromUnitIndex(fileProgress[index], fileSize.getUnitIndex());
                result =  thisFileFull.formatNumber() + "/" + result;
            }
        } else result = "Error";

        return result;
    }

    /**
     * Percent of one file done, truncated toward zero; for example, 250 of 1000 bytes gives 25.
     * Returns 0 with no progress data, with no files, or for a zero-size file, and -1 when the
     * index is past the progress array.
     */
    public int getFileProgress(int index) {
        int result = 0;
        if (fileProgress == null) result = 0;
        else if (index >= fileProgress.length) result = -1;
        else if (files != null && files.getPack(index).getSize() != 0) {
            result = (int)(fileProgress[index] * 1.0 / files.getPack(index).getSize() * 1.0 * 100.0);
        }

        return result;
    }

    /**
     * Returns empty text when the pack at index is null.
     */
    public String getFileSizeText(int index) {
        String result = "";

        FileInfoPack pack;
        if ((pack = files.getPack(index)) != null) {
            FileSize full = FileSize.fromBytes(pack.getSize(), 3);
            result = full.format();
        }
        return result;
    }

    /**
     * A file counts as complete only when its progress equals its exact size; the result is false
     * while progress or files is missing.
     */
    public boolean isFileComplete(int index) {
        if (fileProgress == null || files == null) return false;
        FileInfoPack pack = files.getPack(index);
        return  pack != null && pack.getSize() == fileProgress[index];


    }

    /**
     * Counts the estimate down by the seconds since startedAt, clamped at 0, and passes -1 through
     * unchanged. Example: timeRemaining 120 set 30 s ago gives 90; set 200 s ago it gives 0.
     */
    private long calculateTimeRemaining() {
        return timeRemaining != -1 ? Math.round(Math.max(0, timeRemaining
                - ((System.currentTimeMillis() - startedAt) / 1000f))) : -1;
    }

    /**
     * Integer percent of the selected size, truncated.
     */
    public int getProgress() {
        return (int)(100.0 * bytesDone / getTotalSize());
    }

    /**
     * Scales the speed to a unit with FileSize and appends a per-second suffix.
     */
    public String getUploadSpeedText() {
        FileSize full = FileSize.fromBytes(uploadSpeed, 3);
        return full.format() + "/S";
    }

    public String getDownloadSpeedText() {
        FileSize full = FileSize.fromBytes(downloadSpeed, 3);
        return full.format() + "/S";
    }

    public String getUri() {
        return uri;
    }

    /**
     * Picks a label in this order: magnet display name, stored name, first file path, then the raw
     * uri.
     */
    @Override
    public String toString() {
        String result;
        if (magnet && magnetLink != null) {
            result = magnetLink.getDisplayName();
        } else if (name == null) {
            if (files != null && files.getCount() > 0) {
                result = files.getPack(0).getPath();
            } else result = uri;

        } else {
            result = name;
        }

        return result;

    }

    /**
     * With file data, the total is the sum of selected files of known size, so deselecting files
     * lowers it; otherwise the stored totalSize is used.
     */
    public long getTotalSize() {
        long result;
        if (files != null) result = files.getSelectedSize();
        else  result = totalSize;

        return result;
    }

    /**
     * Speed and ETA are refreshed only for a nonzero speed, so a zero reading keeps the last
     * estimate. Because the ETA is computed first, it uses bytesDone from before this call.
     * bytesDone becomes progress times the selected total, capped at that total: progress 0.5 of
     * 1000 gives 500, and 1.2 gives 1000.
     */
    public void updateProgress(float progress, long uploadSpeedBytesPerSecond) {
        if (uploadSpeedBytesPerSecond != 0) {
            uploadSpeed = uploadSpeedBytesPerSecond;
            startedAt = System.currentTimeMillis();
            timeRemaining = uploadSpeed == 0 ? -1 : Math.round((getTotalSize() - bytesDone) / (double)uploadSpeed);
        }
        bytesDone = Math.min(getTotalSize(), Math.round((double) progress * getTotalSize()));
    }

    /**
     * Records how long the download ran since timeStart and sets progress to the full selected
     * size.
     */
    public void markComplete() {
        timeRunning = System.currentTimeMillis() - timeStart;
        bytesDone = getTotalSize();
    }

    /**
     * The bytesDone > 0 test keeps a download with nothing selected, where both values are 0, from
     * reading as complete.
     */
    public boolean isComplete() {
        return bytesDone == getTotalSize() && bytesDone > 0;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    /**
     * Both -1 (unknown) and 0 show the infinity sign. The remaining time is computed again for the
     * formatter, so the shown value can be a moment later than the one tested.
     */
    public String getEtaText(Context context) {
        long timeRemain = calculateTimeRemaining();
        String result;
        if (timeRemain == -1 || timeRemain == 0) {
            result = "\u221e";
        } else {
            DurationFormatter df = new DurationFormatter(context, calculateTimeRemaining());
            result = df.format(false);
        }

        return result;
    }

    public FileInfoStack getFiles() {
        return files;
    }

    /**
     * Creator that Android uses to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new DownloadInfoCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(infoId);
        dest.writeInt(finished ? 1 : 0);
        dest.writeInt(state);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(uri);
        dest.writeString(name);
        dest.writeString(comment);
        dest.writeString(source);
        dest.writeString(destinationFolder);
        dest.writeString(cachedPath);
        dest.writeInt(magnet ? 1 : 0);
        dest.writeLong(totalSize);
        dest.writeLong(bytesDone);
        dest.writeLong(uploadSpeed);
        dest.writeLong(timeStart);
        dest.writeLong(queuePosition);
        dest.writeLong(startedAt);
        dest.writeLong(timeRemaining);
        dest.writeLong(timeRunning);
        dest.writeLong(bytesUploaded);
        dest.writeLong(timeElapsed);
        dest.writeInt(verified ? 1 : 0);
        dest.writeInt(priority);
        dest.writeInt(isSequential() ? 1 : 0);
        dest.writeInt(isQueueFiles() ? 1 : 0);

        // A 20-byte array is written even without a hash, because the reader reads into a fixed
        // 20-byte buffer and must stay aligned.
        if (hashBytes != null) dest.writeByteArray(hashBytes);
        else dest.writeByteArray(new byte[20]);

        // A string is always written here because the reader always consumes one.
        if (hash != null) dest.writeString(hash);
        else dest.writeString("");

        dest.writeParcelable(files, flags);
        dest.writeInt(autoStart ? 1 : 0);
    }

    public void setFileSelection(boolean[] fileSelection) {
        this.fileSelection = fileSelection;
    }

    public boolean[] getFileSelection() {
        return fileSelection;
    }

    /**
     * Builds from the manager's torrent, then adds timing and options. Elapsed seconds are the
     * stored elapsed time plus the time since timeStart, and the average rate is bytesDone over
     * that. Example: 10,000,000 bytes over 100 s gives 100,000 B/s, and with 30,000,000 selected
     * that leaves 200 s. A zero average sets timeRemaining to -1.
     */
    public DownloadInfo(DownloadManager manager) {
        this(manager.getTorrent());
        uploadSpeed = 0;
        timeStart = manager.getStartTime();
        setQueuePosition(manager.getQueuePosition());
        timeElapsed  = manager.getElapsedMillis();
        setFileSelection(manager.getBytePieces());
        timeRunning = manager.getCompletedElapsed();
        setSequential(manager.isSequentialDownload());
        setQueueFiles(manager.isQueueFilesDownloadActive());
        enabled = manager.paused;
        float elapsed = (timeElapsed + System.currentTimeMillis() - timeStart) / 1000f;
        if (elapsed > 0) {
            startedAt = System.currentTimeMillis();
            uploadSpeed = Math.round(bytesDone / elapsed);
            timeRemaining = uploadSpeed == 0 ? -1 : Math.round((getTotalSize() - bytesDone) / (double)uploadSpeed);
        }
    }

    /**
     * Copies metadata and counters from the torrent. The comment field receives the creation date
     * in locale form, or "-", and source receives the torrent's comment.
     */
    public DownloadInfo(Torrent torrent) {
        this(torrent.getUri(), torrent.getId());
        name = torrent.getInfo().getTorrentName();
        comment = torrent.getCreationDate() == null ? "-" : torrent.getCreationDate().toLocaleString();
        source = torrent.getComment();
        destinationFolder = torrent.getSaveDir();
        cachedPath = torrent.getCachedPath();
        totalSize = torrent.getInfo().getTotalLength();
        bytesDone = torrent.getBytesDownloaded();
        bytesUploaded = torrent.getBytesUploaded();
        files = new FileInfoStack(torrent.getInfo());
        // Each list position holds a file index, and the file at position i gets priority i.
        // Example: [2, 0] gives file 2 priority 0 and file 0 priority 1. Files not listed keep
        // priority 0, and null or unknown indices are skipped.
        ArrayList<Integer> queueOrder = torrent.getFileQueueOrder();
        if (queueOrder != null) {
            for (int i = 0; i < queueOrder.size(); i++) {
                Integer forPriority = queueOrder.get(i);
                if (forPriority != null) {
                    FileInfoPack pack = files.getPack(forPriority);
                    if (pack != null) {
                        pack.setPriority(i);
                    }
                }

            }
        }
        setHashBytes(torrent.getInfoHash());
    }

    public DownloadInfo(int infoId) {
        this(null, infoId);
    }

    /**
     * Builds from parsed metadata for a magnet uri with a fresh random infoId; there is no folder,
     * cache path or progress yet.
     */
    public DownloadInfo(com.torlatra.bitTorrent.MetaInfo.BaseTorrent torrent, String magnetUri) {
        this(magnetUri);

        name = torrent.getInfo().getTorrentName();
        comment = torrent.getCreationDate() == null ? "-" : torrent.getCreationDate().toLocaleString();
        source = torrent.getComment();
        destinationFolder = null;
        cachedPath = null;
        totalSize = torrent.getInfo().getTotalLength();
        bytesDone = 0;
        bytesUploaded = 0;
        files = new FileInfoStack(torrent.getInfo());
        setHashBytes(torrent.getInfoHash());
    }

    /**
     * Same as the metadata constructor but from a compact info record. creationDate is in seconds
     * and is multiplied by 1000 for Date, and the file list gets priorities in name order.
     */
    public DownloadInfo(String magnetUri, TorrentInfo torrentMini) {
        this(magnetUri);
        name = torrentMini.name;
        comment = new Date(torrentMini.creationDate * 1000L).toLocaleString();
        source = torrentMini.comment;
        destinationFolder = null;
        cachedPath = null;
        totalSize = torrentMini.totalSize;
        bytesDone = 0;
        bytesUploaded = 0;
        files = new FileInfoStack(torrentMini.fileSizes, torrentMini.filePaths, torrentMini.fileCount);
        setHashBytes(torrentMini.infoHash);
    }

    public void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    public String getCachedPath() {
        return cachedPath;
    }

    /**
     * The folder followed by the name and a slash, or the folder alone when there is no name; file
     * paths are appended directly to this.
     */
    public String getSavePath() {
        return getDestinationFolder() + (getName() == null ? "" : getName() + "/");
    }

    /**
     * Counts selected files that are not present as regular files under getSavePath; a directory
     * at the path also counts as missing.
     */
    public int countMissingFiles() {
        String savePath = getSavePath();
        int count = 0;
        for (int i = 0; i < files.getCount(); i++) {
            FileInfoPack pack = files.getPack(i);
            if (pack.isSelected()) {

                if (!fileExists(savePath + pack.getPath())) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean fileExists(String fullPath) {
        return new File(fullPath).isFile();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Ignored while locked.
        if (!locked) this.enabled = enabled;
    }

    private int uploadingEncryptedPeers;
    private int downloadingEncryptedPeers;
    private int seedEncryptedPeers;
    private int connectedEncryptedPeers;

    public long getBytesDone() {
        return bytesDone;
    }

    public long getBytesUploaded() {
        return bytesUploaded;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCounts(long uploadCount, long downloadSpeed) {
        this.uploadCount = uploadCount;
        this.downloadSpeed = downloadSpeed;
    }

    /**
     * True once more than 1024 is recorded; exactly 1024 does not count.
     */
    public boolean hasUploaded() {
        return uploadCount > 1 << 10;
    }

    /**
     * Either value reaching 4096 is enough.
     */
    public boolean hasSignificantTraffic() {
        return uploadCount >= 1 << 12 || downloadSpeed >= 1 << 12;
    }

    public boolean isMagnet() {
        return magnet;
    }

    public MagnetLink getMagnetLink() {
        return magnetLink;
    }

    public void markStopRequested() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Base constructor that the other constructors chain to; the magnet flag and the parsed link
     * are fixed here from the uri.
     */
    public DownloadInfo(String uri, int infoId) {
        this.infoId = infoId;
        this.uri = uri;
        this.magnet = MagnetLink.isMagnet(uri);
        this.magnetLink = magnet ? new MagnetLink(uri) : null;
    }

    /**
     * Restores from keys within a named preferences section. The section name must be a decimal
     * integer because it becomes infoId. The result is always treated as a non-magnet. Fields not
     * read keep their defaults, such as null files, so getTotalSize uses the stored totalBytes.
     */
    public DownloadInfo(SharedPreferences prefs, String section) {
        name = PreferencesStore.getPrefString(prefs, section, "name");
        uri = PreferencesStore.getPrefString(prefs, section, "uri");
        cachedPath = PreferencesStore.getPrefString(prefs, section, "cachedPath");
        destinationFolder = PreferencesStore.getPrefString(prefs, section, "destinationFolder");
        bytesDone = PreferencesStore.getPrefLong(prefs, section, "bytesDownloaded");
        totalSize = PreferencesStore.getPrefLong(prefs, section, "totalBytes");
        sequential = PreferencesStore.getPrefBoolean(prefs, section, "sequential");
        hash = PreferencesStore.getPrefString(prefs, section, "hash");
        timeElapsed = PreferencesStore.getPrefLong(prefs, section, "timeElapsed");
        timeStart = PreferencesStore.getPrefLong(prefs, section, "timeStart");
        queuePosition = PreferencesStore.getPrefLong(prefs, section, "queuePosition");
        queueFiles = PreferencesStore.getPrefBoolean(prefs, section, "queueFilesDownload");
        infoId = Integer.parseInt(section);
        magnet = false;
        magnetLink = null;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Reads in exactly writeToParcel's order; any change to one side must be mirrored on the
     * other.
     */
    public DownloadInfo(Parcel parcel) {
        infoId = parcel.readInt();

        finished = parcel.readInt() == 1;
        state = parcel.readInt();
        enabled = parcel.readInt() != 0;
        uri = parcel.readString();
        name = parcel.readString();
        comment = parcel.readString();
        source = parcel.readString();

        destinationFolder = parcel.readString();
        cachedPath = parcel.readString();
        magnet = parcel.readInt() != 0;
        magnetLink = magnet ? new MagnetLink(uri) : null;
        totalSize = parcel.readLong();
        bytesDone = parcel.readLong();
        uploadSpeed = parcel.readLong();
        timeStart = parcel.readLong();
        setQueuePosition(parcel.readLong());
        startedAt = parcel.readLong();
        timeRemaining = parcel.readLong();
        timeRunning = parcel.readLong();
        bytesUploaded = parcel.readLong();
        timeElapsed = parcel.readLong();
        verified = parcel.readInt() != 0;
        priority = parcel.readInt();
        sequential = parcel.readInt() == 1;
        queueFiles = parcel.readInt() == 1;
        byte[] hash = new byte[20];
        parcel.readByteArray(hash);
        setHashBytes(hash);

        // an all-zero hash means the textual hash written after it is used instead
        if (this.hash.equals("0000000000000000000000000000000000000000")) {
            this.hash = parcel.readString();
        } else {
            // The string is still consumed so that files and autoStart are read from the right
            // position.
            parcel.readString();
        }
        files = parcel.readParcelable(FileInfoStack.class.getClassLoader());
        autoStart = parcel.readInt() != 0;
    }

    public boolean isQueueFiles() {
        return queueFiles;
    }

    public void setQueueFiles(boolean queueFiles) {
        this.queueFiles = queueFiles;
    }

    /**
     * Same rule as the torrent constructor: position i gives priority i, and null entries and
     * unknown files are skipped.
     */
    public void setFilePriorities(ArrayList<Integer> filePriorities) {
        // Nothing happens before file data exists.
        if (filePriorities == null || files == null) {
            return;
        }
        for (int i = 0; i < filePriorities.size(); i ++) {
            Integer forPriority = filePriorities.get(i);
            FileInfoPack pack = forPriority == null ? null : files.getPack(forPriority);
            if (pack != null)
                pack.setPriority(i);
        }

    }

    /**
     * One file's path, size, selection and priority; a size of -1 means unknown.
     */
    public static class FileInfoPack implements Parcelable {
        public static final Creator CREATOR = new FileInfoPackCreator();
        private final long size;
        private final String path;
        private boolean selected = true;
        private int priority = 0;

        private Uri uri;

        public FileInfoPack(String path, long size, boolean selected) {
            this.path = path;
            this.size = size;
            this.selected = selected;
        }

        /**
         * Reads in writeToParcel's order: path, size, selected, uri, priority.
         */
        public FileInfoPack(Parcel parcel) {
            path = parcel.readString();
            size = parcel.readLong();
            selected = parcel.readInt() != 0;
            uri = parcel.readParcelable(Uri.class.getClassLoader());
            priority = parcel.readInt();
        }

        public boolean hasUnknownSize() {
            return size == -1;

        }
        public void setSelected(boolean selected) {
            this.selected = selected;

        }

        /**
         * Copies path, size, selection and priority; uri is not copied.
         */
        public FileInfoPack(FileInfoPack fileInfoPack) {
            this(fileInfoPack.path, fileInfoPack.size, fileInfoPack.selected);
            this.setPriority(fileInfoPack.getPriority());
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isSelected() {
            return selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeLong(size);
            dest.writeInt(selected ? 1 : 0);
            dest.writeParcelable(uri, 0);
            dest.writeInt(priority);

        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Fixed-size array of file entries indexed by file number.
     */
    public static class FileInfoStack implements Parcelable {
        public static final Creator CREATOR = new FileInfoStackCreator();
        private final FileInfoPack[] packs;

        /**
         * Slots that setPack has not yet filled come back as null.
         */
        public FileInfoPack getPack(int index) {
            FileInfoPack result = null;
            try {
                result = packs[index];
            } catch (NullPointerException e) {

            }
            return result;
        }

        public int getCount() {
            return packs.length;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelableArray(packs, flags);
        }

        /**
         * Rebuilds packs from a parcelable array read with FileInfoPack's class loader, casting
         * each element.
         */
        public FileInfoStack(Parcel src) {

            Parcelable[] parcelables = src.readParcelableArray(FileInfoPack.class.getClassLoader());
            packs = new FileInfoPack[parcelables.length];
            int index = 0;
            for (Parcelable parcelable : parcelables) {
                packs[index++] = (FileInfoPack) parcelable;
            }
        }

        /**
         * Creates one pack per file in the info dictionary, copying path, length and selection;
         * priorities start at 0.
         */
        public FileInfoStack(com.torlatra.bitTorrent.MetaInfo.InfoDictionary info) {
            packs = new FileInfoPack[info.getFileCount()];
            for (int i = 0; i < packs.length; i++) {
                com.torlatra.bitTorrent.MetaInfo.FileInfo inf = info.getFile(i);

                packs[i] = new FileInfoPack(inf.getPath(), inf.getLength(), inf.getSelected());
            }

        }

        /**
         * All files start selected. Entries pairing each index with its path are sorted by
         * FileNameComparator, and each pack's priority becomes its position in that sorted order.
         */
        public FileInfoStack(long[] fileSizes, String[] filePaths, int filesCount) {
            packs = new FileInfoPack[filesCount];

            for (int i = 0; i < packs.length; i++) {
                packs[i] = new FileInfoPack(filePaths[i], fileSizes[i], true);
            }

            ArrayList<FileEntry> entries = new ArrayList<>(filesCount);

            for (int i = 0; i < filesCount; i++) {
                entries.add(new FileEntry(i, filePaths[i]));
            }

            Collections.sort(entries, new FileNameComparator(this));

            for (int i = 0; i < filesCount; i++) {
                packs[entries.get(i).index].setPriority(i);
            }

        }

        /**
         * Slots are null until setPack fills each one.
         */
        public FileInfoStack(int count) {
            packs = new FileInfoPack[count];
        }

        public void setPack(int index, FileInfoPack fileInfoPack) {
            packs[index] = fileInfoPack;
        }

        /**
         * Skips deselected files and files of unknown size (-1), so those never change the sum.
         */
        public long getSelectedSize() {
            long result = 0;
            for (FileInfoPack p : packs) {
                if (p.isSelected() && !p.hasUnknownSize())
                    result += p.getSize();
            }
            return result;
        }

        /**
         * Counts selection only, whatever the file sizes are.
         */
        public int countSelected() {
            int count = 0;
            for (FileInfoPack p : packs) {
                if (p.isSelected()) count ++;
            }

            return count;

        }
    }
}
