/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the exception its reader calls throw.
 */
package com.syvivia.mobile.android.scra;

public class MTSCRAException extends Exception {

    public MTSCRAException(String message) {
        super(message);
    }
}
