/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the settings of its audio demodulator. Each setter records its value under the setting's name.
 */
package com.syvivia.mobile.android.scra;

import java.util.HashMap;
import java.util.Map;

class AudioReaderConfiguration {

    private final Map<String, Object> mSettings = new HashMap<String, Object>();

    static AudioReaderConfiguration getDefaultConfiguration() {
        return new AudioReaderConfiguration();
    }

    void setLogicInverted(boolean value) { mSettings.put("LogicInverted", value); }
    void setInputSampleRateInHz(int value) { mSettings.put("InputSampleRateInHz", value); }
    void setHalfBitLimit(int value) { mSettings.put("HalfBitLimit", value); }
    void setInputAudioFormat(int value) { mSettings.put("InputAudioFormat", value); }
    void setOutputAudioFormat(int value) { mSettings.put("OutputAudioFormat", value); }
    void setInputChannelConfig(int value) { mSettings.put("InputChannelConfig", value); }
    void setInputAudioSource(int value) { mSettings.put("InputAudioSource", value); }
    void setInterPacketTimeoutInMs(int value) { mSettings.put("InterPacketTimeoutInMs", value); }
    void setInterTransactionTimeoutInMs(int value) { mSettings.put("InterTransactionTimeoutInMs", value); }
    void setIntraPacketTimeoutInMs(int value) { mSettings.put("IntraPacketTimeoutInMs", value); }
    void setLower3BitLimit(int value) { mSettings.put("Lower3BitLimit", value); }
    void setLowerSyncSampleLimit(int value) { mSettings.put("LowerSyncSampleLimit", value); }
    void setMaxBitPosition(int value) { mSettings.put("MaxBitPosition", value); }
    void setReaderBaud(int value) { mSettings.put("ReaderBaud", value); }
    void setSamplesPerBit(int value) { mSettings.put("SamplesPerBit", value); }
    void setUpper3BitLimit(int value) { mSettings.put("Upper3BitLimit", value); }
    void setUpperSyncSampleLimit(int value) { mSettings.put("UpperSyncSampleLimit", value); }
    void setOutputMode(int value) { mSettings.put("OutputMode", value); }
    void setOutputSampleRateInHz(int value) { mSettings.put("OutputSampleRateInHz", value); }
    void setOutputStreamType(int value) { mSettings.put("OutputStreamType", value); }
    void setHighComparatorThreshold(int value) { mSettings.put("HighComparatorThreshold", value); }
    void setLowComparatorThreshold(int value) { mSettings.put("LowComparatorThreshold", value); }
    void setHighSample(int value) { mSettings.put("HighSample", value); }
    void setLowSample(int value) { mSettings.put("LowSample", value); }
    void setLogicHigh(int value) { mSettings.put("LogicHigh", value); }
}
