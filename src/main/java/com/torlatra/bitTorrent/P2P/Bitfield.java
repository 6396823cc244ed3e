package com.torlatra.bitTorrent.P2P;

/**
 * A bitfield, one bit per file (the file selection) or per piece, saved as a string of '0' and '1'.
 */
public class Bitfield
{
	private final boolean[] bits;

	public Bitfield(int size)
	{
		bits = new boolean[size];
	}

	/**
	 * Bits missing from the string stay clear.
	 */
	public Bitfield(String serialized, int size)
	{
		this(size);
		for (int i = 0; serialized != null && i < size && i < serialized.length(); i++)
			bits[i] = serialized.charAt(i) == '1';
	}

	public void set(int index, boolean value)
	{
		bits[index] = value;
	}

	public boolean isSet(int index)
	{
		return bits[index];
	}

	public String toSerialized()
	{
		StringBuilder s = new StringBuilder(bits.length);
		for (boolean bit : bits)
			s.append(bit ? '1' : '0');
		return s.toString();
	}
}
