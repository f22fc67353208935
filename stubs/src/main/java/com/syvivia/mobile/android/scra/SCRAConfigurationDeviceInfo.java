/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the phone description in a configuration web service message, held as numbered properties
 * (3 the platform, 5 the model).
 */
package com.syvivia.mobile.android.scra;

import java.util.HashMap;
import java.util.Map;

public class SCRAConfigurationDeviceInfo {

    private final Map<Integer, Object> mProperties = new HashMap<Integer, Object>();

    public Object getProperty(int index) {
        return mProperties.get(index);
    }

    public void setProperty(int index, Object value) {
        mProperties.put(index, value);
    }
}
