/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the body of a configuration web service request.
 */
package com.syvivia.mobile.android.scra;

public class RequestPayload {
    public SCRAConfigurationReaderType ReaderType;
    public SCRAConfigurationDeviceInfo DeviceInfo;
    public String Version;
}
