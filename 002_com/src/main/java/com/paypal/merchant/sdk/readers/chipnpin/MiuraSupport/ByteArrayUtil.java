/*
 * Converts amounts, dates, times and integers into byte arrays, and converts between byte arrays
 * and hex strings. Most encoders produce BCD by writing the decimal digits as a string and parsing
 * that string as hex, so each digit pair becomes one byte; for example "45" becomes 0x45.
 * hexStringToByteArray is the shared final step for the amount, date and time encoders.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

class ByteArrayUtil {

  /**
   * Converts an Amount represented by long to its corresponding
   * BCD value.
   */
  public static final byte[] encodeAmountToBcdValue(long amount) {
    // Pads to 12 digits, giving 6 bytes: 1234 becomes "000000001234", then 00 00 00 00 12 34.
    // Longer values are not padded or truncated.
    int MAX_DIGITS = 12;

    String s = String.valueOf(amount);
    int len = s.length();

    for (int i = 0; i < MAX_DIGITS - len; i++) {
      s = "0" + s;
    }

    return hexStringToByteArray(s);
  }

  /**
   * Converts a Date to its corresponding BCD value.
   */
  public static final byte[] encodeDateToBcdValue(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    int year = c.get(Calendar.YEAR);
    // Produces YYMMDD with two digits each, so three bytes. Calendar.MONTH counts from zero, hence
    // the +1.
    year -= 2000;
    int month = c.get(Calendar.MONTH);
    month += 1;
    int day = c.get(Calendar.DATE);
    String yearString = year + "";
    String monthString = month + "";
    String dayString = day + "";

    if (year < 10) {
      yearString = "0" + yearString;
    }

    if (month < 10) {
      monthString = "0" + monthString;
    }

    if (day < 10) {
      dayString = "0" + dayString;
    }

    String dateString = yearString + monthString + dayString;
    return hexStringToByteArray(dateString);
  }

  /**
   * Converts the time of day of a Date to its corresponding BCD value.
   */
  public static final byte[] encodeTimeToBcdValue(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    // Produces HHMMSS on a 24-hour clock, so 9:05:30 gives "090530", then 09 05 30.
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int min = c.get(Calendar.MINUTE);
    int sec = c.get(Calendar.SECOND);
    String hourString = hour + "";
    String minString = min + "";
    String secString = sec + "";

    if (hour < 10) {
      hourString = "0" + hourString;
    }

    if (min < 10) {
      minString = "0" + minString;
    }

    if (sec < 10) {
      secString = "0" + secString;
    }

    String timeString = hourString + minString + secString;
    return hexStringToByteArray(timeString);
  }

  /**
   * Converts a long val to its corresponding BCD value.
   *
   * @param val,    long value.
   * @param length, number of bytes to represent it.
   */
  public static final byte[] encodeBcdValue(long val, int length) {
    int decVal;
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++) {
      // Takes two decimal digits per byte from the right and stores them from the last byte
      // backwards. For val 12345 and length 3 this gives 01 23 45; higher digits beyond length are
      // dropped.
      decVal = Integer.parseInt(Integer.toString((int) ((val / pow(100, i)) % 100)), 16);
      b[b.length - (1 + i)] = (byte) decVal;
    }
    return b;
  }

  private static final long pow(int val, int pow) {
    // Computes val raised to pow by repeated multiplication; a pow of 0 gives 1.
    long returnVal = 1;
    for (int i = 0; i < pow; i++)
      returnVal *= val;

    return returnVal;
  }

  /**
   * Combines two byte arrays into a single byte array
   */
  public static byte[] combineBytes(byte[] one, byte[] two) {
    byte[] both = new byte[one.length + two.length];
    System.arraycopy(one, 0, both, 0, one.length);
    System.arraycopy(two, 0, both, one.length, two.length);
    return both;
  }

  public static final String byteArrayToHexString(byte[] bytes) {
    return byteArrayToHexString(bytes, "");
  }

  public static final String byteArrayToHexString(byte[] bytes, String seperator) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF treats each byte as unsigned. The separator follows every byte,
      // including the last: {0x0A, 0xFF} with ":" gives "0A:FF:".
      String s = Integer.toHexString(0xFF & bytes[i]).toUpperCase();
      if (s.length() == 1) {
        b.append("0");
      }
      b.append(s);
      b.append(seperator);
    }
    return b.toString();
  }

  public static final byte[] hexStringToByteArray(String hexString) {
    return hexStringToByteArray(hexString, "");
  }

  public static final byte[] hexStringToByteArray(String hexString, String separator) {
    int lastIndex;
    if (separator == "") {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      lastIndex = 0;
      // Reads pairs while more than two characters remain, then parses the remainder as the final
      // byte, so "1A2B3" gives 1A 2B 03. An empty string fails to parse.
      while (lastIndex + 2 < hexString.length()) {
        bout.write(Integer.parseInt(hexString.substring(lastIndex, lastIndex + 2), 16));
        lastIndex += 2;
      }
      bout.write(Integer.parseInt(hexString.substring(lastIndex), 16));
      return bout.toByteArray();
    } else {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      int index = 0;
      lastIndex = 0;
      // Splits at each separator and parses each token as hex, so "A:1F" gives 0A 1F. Skipping
      // past the separator by one character assumes a single-character separator.
      while ((index = hexString.indexOf(separator, index + 1)) != -1) {
        bout.write(Integer.parseInt(hexString.substring(lastIndex, index), 16));
        lastIndex = index + 1;
      }
      bout.write(Integer.parseInt(hexString.substring(lastIndex), 16));
      return bout.toByteArray();
    }
  }

  public static byte[] intToByteArray(int intValue) {
    return intToByteArray(intValue, 0);
  }

  /**
   * Utility method for converting an int into a byte array.
   *
   * @param intValue      Integer to convert
   * @param numberOfBytes Number of bytes to use for storage
   * @return byte[] of the int.
   */
  public static byte[] intToByteArray(int intValue, int numberOfBytes) {
    // Bytes are built big-endian. Fewer than 4 keeps the low-order bytes, so 0x01020304 with 2
    // gives 03 04. More than 4 pads with leading zeros, so 6 gives 00 00 01 02 03 04.
    if (numberOfBytes == 0) {
      // default to 4
      numberOfBytes = 4;
    }

    byte[] bytes = new byte[]{(byte) (intValue >>> 24), (byte) (intValue >>> 16),
      (byte) (intValue >>> 8), (byte) intValue};

    byte[] result = new byte[numberOfBytes];
    if (numberOfBytes <= bytes.length) {
      System.arraycopy(bytes, bytes.length - numberOfBytes, result, 0,
        numberOfBytes);
      return result;
    }

    for (int i = 0; i < numberOfBytes; i++) {
      if (i >= numberOfBytes - bytes.length) {
        result[i] = bytes[i - (numberOfBytes - bytes.length)];
      } else {
        result[i] = 0;
      }
    }

    return result;
  }
}
