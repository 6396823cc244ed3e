package com.torlatra.bitTorrent.BEncoding;

import java.io.IOException;

/**
 * Malformed bencoded data, or a value read as the wrong kind.
 */
public class BEncodingException extends IOException
{
	public BEncodingException(String message)
	{
		super(message);
	}
}
