/*
 * Hashes a string with MD5 and renders bytes as lowercase hexadecimal, two characters per byte.
 */
package com.ebay.redlasersdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
  private static String calculateChecksum (String config_str)
  {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] cs_bytes = md5.digest(config_str.getBytes("UTF-8"));
      return toHexString(cs_bytes);
    } catch (NoSuchAlgorithmException e) {
    } catch (UnsupportedEncodingException e) {
    }
    // Reached only when MD5 or UTF-8 is unavailable; callers then get an empty string.
    return "";
  }
  
  private final static byte[] HEXES = "0123456789abcdef".getBytes();

  public static String toHexString(byte[] raw) {
    if (raw == null) {
      return null;
    }
    final StringBuilder hex = new StringBuilder(2 * raw.length);
    for (final byte b : raw) {
      // Masking makes negative bytes index correctly: 0xAB gives 10 then 11, so "ab"; -1 gives
      // "ff".
      hex.append((char) HEXES[(b & 0xF0) >> 4]).append(
                (char) HEXES[b & 0x0F]);
    }
    return hex.toString();
  }  
}
