/*
 * Holds the SDK's feature map, a JSON configuration with per-country, global and Android sections,
 * and answers lookups against it. initialize() loads the map bundled as a raw resource, replaces
 * it with a copy saved in app storage if one exists, and then asks the service for a remote copy.
 * The remote copy arrives through a callback and is adopted and saved only when its VERSION is
 * higher than the one in memory. Each lookup reads the shared parsed object mFeatureMapJson. A
 * lookup that finds no map or no matching key falls back to null, zero or the default tolerance.
 */
package com.paypal.merchant.sdk.internal;

import android.content.Context;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.internal.service.SDKService;
import com.paypal.merchant.sdk.internal.service.SDKServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKFeatureMap is a singleton class providing access to some configuration data of the SDK.
 */
public class SDKFeatureMap {

    private static final String LOG_TAG = SDKFeatureMap.class.getSimpleName();
    /**
     * Tolerance returned when a merchant category code's entry is "*"; getTolerance trims the
     * entry before comparing.
     */
    private static final String MAX_TOLERANCE_VALUE = "500";
    /**
     * Tolerance returned when no code is given, no MCC section is readable, or the code has no
     * entry.
     */
    private static final String DEFAULT_TOLERANCE_VALUE = "115";
    private static final String US_COUNTRY_CODE_KEY = "US";
    private static final String GB_COUNTRY_CODE_KEY = "GB";
    private static final String AU_COUNTRY_CODE_KEY = "AU";
    private static final String CONTACTLESS_LIMIT_KEY = "CONTACTLESS_LIMIT";
    private static final String GLOBAL_SECTION_KEY = "GLOBAL";
    private static final String ANDROID_SECTION_KEY = "ANDROID";
    private static final String MCC_CODES_KEY = "MCC_CODES";
    private static final String MIN_SDK_VERSION_KEY = "minSDKVersion";
    private static final String FEATURE_MAP_FILE = "featureMap";
    private static final String FEATURE_MAP_VERSION_KEY = "VERSION";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static SDKFeatureMap sInstance;
    /**
     * Null until a parse succeeds. A later failed parse leaves the previous map in place, because
     * the assignment only happens when the JSONObject constructor returns.
     */
    private JSONObject mFeatureMapJson = null;
    private SDKService mService = SDKServiceImpl.getInstance();
    private String mMinSDKVersion = null;

    private SDKFeatureMap() {}

    public static synchronized SDKFeatureMap getInstance() {
        if (sInstance == null) {
            sInstance = new SDKFeatureMap();
        }
        return sInstance;
    }

    /**
     * Asynchronous: it returns at once, and setRemoteJsonContent runs whenever the service invokes
     * the callback.
     */
    private void getRemoteFeatureMap() {
        mService.getFeatureMap(new ServiceCallback<String>() {
            @Override
            public void invoke(String response) {
                setRemoteJsonContent(response);
            }
        });
    }

    /**
     * Initializes the feature map with the default one included in the jars
     */
    public void initialize() {
        // The bundled map is parsed first so a map is present even when no stored copy exists or
        // the stored copy fails to parse.
        setFeatureMapJson(StringUtil.getStringFromResource(R.raw.sdk_feature_map));
        File featureMapInStorage = getFeatureMapFileInStorage();
        if (featureMapInStorage != null && featureMapInStorage.exists()) {
            String featureMapFileString = getFeatureMapFileString();
            setFeatureMapJson(featureMapFileString);
        }
        // Runs last so that the remote response is compared against whichever local map won above.
        getRemoteFeatureMap();
    }

    private void setFeatureMapJson(String json) {
        try {
            mFeatureMapJson = new JSONObject(json);
            // Re-derived on every successful parse so the min SDK version always matches the map
            // now held.
            setMinSDKVersion();
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Unable to parse the feature map json", e);
        }
    }

