/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * one reader configuration of a configuration web service answer.
 */
package com.syvivia.mobile.android.scra;

public class SCRAConfiguration {
    public ArrayOfConfigParam ConfigParams;
    public SCRAConfigurationDeviceInfo DeviceInfo;
    public SCRAConfigurationReaderType ReaderType;
}
