package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * Text limits for the M010 display: 84 is 4 lines of 21 characters, and 63 is 3 lines of 21 when
 * the system icons take one line.
 */
public class BondUtils {

  /**
   * The number of allowed characters that fit on a single line on the M010 display
   */
  public final static int MAX_CHARS_ON_EACH_LINE_ON_M010 = 21;

  /**
   * The number of allowed characters that fit on the whole screen on the M010 display when the
   * system icons are excluded
   */
  public final static int MAX_CHARS_ON_M010_WITHOUT_SYSTEM_ICONS = 84;

  /**
   * The number of allowed characters that fit on the whole screen on the M010 display when the
   * system icons are included
   */
  public final static int MAX_CHARS_ON_M010_WITH_SYSTEM_ICONS = 63;
}
