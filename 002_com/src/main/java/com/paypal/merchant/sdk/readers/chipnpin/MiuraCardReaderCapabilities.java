package com.paypal.merchant.sdk.readers.chipnpin;

import com.paypal.merchant.sdk.domain.CardReaderCapabilities;
import com.paypal.merchant.sdk.internal.domain.CardReaderCapabilitiesImpl;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.DeviceCapability;

import java.util.Map;

/**
 * Capabilities are computed once, in the constructor, from the model name and the device
 * information map.
 */
public class MiuraCardReaderCapabilities extends CardReaderCapabilitiesImpl {
    private static final String LOG_TAG = "PPHSDK+MiuraCardReaderCapabilities";
    private static final String M000 = "M000", M010 = "M010";
    private static final String TRACK_1 = "1", TRACK_2 = "2", TRACK_3 = "3";

    private static final String DEFAULT_M000_SUPPORTED_TRACKS = TRACK_1 + "," + TRACK_2 + "," + TRACK_3;

    private String mModel;
    private Map<DeviceCapability, String> mDeviceInfoMap;

    /**
     * The map reference is kept as given, not copied. Calling loadCardReaderCapabilities again
     * re-reads its current contents.
     */
    public MiuraCardReaderCapabilities(String model, Map<DeviceCapability, String> capability) {
        mModel = model;
        mDeviceInfoMap = capability;
        loadCardReaderCapabilities();
    }

    /**
     * Load the card reader capabilities.
     *
     * For M000 without device information, default capabilities are used.
     * Otherwise the capabilities are read from the device information map.
     */
    public void loadCardReaderCapabilities() {
        // Check whether or not the model is null
        if (null == mModel) {
            // A null model leaves every capability unset.
            Logging.e(LOG_TAG, "loadCardReaderCapabilities was called with model as null string");
            return;
        }

        // Load capabilities based on the model type
        if (mModel.equals(M000)) {
            // Check whether or not the device information is available
            if (mDeviceInfoMap == null || mDeviceInfoMap.size() <= 0) {
                // An M000 without device information gets fixed defaults: chip and swipe on tracks
                // 1 to 3, and a keypad without backlight. It gets no display and no contactless.
                loadDefaultM000ReaderCapabilities();
                return;
            }

            loadReaderCapabilities();
        } else if (mModel.equals(M010)) {
            // M010 has no default set, so its capabilities come only from the map.
            loadReaderCapabilities();
        } else {
            // Any other model leaves every capability unset.
            Logging.e(LOG_TAG, "loadCardReaderCapabilities was called without a valid mModel.");
        }
    }

    /**
     * The presence of a key is what enables a capability. Values are read only for MAG and
     * DISPLAY.
     */
    private void loadReaderCapabilities() {
        // Booleans are only set when the capability is present
        boolean isContactlessEnabled = false;
        boolean isSmartCardEnabled = false;
        boolean isMagstripeEnabled = false;
        boolean isKeyPadPresent = false;
        boolean isDisplayLightPresent = false;
        boolean isKeyPadLightPresent = false;
        String resolutionDimensions = "";
        String supportedMagstripeTracks = "";

        // Parse the device information
        for (DeviceCapability capability : mDeviceInfoMap.keySet()) {
            String value = mDeviceInfoMap.get(capability);
            switch (capability) {
                case CONTACTLESS:
                    isContactlessEnabled = true;
                    break;
                case SMARTCARD:
                    isSmartCardEnabled = true;
                    break;
                case MAG:
                    isMagstripeEnabled = true;
                    // MAG with an empty value still enables swipe, but no tracks are recorded, so
                    // the track capabilities end up null.
                    if (StringUtil.isNotEmpty(value)) {
                        // e.g. "1,2,3"
                        supportedMagstripeTracks = value;
                    }
                    break;
                case KEYBOARD:
                    isKeyPadPresent = true;
                    break;
                case DISPLAY:
                    // A DISPLAY key without a value records no display at all, even if BACKLIGHT
                    // is present.
                    if (StringUtil.isNotEmpty(value)) {
                        // e.g. "128x64"
                        resolutionDimensions = value;
                    }
                    break;
                case BACKLIGHT:
                    isDisplayLightPresent = true;
                    break;
                case PRINTER:
                    // Printer and beeper are set on this object at once. The other capabilities
                    // are collected first and set after the loop.
                    setBuiltInPrinter(true);
                    break;
                case SOUND:
                    setBeeperPresent(true);
                    break;
                case KB_BACKLIGHT:
                    isKeyPadLightPresent = true;
                    break;
                default:
                    break;
            }
        }

        // Add information to Card Reader Capabilities
        addDisplayCapabilities(isDisplayLightPresent, resolutionDimensions);
        // Payment types are always set, even when every flag is false.
        addSupportPaymentTypeCapabilities(isContactlessEnabled, isSmartCardEnabled, isMagstripeEnabled, supportedMagstripeTracks);
        // A keypad is recorded only if KEYBOARD is present. KB_BACKLIGHT on its own has no effect.
        addKeyPadCapabilities(isKeyPadPresent, isKeyPadLightPresent);
    }

    /**
     * Called when no device information is available for M000.
     */
    private void loadDefaultM000ReaderCapabilities() {
        addSupportPaymentTypeCapabilities(false, true, true, DEFAULT_M000_SUPPORTED_TRACKS);
        addKeyPadCapabilities(true, false);
    }