    private void setRemoteJsonContent(String response) {
        // With no map parsed yet there is nothing to compare, so any non-empty response is taken
        // as is and not saved to storage.
        if (null == mFeatureMapJson && StringUtil.isNotEmpty(response)) {
            Logging.d(LOG_TAG, "mFeatureMapJson is NULL. Hence setting the feature map json with response");
            setFeatureMapJson(response);
            return;
        }
        // Compares local against remote; a negative result means the remote VERSION is higher,
        // e.g. local "3" against remote "4" gives -1.
        int comparison = compareFileVersions(mFeatureMapJson.toString(), response);

        // Equal or lower remote versions are ignored, and the stored file is written before the
        // in-memory map is replaced.
        if (comparison < 0 && StringUtil.isNotEmpty(response)) {
            writeRemoteJsonToFileStorage(response);
            setFeatureMapJson(response);
        }
    }

    private void setMinSDKVersion() {
        JSONObject androidSettingsJson = getAndroidSettingsJson();

        // A map without an ANDROID section keeps whatever min SDK version was set before.
        if (null == androidSettingsJson) { return; }

        // optString returns an empty string rather than null when the key is absent, so a missing
        // key sets the version to "".
        String sdkVersion = androidSettingsJson.optString(MIN_SDK_VERSION_KEY);

        if (null != sdkVersion) {
            mMinSDKVersion = sdkVersion;
        }
    }

    /**
     * @return min sdk version
     */
    public String getMinSDKVersion() { return mMinSDKVersion; }

    /**
     * @return Maximum transaction amount allowed for contactless transactions.
     */
    public BigDecimal getContactlessLimit() {
        BigDecimal ctlLimit = null;
        String limit = "";
        // The limit is looked up under the active merchant's country code as a top-level key of
        // the map.
        String countryCode = MerchantUtil.getActiveMerchantCountryCode();
        limit = getContactlessLimit(countryCode);
        ctlLimit = processContactlessLimit(limit);
        return ctlLimit;
    }

    private boolean isInfiniteLimit(String limit) {
        return limit.equalsIgnoreCase("*");
    }

    /**
     * Turns the configured limit text into an amount. Null or empty text gives zero, and a plain
     * number is parsed, e.g. "30" gives 30. "*" takes the active merchant's max card charge
     * allowed, e.g. 3000, and gives zero when there is no active merchant or no payment limits.
     */
    private BigDecimal processContactlessLimit(String limit) {
        BigDecimal ctlLimit = BigDecimal.ZERO;
        if (StringUtil.isNotEmpty(limit)) {
            if (isInfiniteLimit(limit) && null != SDKCore.getActiveMerchant()
                    && null != SDKCore.getActiveMerchant().getPaymentLimits()) {
                ctlLimit = SDKCore.getActiveMerchant().getPaymentLimits().getMaxCardChargeAllowed();
            } else if (!isInfiniteLimit(limit)) {
                ctlLimit = new BigDecimal(limit);
            }
        }
        return ctlLimit;
    }

    /**
     * Gets the default capture tolerance value of the given merchant category code
     *
     * @param mccCode - merchant category code
     * @return capture tolerance of the merchant in percent
     */
    public String getCaptureToleranceByMccCode(String mccCode) {
        String tolerance = DEFAULT_TOLERANCE_VALUE;

        if (StringUtil.isNotEmpty(mccCode)) {
            JSONObject mccCodes = getMccCodeJson();
            if (mccCodes != null) {
                // optString yields "" for a code that is not listed, which getTolerance maps to
                // the default.
                tolerance = getTolerance(mccCodes.optString(mccCode));
            }
        }

        return tolerance;
    }

    /**
     * Returns null when the map or its GLOBAL section is unavailable. It returns an empty or
     * partial list when the "fhlem" array is missing or unreadable.
     */
    public ArrayList<String> getFirehoseLoggingWhitelist() {
        JSONObject globalSettingsJson = getGlobalSettingsJson();
        if (globalSettingsJson == null) { return null; }

        ArrayList<String> result = new ArrayList<>();

        try {
            JSONArray whitelist = globalSettingsJson.getJSONArray("fhlem");

            for (int i = 0; i < whitelist.length(); i++) {
                // Each element is turned into text with toString, so non-string entries are kept
                // as their JSON text.
                String hashedEmail = whitelist.get(i).toString();
                result.add(hashedEmail);
            }
        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Error while extracting the firehose logging whitelist.", e);
        }
        return result;
    }

