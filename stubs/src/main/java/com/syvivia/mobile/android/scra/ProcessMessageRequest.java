/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * a configuration web service request.
 */
package com.syvivia.mobile.android.scra;

public class ProcessMessageRequest {
    public RequestPayload Payload;
}