    /**
     * Parse the returned display information string and return the corresponding resolution dimensions and add information to the card reader capabilities.
     *
     * @param isBackLightPresent whether or not the display has a backlight
     * @param resolutionDimensions size of display (width, height) - e.g. "128x64"
     */
    private void addDisplayCapabilities(boolean isBackLightPresent, String resolutionDimensions) {
        if (StringUtil.isNotEmpty(resolutionDimensions)) {
            // The value must have the form "WxH" with a lowercase x, e.g. "128x64" gives width
            // 128.0 and height 64.0. A value without an x has no second component to read.
            // Float.valueOf throws NumberFormatException on a non-numeric part.
            String[] resComponents = resolutionDimensions.split("x");
            CardReaderCapabilities.CardReaderLED.Size size = new CardReaderCapabilities.CardReaderLED.Size();
            size.width = Float.valueOf(resComponents[0]); // set the width
            size.height = Float.valueOf(resComponents[1]); // set the height

            CardReaderCapabilitiesImpl.CardReaderLEDImpl display = new CardReaderCapabilitiesImpl.CardReaderLEDImpl();
            display.setResolutionDimensions(size);
            display.setBackLightPresent(isBackLightPresent);
            setDisplayInformation(display);
        }
    }

    private void addKeyPadCapabilities(boolean isKeyPadPresent, boolean isBackLightPresent) {
        if (isKeyPadPresent) {
            CardReaderCapabilitiesImpl.CardReaderKeyPadImpl keyPad = new CardReaderCapabilitiesImpl.CardReaderKeyPadImpl();
            keyPad.setBackLightPresent(isBackLightPresent);
            setKeyPadInformation(keyPad);
        }
    }

    /**
     * Set the supported card reader payment type capabilities.
     *
     * @param isContactlessEnabled whether or not contactless is supported
     * @param isSmartCardEnabled whether or not chip and pin EMV is supported
     * @param isMagstripeEnabled whether or not swipe is supported
     * @param supportedTracks concatenated list of supported tracks by mag reader stored in a string
     */
    private void addSupportPaymentTypeCapabilities(boolean isContactlessEnabled, boolean isSmartCardEnabled, boolean isMagstripeEnabled, String supportedTracks) {
        CardReaderCapabilitiesImpl.SupportedPaymentTypesImpl supportedPaymentTypes = new CardReaderCapabilitiesImpl.SupportedPaymentTypesImpl();
        supportedPaymentTypes.setSwipeSupport(isMagstripeEnabled);
        supportedPaymentTypes.setChipAndPinEMVSupport(isSmartCardEnabled);
        supportedPaymentTypes.setContactlessSupport(isContactlessEnabled);
        supportedPaymentTypes.setSupportedMagstripeTracks(getSupportedMagstripeTracksCapabilities(supportedTracks));
        setPaymentCapabilities(supportedPaymentTypes);
    }

    /**
     * Return the supported magstripe tracks capabilities.
     *
     * @param supportedTracks concatenated list of supported tracks by mag reader stored in a string (e.g. "1,2,3")
     * @return SupportedMagstripeTracks and corresponding boolean values, or null if none are given
     */
    private CardReaderCapabilities.SupportedMagstripeTracks getSupportedMagstripeTracksCapabilities(String supportedTracks) {
        if (StringUtil.isNotEmpty(supportedTracks)) {
            CardReaderCapabilitiesImpl.SupportedMagstripeTracksImpl supportedMagstripeTracks = new CardReaderCapabilitiesImpl.SupportedMagstripeTracksImpl();
            // Entries must match exactly, e.g. "1,2,3" enables all three tracks, but " 2" with a
            // space matches nothing. Unknown entries are ignored.
            String[] tracks = supportedTracks.split(",");
            for (String track : tracks) {
                if (track.equalsIgnoreCase(TRACK_1)) {
                    supportedMagstripeTracks.setTrack1Supported(true);
                } else if (track.equalsIgnoreCase(TRACK_2)) {
                    supportedMagstripeTracks.setTrack2Supported(true);
                } else if (track.equalsIgnoreCase(TRACK_3)) {
                    supportedMagstripeTracks.setTrack3Supported(true);
                }
            }
            return supportedMagstripeTracks;
        }
        // Null means no track information was given.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder capabilitiesString = new StringBuilder("Miura Card Reader Capabilities:");
        capabilitiesString.append("\n").append("Display:").append(isNotNull(getDisplayInformation()))
                .append("\n").append("KeyPad:").append(isNotNull(getKeyPadInformation()))
                .append("\n").append("Printer:").append(isTrue(hasBuiltInPrinter()))
                .append("\n").append("AudioBeeper:").append(isTrue(isBeeperPresent()))
                .append("\n").append("Contactless:").append(isTrue(getPaymentCapabilities().hasContactlessSupport()))
                .append("\n").append("Swipe:").append(isTrue(getPaymentCapabilities().hasSwipeSupport()))
                .append("\n").append("EMV:").append(isTrue(getPaymentCapabilities().hasChipAndPinEMVSupport()))
                .append("\n").append("Supports Track 1:").append(isTrue(getPaymentCapabilities().getSupportedMagstripeTracks() != null && getPaymentCapabilities().getSupportedMagstripeTracks().isTrack1Supported()))
                .append("\n").append("Supports Track 2:").append(isTrue(getPaymentCapabilities().getSupportedMagstripeTracks() != null && getPaymentCapabilities().getSupportedMagstripeTracks().isTrack2Supported()))
                .append("\n").append("Supports Track 3:").append(isTrue(getPaymentCapabilities().getSupportedMagstripeTracks() != null && getPaymentCapabilities().getSupportedMagstripeTracks().isTrack3Supported()));

        return capabilitiesString.toString();
    }

    private String isNotNull(Object obj) {
        return (obj != null ? "True" : "False");
    }

    private String isTrue(boolean b) {
        return (b ? "True" : "False");
    }
}
