/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the status code of a configuration web service answer.
 */
package com.syvivia.mobile.android.scra;

public class StatusCode {
}
