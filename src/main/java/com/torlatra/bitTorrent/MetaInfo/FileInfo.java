/*
 * Builds one file entry of a torrent's metadata from its bencoded dictionary, taking the required
 * length and an optional md5sum. A "name" key marks a single file whose name is also its full
 * name; otherwise the "path" list supplies directories followed by the base name. The selected
 * flag and pathPrefix are package-visible and are later read through the getters.
 */
package com.torlatra.bitTorrent.MetaInfo;

import com.torlatra.bitTorrent.BEncoding.BEncodedValue;
import com.torlatra.bitTorrent.BEncoding.BEncodingException;

import java.util.List;
import java.util.Map;

public class FileInfo
{
	/**
	 * Prepended only by getQualifiedName; getFullName and getPath return the name without it.
	 */
	String pathPrefix = "";

	private final String baseName;

	private final String fullName;

	private final String[] dirs;

	private final long length;

	private final String md5sum;

	boolean selected = true;

	public FileInfo(Map fileInfo) throws BEncodingException
	{
		this.length = ((BEncodedValue) fileInfo.get("length")).getLong();

		// MD5 hash is optional
		if (fileInfo.containsKey("md5sum"))
			this.md5sum = ((BEncodedValue) fileInfo.get("md5sum")).getString();
		else
			this.md5sum = null;

		// single file case
		if (fileInfo.containsKey("name"))
		{
			this.baseName = ((BEncodedValue) fileInfo.get("name")).getString();
			this.fullName = this.baseName;
			this.dirs = null;
			// multiple file case
		} else
		{
			List<BEncodedValue> path = ((BEncodedValue) fileInfo.get("path")).getList();

			// a path with a single element has no directories
			if (path.size() == 1)
			{
				this.fullName = path.get(0).getString();
				this.baseName = this.fullName;
				this.dirs = null;
			} else
			{
				// All path entries but the last become directories, so ["a","b","c.txt"] gives
				// dirs ["a","b"], baseName "c.txt" and fullName "a/b/c.txt".
				dirs = new String[path.size() - 1];
				String fullPath = "";
				for (int i = 0; i < dirs.length; i++)
				{
					dirs[i] = path.get(i).getString();
					fullPath += path.get(i).getString() + "/";
				}
				baseName = path.get(path.size() - 1).getString();
				fullName = fullPath + baseName;
			}
		}

	}

	public int getDirCount()
	{
		return (dirs == null) ? 0 : dirs.length;
	}

	public String getDir(int i)
	{
		return dirs[i];
	}

	public long getLength()
	{
		return length;
	}

	public String getFullName()
	{
		return fullName;
	}

	/**
	 * Rebuilt on each call with a trailing slash, so the example path gives "a/b/" and a file with
	 * no directories gives an empty string.
	 */
	public String getDirPath()
	{
		String s = "";
		for (int i = 0; i < getDirCount(); i++)
			s += getDir(i) + '/';
		return s;
	}

	public String getBaseName()
	{
		return baseName;
	}

	public String getQualifiedName()
	{
		return pathPrefix + fullName;
	}

	public boolean getSelected()
	{
		return this.selected;
	}
	
	public String getPath()
	{
		return this.fullName;
	}
	public void setSelected(boolean value)
	{
		this.selected = value;
	}
}
