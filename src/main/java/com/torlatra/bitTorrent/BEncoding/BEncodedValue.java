/*
 * Keeps the value in one Object field, and each getter checks its kind with instanceof. getMap
 * returns null on a mismatch, while the other getters throw BEncodingException, so a caller must
 * use the getter for the kind it expects.
 */
package com.torlatra.bitTorrent.BEncoding;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * One decoded bencode value: a list, a dictionary, a byte string or an integer.
 */
public class BEncodedValue
{
	private final Object value;

	public BEncodedValue(List list)
	{
		value = list;
	}

	public BEncodedValue(Map map)
	{
		value = map;
	}

	public BEncodedValue(byte[] bytes)
	{
		value = bytes;
	}

	public BEncodedValue(BigInteger number)
	{
		value = number;
	}

	/**
	 * The dictionary, or null when this value is not one.
	 */
	public Map getMap()
	{
		return (value instanceof Map) ? (Map) value : null;
	}

	public List getList() throws BEncodingException
	{
		if (!(value instanceof List))
			throw new BEncodingException("Not a list");
		return (List) value;
	}

	public byte[] getBytes() throws BEncodingException
	{
		if (!(value instanceof byte[]))
			throw new BEncodingException("Not a string");
		return (byte[]) value;
	}

	public String getString() throws BEncodingException
	{
		// Decodes the byte string as UTF-8; a value that is not a byte string throws from
		// getBytes.
		return new String(getBytes(), Charset.forName("UTF-8"));
	}

	public BigInteger getBigInteger() throws BEncodingException
	{
		if (!(value instanceof BigInteger))
			throw new BEncodingException("Not an integer");
		return (BigInteger) value;
	}

	public int getInt() throws BEncodingException
	{
		// intValue keeps only the low 32 bits, so an integer above Integer.MAX_VALUE wraps instead
		// of failing.
		return getBigInteger().intValue();
	}

	public long getLong() throws BEncodingException
	{
		return getBigInteger().longValue();
	}
}
