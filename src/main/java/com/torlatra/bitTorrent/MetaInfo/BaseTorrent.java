/*
 * Builds torrent metadata from a bencoded .torrent stream or, with no stream, from a magnet link.
 * The stream path parses the root dictionary, reads the optional fields and the info dictionary in
 * loadFields, and takes the info hash from the parser's digest. The magnet path only builds an
 * info dictionary from the link's hash. Both equality and hashing go through the info hash.
 */
package com.torlatra.bitTorrent.MetaInfo;

import com.torlatra.atorrent.utils.MagnetLink;
import com.torlatra.bitTorrent.BEncoding.BEncodedValue;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;
import com.torlatra.bitTorrent.BEncoding.BencodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BaseTorrent
{
	/**
	 * Stays empty on success; loadFields sets it when the info dictionary is missing or invalid.
	 */
	private String errorMessage = "";

	private Date creationDate;

	private InfoDictionary info;

	private String comment;

	private String createdBy;

	private String encoding;

	private final List<String> announceUrls = new ArrayList<String>();

	MagnetLink magnetLink;

	/**
	 * A non-null stream takes precedence over the magnet string.
	 */
	public BaseTorrent(String magnet, InputStream torrent) throws IOException
	{
		super();
		if (torrent != null)
		{
			BencodeParser _decoder = new BencodeParser(torrent, true, 0);

			BEncodedValue _value = _decoder.parse();

			Map dict = _value.getMap();
			if (dict == null)
			{
				throw new BEncodingException("No dictionary in root");
			}

			loadFields(dict);
			if (errorMessage.length() <= 0)
			{
				// The hash comes from the parser's digest, not from the dictionary, and the
				// dictionary is marked active only on this path.
				this.info.setInfoHash(_decoder.getDigest());
				this.info.active = true;
			} else
			{
				// No torrent is built without a valid info dictionary.
				throw new BEncodingException(errorMessage);
			}
		} else if (MagnetLink.isMagnet(magnet))
		{
			this.magnetLink = new MagnetLink(magnet);
			info = new InfoDictionary(magnetLink.getInfoHash());
		}
	}
	
	public byte[] getInfoHash()
	{
		return this.info.getInfoHash();
	}
	
	public String getInfoHashHex()
	{
		return this.info.getInfoHashHex();
	}
	
	/**
	 * Equal only when both info hashes are non-null and byte-equal; a null argument gives false.
	 */
	public boolean equals(Object _torrent)
	{
		boolean ret = false;
		
		BaseTorrent torrent = (BaseTorrent) _torrent;
			
			if(torrent != null)
				if(torrent.getInfoHash() != null && getInfoHash() != null)
					ret = Arrays.equals(getInfoHash(), torrent.getInfoHash());
		
		return ret;
	}

	public int hashCode()
	{
		// Arrays.hashCode agrees with the byte-wise check in equals; a null hash gives 0.
		return Arrays.hashCode(getInfoHash());
	}

	@SuppressWarnings("rawtypes")
	private void loadFields(Map dict) throws BEncodingException
	{
		// The field holds seconds since the epoch, so it is multiplied by 1000 for Date;
		// 1000000000 becomes 1000000000000 ms.
		this.creationDate = dict.containsKey("creation date") ? new Date(
				((BEncodedValue) dict.get("creation date")).getBigInteger().longValue() * 1000L) : null;
		this.comment = dict.containsKey("comment") ? ((BEncodedValue) dict.get("comment")).getString()
				: null;
		this.createdBy = dict.containsKey("created by") ? ((BEncodedValue) dict.get("created by"))
				.getString() : null;
		this.encoding = dict.containsKey("encoding") ? ((BEncodedValue) dict.get("encoding")).getString()
				: null;
		// The tiers of "announce-list" in order, else the single "announce" URL.
		if (dict.containsKey("announce-list"))
		{
			for (Object tier : ((BEncodedValue) dict.get("announce-list")).getList())
				for (Object url : ((BEncodedValue) tier).getList())
					announceUrls.add(((BEncodedValue) url).getString());
		} else if (dict.containsKey("announce"))
		{
			announceUrls.add(((BEncodedValue) dict.get("announce")).getString());
		}

		// A missing or null info entry only sets the message here; the constructor turns it into
		// an exception.
		if (!dict.containsKey("info") || (dict.get("info") == null))
		{
			errorMessage = "Invalid torrent file";
		} else
		{

			this.info = new InfoDictionary((BEncodedValue) dict.get("info"));

			if (info.getErrorMessage().length() > 0)
			{
				errorMessage = info.getErrorMessage();
			} else
			{
				try
				{
					// Called only as a check: a NullPointerException from it is reported as an
					// invalid torrent file.
					info.toString();
				} catch (NullPointerException e)
				{
					errorMessage = "Invalid torrent file";
				}
			}
		}
	}
	
	public boolean isMagnet()
	{
		return (this.magnetLink != null);
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public String getComment()
	{
		return comment;
	}

	public String getError()
	{
		return errorMessage;
	}

	public List<String> getAnnounceUrls()
	{
		// The list itself is returned, not a copy, so changes by callers reach this torrent.
		return announceUrls;
	}

	public String toString()
	{
		// A magnet torrent shows the link's display name; a file torrent shows the info
		// dictionary's text.
		return isMagnet() ? this.magnetLink.getDisplayName() : info.toString();
	}

	public InfoDictionary getInfo()
	{
		return info;
	}

	public MagnetLink getMagnetLink()
	{
		return this.magnetLink;
	}

}
