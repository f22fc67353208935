/*
 * Exposes fixed .bmp file names as public static constants, one per logo or screen image, so other
 * classes refer to each name in one place.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

public class MiuraM010TransactionUtils {
    public final static String CONTACTLESS_LOGO = "ctls-logo.bmp";
    public final static String INSERT_SWIPE_LOGO = "insertswipe.bmp";
    public final static String SWIPE_LOGO = "Swipe.bmp";
    public final static String INSERT_LOGO = "Insert.bmp";

    public final static String MPI_IDLE_LOGO = "idle-screen-3.bmp";
    public final static String ADD_TIP_LOGO = "add-tip.bmp";
    public final static String CONFIRM_TIP_LOGO = "confirm-tip.bmp";
}
