package com.torlatra.atorrent.utils;

/**
 * RFC 4648 base32 (upper-case alphabet, no padding), as used by magnet links.
 */
public class Base32
{
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /**
   * Throws IllegalArgumentException on a character outside the alphabet.
   */
  public static byte[] decode(String text)
  {
    byte[] out = new byte[text.length() * 5 / 8];
    int buffer = 0;
    int bits = 0;
    int pos = 0;
    for (int i = 0; i < text.length(); i++) {
      int v = ALPHABET.indexOf(text.charAt(i));
      if (v < 0)
        throw new IllegalArgumentException("Not base32: " + text.charAt(i));
      buffer = (buffer << 5) | v;
      bits += 5;
      if (bits >= 8) {
        bits -= 8;
        if (pos < out.length)
          out[pos++] = (byte) (buffer >> bits);
      }
    }
    return out;
  }
}
