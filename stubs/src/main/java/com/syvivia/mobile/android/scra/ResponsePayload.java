/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the body of a configuration web service answer.
 */
package com.syvivia.mobile.android.scra;

public class ResponsePayload {
    public ArrayOfSCRAConfiguration SCRAConfigurations;
    public StatusCode StatusCode;
    public String Version;
}
