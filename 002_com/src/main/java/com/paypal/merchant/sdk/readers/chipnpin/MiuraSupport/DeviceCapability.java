/*
 * Names the hardware features a reader can report, each paired with the text label used for it.
 * getEnum turns a label back into a constant.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import java.util.EnumSet;
import java.util.HashMap;

public enum DeviceCapability {
    CHARGE_CRADLE("Charge_cradle"),
    HARDWARE("Hardware"),
    CONTACTLESS("Contactless"),
    SMARTCARD("Smartcard"),
    MAG("Mag"),
    KEYBOARD("Keyboard"),
    DISPLAY("Display"),
    BACKLIGHT("Backlight"),
    PRINTER("Printer"),
    SOUND("Sound"),
    USB_OTG("USB_OTG"),
    USB_BLUETOOTH("USB_Bluetooth"),
    USB_WIFI("USB_WiFi"),
    MIFI("MiFi"),
    KB_BACKLIGHT("KB_backlight"),
    SERIAL("Serial"),
    UNKNOWN("Unknown");

    private String mName;
    private static HashMap<String, DeviceCapability> nameAndEnumMap = new HashMap<String, DeviceCapability>();

    static {
        // Builds the reverse table once, when the class loads.
        for(DeviceCapability dc : EnumSet.allOf(DeviceCapability.class)) {
            nameAndEnumMap.put(dc.getName(), dc);
        }
    }

    DeviceCapability(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The match is exact and case-sensitive, so "USB_WiFi" gives USB_WIFI but "usb_wifi" gives
     * UNKNOWN. A null or unlisted key also falls back to UNKNOWN.
     */
    public static DeviceCapability getEnum(String key) {
        if (nameAndEnumMap.containsKey(key)) {
            return nameAndEnumMap.get(key);
        }
        return UNKNOWN;
    }
}