    private JSONObject getMccCodeJson() {
        JSONObject mccJson = null;
        if (mFeatureMapJson != null) {
            try {
                // Codes are always read from the US section, whatever the merchant's country.
                mccJson = mFeatureMapJson.getJSONObject(US_COUNTRY_CODE_KEY).
                        getJSONObject(MCC_CODES_KEY);
            } catch (JSONException e) {
                Logging.e(LOG_TAG, "Error while parsing the mcc code.", e);
            }
        }
        return mccJson;
    }

    private JSONObject getGlobalSettingsJson() {
        JSONObject globalJson = null;
        if (mFeatureMapJson != null) {
            try {
                globalJson = mFeatureMapJson.getJSONObject(GLOBAL_SECTION_KEY);
            } catch (JSONException e) {
                Logging.e(LOG_TAG, "Error while parsing the global settings.", e);
            }
        }
        return globalJson;
    }

    private JSONObject getAndroidSettingsJson() {
        JSONObject androidJson = null;
        if (mFeatureMapJson != null) {
            try {
                androidJson = mFeatureMapJson.getJSONObject(ANDROID_SECTION_KEY);
            } catch (JSONException e) {
                Logging.e(LOG_TAG, "Error while parsing the android specific settings.", e);
            }
        }
        return androidJson;
    }

    private String getContactlessLimit(String countryCode) {
        String limit = null;
        if (mFeatureMapJson != null) {
            try {
                limit = mFeatureMapJson.getJSONObject(countryCode).
                        getString(CONTACTLESS_LIMIT_KEY);
            } catch (JSONException e) {
                Logging.e(LOG_TAG, "Error while parsing the contactless limits.", e);
            }
        }
        return limit;
    }

    private String getFeatureMapVersion(String json) {
        String version = null;
        if (StringUtil.isNotEmpty(json)) {
            try {
                version = new JSONObject(json).getString(FEATURE_MAP_VERSION_KEY);
            } catch (JSONException e) {
                Logging.e(LOG_TAG, "Error while parsing the version", e);
            }
        }
        return version;
    }

    /**
     * Maps a raw entry to a tolerance: empty gives the default "115", "*" or " * " gives "500",
     * and anything else is returned untrimmed.
     */
    private String getTolerance(String tolerance) {
        if (StringUtil.isEmpty(tolerance)) { return DEFAULT_TOLERANCE_VALUE; }

        return tolerance.trim().equalsIgnoreCase("*") ? MAX_TOLERANCE_VALUE : tolerance;
    }

    private File getFeatureMapFileInStorage() {
        // Same file name as openFileInput/openFileOutput below, so existence checks, reads and
        // writes all target the one private app file.
        return SDKCore.getContext().getFileStreamPath(FEATURE_MAP_FILE);
    }

    private String getFeatureMapFileString() {
        String fileString = null;
        try {
            FileInputStream fis = SDKCore.getContext().openFileInput(FEATURE_MAP_FILE);
            // Any failure, including a missing file, is logged and yields null.
            fileString = StringUtil.getStringFromStream(fis);
        } catch (Exception e) {
            Logging.d(LOG_TAG, "feature map file could not be found on local storage");
        }

        return fileString;
    }

    private int compareFileVersions(String file1, String file2) {
        BigDecimal file1Version, file2Version;
        String version = getFeatureMapVersion(file1);
        // A map without a readable VERSION counts as version zero, so any numbered remote map is
        // newer than it.
        file1Version = version != null ? new BigDecimal(version) : BigDecimal.ZERO;
        version = getFeatureMapVersion(file2);
        file2Version = version != null ? new BigDecimal(version) : BigDecimal.ZERO;

        return file1Version.compareTo(file2Version);
    }

    private void writeRemoteJsonToFileStorage(String json) {
        try {
            FileOutputStream fos = SDKCore.getContext().openFileOutput(FEATURE_MAP_FILE,
                    Context.MODE_PRIVATE);
            StringUtil.writeToFile(fos, json);
        } catch (FileNotFoundException e) {
            Logging.d(LOG_TAG, "feature map file could not be saved on local storage");
        }
    }

}
