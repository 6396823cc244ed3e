/*
 * Parses a bencoded stream into BEncodedValue trees by recursive descent, reading every byte
 * through readByte so that each one can also feed a SHA digest and an optional capture buffer.
 * parse starts at the top level; parseElement picks a branch from the first byte, and lists and
 * dictionaries recurse until a nested call returns null on 'e'. When digest capture is on, the
 * first dictionary key "info" turns recording on for exactly that key's value, so getDigest should
 * be called once parsing is done. With skipPieces set, a "pieces" value is read past and left out
 * of its dictionary.
 */
package com.torlatra.bitTorrent.BEncoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BencodeParser
{
	/**
	 * Every byte goes through this wrapper, so the digest, the capture buffer and bytesRead all
	 * see the same sequence.
	 */
	final BufferedInputStream input;
	
	/**
	 * Holds the first rememberBytes bytes read; it is null when rememberBytes is 0, and later
	 * bytes are dropped once it is full.
	 */
	final byte[] buffer;
	
	/**
	 * Set from captureInfoDigest and cleared at the first "info" key, so only one info value is
	 * ever hashed.
	 */
	boolean inInfo;
	
	/**
	 * True only while the value of the "info" key is being read; readByte hashes bytes only in
	 * this state.
	 */
	boolean recording;
	
	private final MessageDigest digest;
	
	private int bufferPos;
	private int bytesRead;

	/**
	 * Counts lists and dictionaries that are open, so that end of stream inside one is reported as
	 * an error instead of a clean end.
	 */
	private int depth;
	
	private boolean skipPieces = false;
	
	String[] skipKeys = new String[] { "pieces" } ; 

	public BencodeParser(InputStream in, boolean captureInfoDigest,
			int rememberBytes)
	{
		this(in, captureInfoDigest, rememberBytes, false);
	}
	
	public BencodeParser(InputStream in, boolean captureInfoDigest,
			int rememberBytes, boolean skipPieces)
	{
		this.bufferPos = 0;
		this.bytesRead = 0;
		this.depth = 0;
		this.skipPieces = skipPieces;
		this.buffer = (rememberBytes == 0) ? null : new byte[rememberBytes];
		this.input = new BufferedInputStream(in);

		this.inInfo = captureInfoDigest;
		this.recording = false;

		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("SHA");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		this.digest = digest ;
	}

	/**
	 * MessageDigest.digest completes and resets the hash, so a second call returns the hash of no
	 * input.
	 */
	public byte[] getDigest()
	{
		return (digest != null) ? digest.digest() : null;
	}

	private int readByte() throws IOException
	{
		int c = input.read();

		if (recording)
			digest.update((byte) c);
		if (buffer != null)
		{
			if (bufferPos < buffer.length)
				buffer[bufferPos++] = (byte) c;
		}
		bytesRead++;
		return c;
	}

	private BEncodedValue parseValue() throws IOException
	{
		return parseElement(false);
	}

	public BEncodedValue parse() throws IOException
	{
		BEncodedValue v = parseValue();
		if (v == null)
			throw new BEncodingException("No data.");
		return v;
	}

	/**
	 * Returning null has two meanings that callers rely on: 'e' closes the enclosing list or
	 * dictionary, and -1 at depth 0 is a clean end of input. Any other first byte is taken as the
	 * first digit of a string length, so for "4:spam" the '4' arrives here as the indicator.
	 */
	private BEncodedValue parseElement(boolean skipStrings) throws IOException
	{
		int indicator;

		indicator = readByte();
		switch (indicator)
		{
			case 'l':
				depth++;
				return parseList();
			case 'd':
				depth++;
				return parseDictionary();
			case 'i':
				return parseInteger();
			case 'e':
				return null;
			case -1:
				if (depth != 0)
				{
					throw new BEncodingException("Unexpected end of stream. Opened structures: "
							+ depth);
				}
				return null;
		}

		// Only the dictionary branch for skipped keys passes true, so a skipped string's bytes are
		// consumed without building a value.
		if (skipStrings)
		{
			skipString(indicator);
			return null;
		}
		else
			return parseString(indicator);
	}

	private void skipString(int indicator)
			throws IOException
	{		
			char chars[] ;
			int length ;
			int count;
			String value ;
			count = 1;
			// The length prefix may hold at most 12 characters, the indicator included, before
			// readUntil reports it as too long.
			chars = new char[12];
			chars[0] = (char) indicator;

			count = readUntil(chars, ':', count);
			value = new String(chars , 0 , count);
			
			try
			{
				length = Integer.parseInt(value);
				if (length < 0)
					throw new BEncodingException("Invalid string length: " + value);
				// Read through readByte, so that every byte is skipped and reaches the digest.
				for (int i = 0; i < length; i++)
					if (readByte() == -1)
						throw new BEncodingException("Unexpected end of stream.");
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				throw new BEncodingException("Unable parse string length: " + value);
			}

	}

	private BEncodedValue parseList() throws IOException
	{
		List list = new ArrayList();

		while (true)
		{
			BEncodedValue v = parseValue();
			if (v == null)
			{
				depth--;
				return new BEncodedValue(list);
			}
			list.add(v);
		}
	}

	private BEncodedValue parseDictionary() throws IOException
	{
		// Keys go into a HashMap, so source order is lost and a repeated key keeps its last value.
		Map map = new HashMap();

		while (true)
		{
			BEncodedValue keyValue = parseValue();
			if (keyValue == null)
			{
				depth--;
				return new BEncodedValue(map);
			}
			String key = keyValue.getString();

			// The flag is switched before the value is parsed, so the hash covers the info value's
			// bytes but not the "4:info" key that was already read.
			if (inInfo && key.equals("info"))
			{
				inInfo = false;
				recording = true;
			}

			BEncodedValue v;
			if (skipPieces && key.equals(this.skipKeys[0]))
			{
				v = parseElement(true);
			}
			else
			{
				v = parseValue();
				// A value position that holds 'e', as in "d3:fooe", means a key without a value
				// and is rejected.
				if (v == null)
				{
					throw new BEncodingException("Null value for key " + key);
				}
				map.put(key, v);
			}
			if (recording && key.equals("info"))
			{
				recording = false;
			}
		}
	}

	private BEncodedValue parseString(int indicatorHint)
			throws IOException
	{
		int count;
		char chars[];
		String value;
		int length;
		count = 1;
		chars = new char[12];

		chars[0] = (char) indicatorHint;
		count = readUntil(chars, ':', count);
		value = new String(chars, 0, count);

		try
		{
			length = Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			throw new BEncodingException("Unable parse string length: " + value);
		}

		if (length < 0)
			throw new BEncodingException("Invalid string length: " + value);

		// The starting capacity is capped at 8192 so that a large declared length does not
		// allocate up front before the bytes actually arrive.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 8192));

		for (int i = 0; i < length; i++)
		{
			int data = readByte();
			if (data == -1)
				throw new BEncodingException("Unexpected end of stream.");
			bytes.write(data);
		}

		return new BEncodedValue(bytes.toByteArray());
	}

	/**
	 * Returns the index at which the end character was found, which is also the number of
	 * characters stored; the end character itself is not stored. For "i42e", readBigInteger gets 2
	 * with digits "42".
	 */
	private int readUntil(char out[], char end, int pos)
			throws IOException
	{
		int data;
		do
		{
			data = readByte();

			if (data == -1)
				throw new BEncodingException("Unexpected end of stream.");
			if (data == end)
				return pos;
			if (pos >= out.length)
				throw new BEncodingException("String is too long: " + new String(out));
			out[pos] = (char) data;
			pos++;
		}
		while (true);
	}

	private BigInteger readBigInteger(char end) throws IOException
	{
		// Integers are read as BigInteger from up to 256 characters, so values longer than a long
		// are still accepted.
		char digits[] = new char[256];
		
		int pos = readUntil(digits, end, 0);

		String value = new String(digits, 0, pos);
		try
		{
			return new BigInteger(value);
		}
		catch (NumberFormatException e)
		{
			throw new BEncodingException("Invalid number format: " + value);
		}
	}

	private BEncodedValue parseInteger() throws IOException
	{
		return new BEncodedValue(readBigInteger('e'));
	}
}
