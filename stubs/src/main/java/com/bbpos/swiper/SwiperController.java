/*
 * Stand-in for SwiperController of the BBPOS audio swiper library (vendor code, not served by
 * Maven Central): only the decode results and the state listener that the project's code uses.
 */
package com.bbpos.swiper;

import java.util.HashMap;

public class SwiperController {

    public enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_TAP_FAIL,
        DECODE_CARD_NOT_SUPPORTED,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_UNKNOWN_ERROR
    }

    public interface SwiperStateChangedListener {
        void onGetKsnCompleted(String ksn);

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(DecodeResult decodeResult);

        void onError(String message);

        void onWaitingForDevice();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onNoDeviceDetected();

        void onWaitingForCardSwipe();

        void onCardSwipeDetected();

        void onInterrupted();

        void onSwiperHere(boolean isHere);

        void onTimeout();
    }
}
