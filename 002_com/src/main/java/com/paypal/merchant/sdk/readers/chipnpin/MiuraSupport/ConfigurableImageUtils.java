/*
 * Maps the bitmap file names a reader can show to the numeric slot of each. parseImageUrl keeps
 * only the last path segment of a URL, and parseImageUrls uses that to turn a list of URLs into
 * ConfigurableImage objects. The static table IMAGE_INDEX_MAP is filled once when the class loads
 * and is only read afterwards. URLs whose file name is not in the table are dropped, so only known
 * screens ever reach the result.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConfigurableImageUtils {

    public static final String BITMAPS_CONFIG_KEY = "bitmaps.cfg";

    private static final String IMAGE_BOOT_LOGO = "BootLogo.bmp";
    private static final String IMAGE_REVIVE_MENU = "ReviveMenu.bmp";
    private static final String IMAGE_SYSTEM_RESTORE_CONFIRMATION = "SystemRestoreConfirmation.bmp";
    private static final String IMAGE_FACTORY_RESET_WARNING = "FactoryResetWarning.bmp";
    private static final String IMAGE_SOFTWARE_RESTORE_IN_PROGRESS = "SWRestoreInProgress.bmp";
    private static final String IMAGE_SOFTWARE_UPDATE_SUCCESSFUL = "SWUpdateSuccessful.bmp";
    private static final String IMAGE_SOFTWARE_RESTORE_FAILED = "SWRestoreFailed.bmp";
    private static final String IMAGE_FACTORY_RESET_FAILED = "FactoryResetFailed.bmp";
    private static final String IMAGE_SOFTWARE_UPDATE_IN_PROGRESS = "SWUpdateInProgress.bmp";
    private static final String IMAGE_SOFTWARE_UPDATE_FAILED = "SWUpdateFailed.bmp";
    private static final String IMAGE_24_HOUR_SECURITY_CHECK_IN_PROGRESS = "24HrSecurityCheckInProgress.bmp";
    private static final String IMAGE_LOW_BATTERY = "LowBattery.bmp";
    private static final String IMAGE_MEMORY_TEST_FAILED = "MemoryTestFailed.bmp";
    private static final String IMAGE_DISCONNECT_EXTERNAL_POWER = "DisconnectExternalPower.bmp";
    private static final String IMAGE_CHARGING_BATTERY_CRITICAL = "ChargingBatteryCritical.bmp";

    /**
     * Slot numbers are not contiguous: no name maps to 8 or 15. Code that reads these slots must
     * not assume a dense range from 0 to 16.
     */
    private static final int INDEX_BOOT_LOGO = 0;
    private static final int INDEX_REVIVE_MENU = 1;
    private static final int INDEX_SYSTEM_RESTORE_CONFIRMATION = 2;
    private static final int INDEX_FACTORY_RESET_WARNING = 3;
    private static final int INDEX_SOFTWARE_RESTORE_IN_PROGRESS = 4;
    private static final int INDEX_SOFTWARE_UPDATE_SUCCESSFUL = 5;
    private static final int INDEX_SOFTWARE_RESTORE_FAILED = 6;
    private static final int INDEX_FACTORY_RESET_FAILED = 7;
    private static final int INDEX_SOFTWARE_UPDATE_IN_PROGRESS = 9;
    private static final int INDEX_SOFTWARE_UPDATE_FAILED = 10;
    private static final int INDEX_24_HOUR_SECURITY_CHECK_IN_PROGRESS = 11;
    private static final int INDEX_LOW_BATTERY = 12;
    private static final int INDEX_MEMORY_TEST_FAILED = 13;
    private static final int INDEX_DISCONNECT_EXTERNAL_POWER = 14;
    private static final int INDEX_CHARGING_BATTERY_CRITICAL = 16;

    /**
     * Keys are exact, case-sensitive file names, so "lowbattery.bmp" does not match. Each name has
     * one slot, and no two names share a slot.
     */
    private static final Map<String, Integer> IMAGE_INDEX_MAP = new HashMap<String, Integer>();

    static {
        IMAGE_INDEX_MAP.put(IMAGE_BOOT_LOGO, INDEX_BOOT_LOGO);
        IMAGE_INDEX_MAP.put(IMAGE_REVIVE_MENU, INDEX_REVIVE_MENU);
        IMAGE_INDEX_MAP.put(IMAGE_SYSTEM_RESTORE_CONFIRMATION, INDEX_SYSTEM_RESTORE_CONFIRMATION);
        IMAGE_INDEX_MAP.put(IMAGE_FACTORY_RESET_WARNING, INDEX_FACTORY_RESET_WARNING);
        IMAGE_INDEX_MAP.put(IMAGE_SOFTWARE_RESTORE_IN_PROGRESS, INDEX_SOFTWARE_RESTORE_IN_PROGRESS);
        IMAGE_INDEX_MAP.put(IMAGE_SOFTWARE_UPDATE_SUCCESSFUL, INDEX_SOFTWARE_UPDATE_SUCCESSFUL);
        IMAGE_INDEX_MAP.put(IMAGE_SOFTWARE_RESTORE_FAILED, INDEX_SOFTWARE_RESTORE_FAILED);
        IMAGE_INDEX_MAP.put(IMAGE_FACTORY_RESET_FAILED, INDEX_FACTORY_RESET_FAILED);
        IMAGE_INDEX_MAP.put(IMAGE_SOFTWARE_UPDATE_IN_PROGRESS, INDEX_SOFTWARE_UPDATE_IN_PROGRESS);
        IMAGE_INDEX_MAP.put(IMAGE_SOFTWARE_UPDATE_FAILED, INDEX_SOFTWARE_UPDATE_FAILED);
        IMAGE_INDEX_MAP.put(IMAGE_24_HOUR_SECURITY_CHECK_IN_PROGRESS, INDEX_24_HOUR_SECURITY_CHECK_IN_PROGRESS);
        IMAGE_INDEX_MAP.put(IMAGE_LOW_BATTERY, INDEX_LOW_BATTERY);
        IMAGE_INDEX_MAP.put(IMAGE_MEMORY_TEST_FAILED, INDEX_MEMORY_TEST_FAILED);
        IMAGE_INDEX_MAP.put(IMAGE_DISCONNECT_EXTERNAL_POWER, INDEX_DISCONNECT_EXTERNAL_POWER);
        IMAGE_INDEX_MAP.put(IMAGE_CHARGING_BATTERY_CRITICAL, INDEX_CHARGING_BATTERY_CRITICAL);
    }

    /**
     * Returns the text after the last '/'. For example, "a/b/LowBattery.bmp" gives
     * "LowBattery.bmp", and a string with no '/' comes back whole. Any query text stays attached,
     * so the result would then miss the table.
     */
    public static String parseImageUrl(String imageUrl) {

        if (StringUtil.isNotEmpty(imageUrl)) {
            String urlParts[] = imageUrl.split("/");
            // String.split drops trailing empty strings. So "/" splits to a zero-length array and
            // the method returns null, while "a/b/" returns "b".
            if (urlParts.length > 0) {
                return urlParts[urlParts.length - 1];
            }
        }

        return null;
    }

    /**
     * A null or empty input list gives null, not an empty list. Otherwise the result keeps input
     * order and duplicates and may be empty. For example, ["x/LowBattery.bmp", "x/Other.bmp"]
     * yields one ConfigurableImage ("LowBattery.bmp", 12).
     */
    public static ArrayList<ConfigurableImage> parseImageUrls(ArrayList<String> imageUrls) {

        if (imageUrls != null && imageUrls.size() > 0) {
            ArrayList<ConfigurableImage> configurableImages = new ArrayList<ConfigurableImage>();
            for (String imageUrl : imageUrls) {
                String imageName = parseImageUrl(imageUrl);
                if (StringUtil.isNotEmpty(imageName)) {
                    if (IMAGE_INDEX_MAP.containsKey(imageName)) {
                        ConfigurableImage cImage = new ConfigurableImage(imageName, IMAGE_INDEX_MAP.get(imageName));
                        configurableImages.add(cImage);
                    }
                }
            }
            return configurableImages;

        }

        return null;
    }
}
