/*
 * Parses a magnet URI into its info hash, display name and trackers, and keeps the raw text as
 * well. The constructor does all the validation and throws IllegalArgumentException when the
 * scheme is not magnet or the xt parameter is missing or malformed, so any instance holds a
 * decoded hash. The getters and toString only read the parsed fields.
 */
package com.torlatra.atorrent.utils;

import android.net.Uri;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagnetLink
{
  private final byte[] infoHash;
  private final String displayName;
  private final String[] trackers;
  String magnetUri;

  public byte[] getInfoHash()
  {
    return this.infoHash;
  }

  /**
   * The info hash in hex: the key the engine knows this download by.
   */
  public String getHandle()
  {
    return TorrentUtils.toHexString(getInfoHash());
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public String toString() {
    String trs = "";
    for (String s : this.trackers) {
      if (trs.length() > 0) trs = trs + ", ";
      trs = trs + s;
    }
    // For name "x", hash bytes 0A FF and trackers t1 and t2, this gives "x; #0AFF; [t1, t2]".
    return getDisplayName() + "; #" + TorrentUtils.toHexString(getInfoHash()).toUpperCase() + "; [" + trs + "]";
  }

  public MagnetLink(String uri)
  {
    this.magnetUri = uri;
    // Turned into a hierarchical URI so that query parameters can be read.
    Uri parsed = Uri.parse(uri.replace("magnet:", "magnet:/"));

    if (parsed.getScheme() == null)
      throw new IllegalArgumentException("No scheme, MUST be magnet.");
    // Compared case-sensitively, so a scheme written as "MAGNET" is rejected.
    if (!parsed.getScheme().equals("magnet")) {
      throw new IllegalArgumentException("Illegal scheme: " + parsed.getScheme());
    }

    String xt = null;
    try {
      xt = parsed.getQueryParameter("xt");
    }
    catch (UnsupportedOperationException e) {
      // getQueryParameter throws UnsupportedOperationException on an opaque URI, and that case is
      // reported the same way as an absent xt.
      throw new IllegalArgumentException("No info hash parameter.");
    }

    if (xt == null) throw new IllegalArgumentException("No info hash parameter.");

    // Only the whole value "urn:btih:" followed by 40 hex digits or 32 base32 characters is
    // accepted. Both forms spell 160 bits, which is 20 bytes (40 / 2, or 32 × 5 / 8).
    Pattern hexPattern = Pattern.compile("^urn:btih:([a-fA-F0-9]{40})$");
    Matcher hexMatcher = hexPattern.matcher(xt);
    Pattern base32Pattern = Pattern.compile("^urn:btih:([a-zA-Z2-7]{32})$");
    Matcher base32Matcher = base32Pattern.matcher(xt);

    if ((!hexMatcher.matches()) && (!base32Matcher.matches())) {
      throw new IllegalArgumentException("Illegal info hash parameter: " + xt);
    }

    if (base32Matcher.matches())
      this.infoHash = Base32.decode(base32Matcher.group(1).toUpperCase());
    else {
      this.infoHash = TorrentUtils.fromHex(hexMatcher.group(1).toLowerCase());
    }

    // Falls back to "unknown" when dn is absent.
    // getQueryParameter has decoded the values already.
    String dn = "unknown";
    String dnParameter = parsed.getQueryParameter("dn");

    if (dnParameter != null)
      dn = dnParameter;
    this.displayName = dn;

    // Every "tr" parameter is kept in order of appearance; with none, the array is empty and
    // toString shows "[]".
    List<String> trs = parsed.getQueryParameters("tr");
    this.trackers = new String[trs.size()];
    int i = 0;
    for (String tr : trs)
      this.trackers[(i++)] = tr;
  }

  public static boolean isMagnet(String uri)
  {
    // Case-sensitive prefix test; null, and any string not starting with "magnet:", give false.
    return (uri != null) && (uri.indexOf("magnet:") == 0);
  }

  public String getMagnetUri() {
    return this.magnetUri;
  }
}
