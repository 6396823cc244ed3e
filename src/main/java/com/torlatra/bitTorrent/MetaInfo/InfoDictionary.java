/*
 * Turns a torrent's bencoded info dictionary into file entries, a total length, 20-byte piece
 * hashes, a piece length and a private flag; the second constructor sets only the info hash and
 * its hex form. Parsing errors are not thrown: inside parseInfo a missing key or a bencoding
 * failure sets errorMessage, which callers read through getErrorMessage. applySelection matches
 * each FileInfoPack to FileInfo entries by path, copies the selected flag, then reloads the cached
 * selected length. getFileCount and countSelectedFiles report 0 while active is false.
 */
package com.torlatra.bitTorrent.MetaInfo;

import android.util.Log;

import com.torlatra.atorrent.utils.LazyValue;
import com.torlatra.atorrent.utils.TorrentUtils;
import com.torlatra.bitTorrent.BEncoding.BEncodedValue;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.P2P.Bitfield;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class InfoDictionary
{
	FileInfo[] files;

	private String torrentName;

	private int pieceLength;

	private PieceHash[] pieces;

	private boolean privateFlag;

	private long totalLength;

	/**
	 * Stays "" after a successful parse; any failure caught inside parseInfo sets "Invalid file
	 * info".
	 */
	private String errorMessage = "";
	
	private byte[] infoHash;
	
	private String infoHashHex;
	
	AtomicReference valueRef = new AtomicReference();
	public boolean active = false;
	/**
	 * Computed by SelectedLengthSupplier over this dictionary and 0L until loaded; applySelection
	 * and refreshSelectedLength reload it after flags change.
	 */
	LazyValue selectedLengthCache = new LazyValue(new SelectedLengthSupplier(this), 0L);
	
	
	public InfoDictionary(BEncodedValue info)
	{
		try {
			// Only getMap, which runs before parseInfo's own try, can throw out to here; that
			// exception is printed and errorMessage stays "".
			parseInfo(info);
		} catch (BEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Leaves files, pieces and the lengths unset; only the hash and its hex string are filled.
	 */
	public InfoDictionary(byte[] infoHash)
	{
		setInfoHash(infoHash);
	}
	
	public byte[] getInfoHash()
	{
		return this.infoHash;
	}
	
	public String getInfoHashHex()
	{
		return this.infoHashHex;
	}
	
	public void setInfoHash(byte[] infoHash)
	{
		this.infoHash = infoHash;		
		// Kept next to the raw hash so both getters always describe the same hash.
		this.infoHashHex = TorrentUtils.toHexString(infoHash);
	}
	
	@SuppressWarnings({ "unchecked" })
	void parseInfo(BEncodedValue info) throws BEncodingException
	{
		Map dict = info.getMap();
		try{
		// single file case
		if (!dict.containsKey("files"))
		{
			// A single-file torrent has no name here, so toString falls back to the file's base
			// name.
			torrentName = null;
			files = new FileInfo[1];
			files[0] = new FileInfo(dict);
			totalLength = files[0].getLength();

			Log.d("metainfo", "single file: " + this.files[0].getFullName() + "; length: " + this.files[0].getLength());
			// multiple file case
		} else
		{
			torrentName = ((BEncodedValue) dict.get("name")).getString();

			List fileList = ((BEncodedValue) dict.get("files")).getList();
			this.files = new FileInfo[fileList.size()];
			// Summed in a local and stored once after the loop; for files of 100 and 250 bytes the
			// field becomes 350, and a failure midway leaves the field unchanged.
			long totalLength = 0;
			for (int i = 0; i < fileList.size(); i++)
			{
				this.files[i] = new FileInfo(((BEncodedValue) fileList.get(i)).getMap());
				Log.d("metainfo", "file no: " + i + " - " + this.files[i].getFullName() + "; length: " + this.files[i].getLength());
				totalLength += this.files[i].getLength();
			}
			this.totalLength = totalLength;
			Log.d("metainfo", "total length: " + this.totalLength);
		}

		// split the pieces string into 20-byte piece hashes
		if (dict.containsKey("pieces"))
		{
			byte[] piecesRaw = ((BEncodedValue) dict.get("pieces")).getBytes();
			// Integer division drops trailing bytes: 60 bytes give 3 hashes at offsets 0, 20 and
			// 40, and 65 bytes also give 3.
			this.pieces = new PieceHash[piecesRaw.length / 20];
			for (int i = 0; i < piecesRaw.length / 20; i++)
			{
				this.pieces[i] = new PieceHash(piecesRaw, i * 20);
			}
		} else
		{
			this.pieces = null;
		}

		// piece length and the optional private flag
		this.pieceLength = ((BEncodedValue) dict.get("piece length")).getInt();

		// Set only when "private" exists and equals 1; an absent key, 0 or any other number gives
		// false.
		this.privateFlag = dict.containsKey("private")
				&& ((BEncodedValue) dict.get("private")).getInt() == 1;
		}
		catch (NullPointerException e) {
			errorMessage = "Invalid file info";
		} catch (BEncodingException e) {
			errorMessage = "Invalid file info";
		}
	}

	public String getTorrentName()
	{
		return torrentName;
	}

	public long getTotalLength()
	{
		return totalLength;
	}
	
	public int getPieceCount()
	{
		// pieces is null when the dictionary had no "pieces" key or was built from a hash alone.
		return pieces.length;
	}

	public FileInfo getFile(int i)
	{
		return files[i];
	}
	
	public int countSelectedFiles()
	{
		int selectedCount = 0;
		
		// An inactive dictionary reports 0 even when files are marked selected.
		if(!getActive() || files == null)
		{
			return selectedCount;
		}
		
		for(int i = 0 ; i < files.length ; i++)
			if(files[i].selected)
				selectedCount++;
		
		return selectedCount;
	}

	public int getFileCount()
	{
		return (getActive() && files!=null) ? files.length : 0;
	}

	public String toString()
	{
		// With no torrent name, file 0 supplies the text, so this needs files to be filled.
		return torrentName == null ? getFile(0).getBaseName() : torrentName;
	}
	
	public void applySelection(DownloadInfo.FileInfoStack fileStack)
	{
		for(int i = 0 ; i < fileStack.getCount() ; i++)
			selectFile(fileStack.getPack(i));
		// Reloaded once, after every pack is applied, so the cached length reflects the whole
		// selection.
		selectedLengthCache.load();
	}
	
	private void selectFile(DownloadInfo.FileInfoPack file)
	{
		for(FileInfo fi : files)
		{
			// A pack whose path matches no file changes nothing; every file with an equal path
			// gets the flag.
			if(fi.getPath().equals(file.getPath()))
			{
				fi.selected = file.isSelected() ;
				Log.i("selected", fi.getPath() + " is seleted: " + fi.selected);
			}
		}

	}
	
	public Bitfield getSelectionBitfield()
	{
		// Bit i is file i's selection, in files order; unlike getFileCount this ignores active.
		Bitfield bitfield = new Bitfield(files.length) ;
		for(int i = 0 ; i < files.length ; i++)
			bitfield.set(i, getFile(i).getSelected());
		return bitfield;
	}
	
	public void refreshSelectedLength()
	{
		selectedLengthCache.load();
	}
	
	public long getSelectedLength()
	{
		return (Long) selectedLengthCache.getValue();
	}

	public boolean getActive()
	{
		return this.active;
	}
	

	public String getErrorMessage()
	{
		return errorMessage;
	}

}
