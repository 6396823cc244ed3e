package com.torlatra.bitTorrent.MetaInfo;

/**
 * The 20-byte SHA-1 hash of one piece.
 */
public class PieceHash
{
	private final byte[] hash = new byte[20];

	public PieceHash(byte[] raw, int offset)
	{
		System.arraycopy(raw, offset, hash, 0, hash.length);
	}
}
