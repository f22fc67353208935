package com.paypal.merchant.sdk.internal.compatibility;

import android.os.Build;
import android.os.Handler;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.SDKService;
import com.paypal.merchant.sdk.internal.service.SDKServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.SDKUtils;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCompatibilityServiceImpl implements DeviceCompatibilityService {
    private static final String LOG_TAG = "PPHSDK+" + DeviceCompatibilityServiceImpl.class.getSimpleName();
    private static final String MODEL = "model";
    private static final String MANUFACTURER = "manufacturer";
    private static final String SUPPORTED_PHONE_LIST_MODIFIED_DATE = "supportedPhoneListModifiedDate";
    private static final String DEVICE_MODEL = Build.MODEL;
    private static final String DEVICE_MANUFACTURER = Build.MANUFACTURER;
    /**
     * 20 seconds. After this the check is marked finished and listeners are notified, even if the
     * server never answered.
     */
    private static final long COMPATIBILITY_CHECK_THRESHOLD_TIME_IN_MS = 20000;

    private static DeviceCompatibilityServiceImpl sInstance;

    private SDKService sService;
    private SwiperCompatibility sSwiperCompatibility;
    /**
     * Starts true, so the check reports finished when no download is needed. It is false only
     * while a download is pending.
     */
    private boolean sDidFinishCompatibilityCheck = true;

    /**
     * Copy-on-write, so listeners can be removed while the list is being iterated without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<CompatibilityCheckListener> mCompatibilityCheckListeners =
            new CopyOnWriteArrayList<CompatibilityCheckListener>();

    /**
     * Registers a listener that will be notified when the compatibility check
     * has been completed.
     */
    @Override
    public void registerCompatibilityListener(CompatibilityCheckListener listener) {
        mCompatibilityCheckListeners.add(listener);
    }

    /**
     * Unregisters a certain listener from being notified when the compatibility check has been
     * completed.
     *
     * @param listener The compatibility listener to be unregistered.
     */
    @Override
    public void unregisterCompatibilityListener(CompatibilityCheckListener listener) {
        if(mCompatibilityCheckListeners.contains(listener)) {
            mCompatibilityCheckListeners.remove(listener);
        }
    }

    private DeviceCompatibilityServiceImpl() {
        sService = SDKServiceImpl.getInstance();
    }

    /**
     * Gets the single instance of the DeviceCompatibilityService object.
     *
     * @return An instance of the DeviceCompatibilityService object.
     */
    public static synchronized DeviceCompatibilityServiceImpl getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceCompatibilityServiceImpl();
        }
        return sInstance;
    }

    /**
     * Triggers the compatibility check back-end service method and sets the timer for when the
     * library should give up in case the request hangs.
     */
    public void fetchDeviceCompatibilityMap() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isCompatibilityJsonDownloadRequired()) {
                    sDidFinishCompatibilityCheck = false;
                    String lastModDate = SDKUtils.getStringPreference(
                            COMPATIBILITY_PREFERENCE, SUPPORTED_PHONE_LIST_MODIFIED_DATE);
                    sService.getDeviceCompatibilityMap(
                            new ServiceCallback<String>() {
                                @Override
                                public void invoke(String response) {
                                    // The parser ignores a null or empty response, which leaves
                                    // the finished flag false until the timer fires.
                                    parseCompatibilityMapJson(response);
                                }
                            },
                            lastModDate);
                }
            }
        }).run();

        // The timer starts whether or not a download was needed. It signals only if the finished
        // flag is still false.
        startCompatibilityCheckThresholdTimer();
    }

    /**
     * Starts the compatibility timer, in case the call to determine device compatibility hangs
     * for some reason.
     */
    private void startCompatibilityCheckThresholdTimer() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the timeout runs on that thread.
        Handler compatibilityCheckThreshold = new Handler();
        compatibilityCheckThreshold.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Listeners not yet told by a parsed server response are notified here. A
                // response arriving after the timeout finds them already notified and removed.
                if (sDidFinishCompatibilityCheck == false) {
                    sDidFinishCompatibilityCheck = true;
                    signalCompatibilityCheckFinished();
                }
            }
        }, COMPATIBILITY_CHECK_THRESHOLD_TIME_IN_MS);
    }

    /**
     * Signals the end of the compatibility check process to all registered listeners.
     */
    public void signalCompatibilityCheckFinished() {
        // Each listener is notified before any is removed, so every registration is notified at
        // most once.
        if (mCompatibilityCheckListeners != null && !mCompatibilityCheckListeners.isEmpty()) {
            for (CompatibilityCheckListener compatListener : mCompatibilityCheckListeners) {
                compatListener.onCompatibilityCheckFinished();
            }
            // The iterator works on a snapshot, so every listener gets removed.
            for (CompatibilityCheckListener compatListener : mCompatibilityCheckListeners) {
                unregisterCompatibilityListener(compatListener);
            }
        }
    }

    /**
     * Parses the downloaded JSON fetched from the server and compares the current device's model
     * and manufacturer to decide the overall compatibility. Additionally, it stores this
     * information locally so subsequent runs can use the library's local knowledge.
     */
    private void parseCompatibilityMapJson(String jsonString) {
        SwiperCompatibility swiperCompatibility = null;

        try {
            // An empty response changes nothing: the flags, the stored preferences and the
            // finished flag all keep their values.
            if (StringUtil.isNotEmpty(jsonString)) {
                JSONArray phoneArray = new JSONArray(jsonString);

                for (int i = 0; i < phoneArray.length(); i++) {
                    JSONObject deviceModel = (JSONObject) phoneArray.get(i);
                    // The first matching entry wins. Later entries for the same model are ignored.
                    if (doesModelMatch(deviceModel)) {
                        // Each flag is true only for the value Y, in any case. A missing field
                        // throws JSONException, which skips every step below, including marking
                        // the check finished.
                        swiperCompatibility = new SwiperCompatibility(
                                deviceModel.getString(MODEL_COMPATIBLE_WITH_SYVIVIA).equalsIgnoreCase("Y"),
                                deviceModel.getString(MODEL_COMPATIBLE_WITH_ROAM_G3X).equalsIgnoreCase("Y"),
                                deviceModel.getString(MODEL_COMPATIBLE_WITH_ROAM_G4X).equalsIgnoreCase("Y"),
                                true);
                        break;
                    }
                }

                if (swiperCompatibility == null) {
                    // Also reached when the array is empty.
                    swiperCompatibility = new SwiperCompatibility(false);
                }

                sDidFinishCompatibilityCheck = true;
                setSwiperCompatibility(swiperCompatibility);
                setDefaultDeviceCompatibility();
                // Order matters: the previous-value keys copy the stored current keys before
                // saveNewCompatibilityPreferences overwrites them. Swapping the two calls would
                // make the previous values equal the new ones.
                savePreviousCompatibilityPreferences(swiperCompatibility);
                saveNewCompatibilityPreferences(swiperCompatibility);
                signalCompatibilityCheckFinished();
            }
        } catch (JSONException exception) {
            Logging.e(LOG_TAG, exception.getMessage());
        }
    }

    /**
     * Compares the given device model supported JSONObject model against the current model of the
     * device the library is running.
     *
     * @param device_model The modelSupported JSONObject that includes fields for MODEL and
     *                     MANUFACTURER that will be compared.
     * @return true if current device's model matches the modelSupported JSONObject's model, false otherwise.
     */
    private boolean doesModelMatch(JSONObject device_model) {
        try {
            // Both manufacturer and model must match, case-insensitively. An entry missing either
            // field is logged and counts as no match, and the scan goes on.
            if (DEVICE_MANUFACTURER.equalsIgnoreCase(device_model.getString(MANUFACTURER)) &&
                    DEVICE_MODEL.equalsIgnoreCase(device_model.getString(MODEL))) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException exception) {
            Logging.e(LOG_TAG, exception.getMessage());
        }

        return false;
    }

    private void setSwiperCompatibility(SwiperCompatibility sComp) {
        sSwiperCompatibility = sComp;
    }

    /**
     * Getter for SwiperCompatibility.
     *
     * @return SwiperCompatibility object
     */
    @Override
    public SwiperCompatibility getSwiperCompatibility() {
        return sSwiperCompatibility;
    }

    /**
     * Sets the default device compatibility on the SDKCore so that it can be fetched without the
     * creation of a new DeviceComapatibility object each time.
     */
    private void setDefaultDeviceCompatibility() {
        // Built from the current flags, so it must run after setSwiperCompatibility to reflect a
        // new server result.
        DefaultCompatibility deviceCompat = new DefaultCompatibility(sSwiperCompatibility);
        SDKCore.setDeviceCompatibilityModel(deviceCompat);
    }

    /**
     * Stores the device's previous compatibility preferences to the local preferences. This methods
     * will be invoked after the library has already fetched options from server.
     */
    private void savePreviousCompatibilityPreferences(SwiperCompatibility swp) {
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_SYVIVIA_PREVIOUSLY,
                getSyviviaSupportedFromPreference());
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_ROAM_G3X_PREVIOUSLY,
                getG3XSupportedFromPreference());
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_ROAM_G4X_PREVIOUSLY,
                getG4XSupportedFromPreference());
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, WAS_DEVICE_FOUND_IN_LIST,
                getDeviceFoundFromPreference());

        // The was* fields are filled from the current keys, which still hold the values from
        // before this server result.
        swp.setWasSyviviaSupported(getSyviviaSupportedFromPreference());
        swp.setWasG3XSupported(getG3XSupportedFromPreference());
        swp.setWasG4XSupported(getG4XSupportedFromPreference());
        swp.setWasDeviceFoundInList(getDeviceFoundFromPreference());
    }

    /**
     * Saves the compatibility preferences fetched from server to the local preferences.
     *
     * @param compatibility SwiperCompatibility object from which the library will extract the
     *                      platform compatibility.
     */
    private void saveNewCompatibilityPreferences(SwiperCompatibility compatibility) {
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_SYVIVIA,
                compatibility.isSyviviaSupported());
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_ROAM_G3X,
                compatibility.isRoamG3XSupported());
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_ROAM_G4X,
                compatibility.isRoamG4XSupported());
        SDKUtils.setPreference(COMPATIBILITY_PREFERENCE, IS_DEVICE_FOUND_IN_LIST,
                compatibility.isDeviceFoundInList());
    }

    /**
     * Gets whether or not the library is required to do a device compatibility json download.
     *
     * @return false if the device is already known to support all swipers, true otherwise.
     */
    private boolean isCompatibilityJsonDownloadRequired() {
        // On first use the flags are restored from stored preferences instead of the server.
        if (sSwiperCompatibility == null) {
            sSwiperCompatibility = new SwiperCompatibility(
                    getSyviviaSupportedFromPreference(),
                    getG3XSupportedFromPreference(),
                    getG4XSupportedFromPreference(),
                    getDeviceFoundFromPreference());
        }

        // Installs a DefaultCompatibility in SDKCore from the stored flags even when a download
        // follows, so a model exists before the server answers.
        setDefaultDeviceCompatibility();
        // The download is skipped only when all three swipers are supported. The device-found flag
        // plays no part here, and any false swiper flag triggers another download.
        if (sSwiperCompatibility.isSyviviaSupported() == true &&
                sSwiperCompatibility.isRoamG3XSupported() == true &&
                sSwiperCompatibility.isRoamG4XSupported() == true) {

            return false;
        } else {
            return true;
        }
    }

    /**
     * Gets the expected result of whether this current device's model is compatibility with the
     * Syvivia swipers settled on before.
     *
     * @return true if the library has already stored already fetched model's compatibility. false otherwise.
     */
    private boolean getSyviviaSupportedFromPreference() {
        return SDKUtils.getBooleanPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_SYVIVIA);
    }

    /**
     * Gets the expected result of whether this current device's model is compatibility with the
     * Roam G3X swipers settled on before.
     *
     * @return true if the library has already stored already fetched model's compatibility. false otherwise.
     */
    private boolean getG3XSupportedFromPreference() {
        return SDKUtils.getBooleanPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_ROAM_G3X);
    }

    /**
     * Gets the expected result of whether this current device's model is compatibility with the
     * Roam G4X swipers settled on before.
     *
     * @return true if the library has already stored already fetched model's compatibility. false otherwise.
     */
    private boolean getG4XSupportedFromPreference() {
        return SDKUtils.getBooleanPreference(COMPATIBILITY_PREFERENCE, MODEL_COMPATIBLE_WITH_ROAM_G4X);
    }

    /**
     * Gets the result of whether or not the supported model list contains the current device's model.
     *
     * @return True if the supported list contains the current devices model, false otherwise.
     */
    private boolean getDeviceFoundFromPreference() {
        return SDKUtils.getBooleanPreference(COMPATIBILITY_PREFERENCE, IS_DEVICE_FOUND_IN_LIST);
    }

    /**
     * Gets whether the server compatibility check has finished or the timer has timed out.
     *
     * @return true if the server compatibility check has finished or the timer has timed out,
     * false otherwise.
     */
    @Override
    public boolean hasCompatibilityCheckFinished() {
        return sDidFinishCompatibilityCheck;
    }
}
