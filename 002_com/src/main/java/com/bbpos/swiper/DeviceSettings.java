/*
 * Loads a JSON resource bundled with the library and picks four per-device values by matching
 * entries against Build.MANUFACTURER and Build.MODEL. The constructor reads the text and hands it
 * to parseSettings, which calls findValue once per key and stores the results in static fields.
 * Every later caller of the static getters therefore sees the values of the last parse, whichever
 * instance ran it. Keys with no matching entry fall back to 0, false or DeviceMode.NORMAL.
 */
package com.bbpos.swiper;

import android.os.Build;

import com.bbpos.swiper.SwipeDetector.DeviceMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceSettings {
    private static final String manufacturer = Build.MANUFACTURER;
    private static final String model = Build.MODEL;
    private static String settingsText = null;
    private static JSONObject settingsJson = null;
    /**
     * All four values are static and outlive the instance that set them; setting3 stays null until
     * parseSettings either finishes or resets after a JSONException.
     */
    private static int setting1 = 0; // defaultVolumeOffset
    private static boolean setting2 = false;
    private static DeviceMode setting3 = null; // deviceMode
    private static int setting4 = 0;

    public DeviceSettings() {
        BufferedReader reader = null;
        try {
            InputStream is = getClass().getResourceAsStream("/com/bbpos/swiper/SwiperDeviceSettings.txt");
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with no separator, which JSON parsing tolerates because line breaks
            // between tokens are only whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            settingsText = sb.toString();
            parseSettings(settingsText);

        } catch (Exception e) {
            settingsText = null;
            settingsJson = null;
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int getSetting1() {
        return setting1;
    }

    public static boolean getSetting2() {
        return setting2;
    }

    public static DeviceMode getSetting3() {
        return setting3;
    }

    public static int getSetting4() {
        return setting4;
    }

    /**
     * Null or empty text returns early and leaves every setting unchanged. A JSONException from
     * malformed text, a missing version entry or any of the four keys absent from the top-level
     * object resets all four settings together, so a failed parse never leaves a mix of new and
     * old values.
     */
    public void parseSettings(String _settings) {
        if (_settings == null || _settings.length() == 0) {
            return;
        }

        try {
            settingsJson = new JSONObject(_settings);
            // the settings file must carry a version entry
            settingsJson.getString("version");

            setting1 = findValue("setting1");
            // findValue returns -100 when nothing matches; here and for setting4 that marker
            // becomes 0, while setting2 and setting3 treat it like any other unlisted number.
            if (setting1 == -100) {
                setting1 = 0;
            }

            int s2 = findValue("setting2");
            setting2 = (s2 == 1) ? true : false;

            int s3 = findValue("setting3");

            // Example: a matched value of 3 gives DiffNew2K, while 0, 5 or the -100 no-match
            // marker all give NORMAL.
            setting3 = (s3 == 1) ? DeviceMode.MOTOROLA : 
                (s3 == 2) ? DeviceMode.NexusOneWithOldSwiper : 
                (s3 == 3) ? DeviceMode.DiffNew2K :
                (s3 == 4) ? DeviceMode.DiffNew4K : DeviceMode.NORMAL;

            setting4 = findValue("setting4");
            if (setting4 == -100) {
                setting4 = 0;
            }
        } catch (JSONException e) {
            settingsJson = null;
            setting1 = 0;
            setting2 = false;
            setting3 = DeviceMode.NORMAL;
            setting4 = 0;

            e.printStackTrace();
        }
    }

    /**
     * Each key names an array of entries, each holding a "manuf" name array and a "model" array of
     * groups with a "list" of names and a "value". Entries are tried in order and the first group
     * that matches both manufacturer and model supplies the result. An entry lacking either array
     * ends the search with -100 instead of moving on to the next entry.
     */
    private int findValue(String settingName) throws JSONException {
        if (settingsJson == null || settingName == null || settingName.length() == 0) {
            return -100;
        }

        JSONArray group = settingsJson.getJSONArray(settingName);

        for (int i = 0; i < group.length(); i++) {
            JSONObject setting = group.getJSONObject(i);

            if (setting == null) {
                return -100;
            }

            JSONArray manufactureNames = null;
            JSONArray modelNames = null;

            if (setting.has("manuf")) {
                manufactureNames = setting.getJSONArray("manuf");
            }

            if (setting.has("model")) {
                modelNames = setting.getJSONArray("model");
            }

            // no manufacturer list in setting file
            if (manufactureNames == null) {
                return -100;
            }

            // no model list in setting file
            if (modelNames == null) {
                return -100;
            }

            boolean manuFound = false;

            for (int j = 0; j < manufactureNames.length(); j++) {
                if (manufactureNames.isNull(j)) {
                    continue;
                }

                String name = manufactureNames.getString(j);
                // A name matches when it equals the device string ignoring case or appears inside
                // it with case kept, e.g. an entry "XT702" matches a model "XT702 A".
                if (name.equalsIgnoreCase(manufacturer) || manufacturer.contains(name)) {
                    manuFound = true;
                    break;
                }
            }

            // An empty manufacturer array acts as a wildcard for every manufacturer.
            if (manuFound || manufactureNames.length() == 0) {
                for (int k = 0; k < modelNames.length(); k++) {
                    JSONObject modelGroup = modelNames.getJSONObject(k);
                    JSONArray list = modelGroup.has("list") ? modelGroup.getJSONArray("list") : null;

                    // A group without a "list" ends the model scan for this entry, and the search
                    // goes on with the next entry.
                    if (list == null) {
                        break;
                    }

                    boolean modelFound = false;
                    for (int l = 0; l < list.length(); l++) {
                        if (list.isNull(l)) {
                            continue;
                        }

                        String modelName = list.getString(l);
                        if (modelName.equalsIgnoreCase(model) || model.contains(modelName)) {
                            modelFound = true;
                            break;
                        }
                    }

                    // An empty list matches every model; a matching group without a "value" yields
                    // -100.
                    if (modelFound || list.length() == 0) {
                        return modelGroup.has("value") ? modelGroup.getInt("value") : -100;
                    }
                }
            }
        }

        return -100;
    }
}
