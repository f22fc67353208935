/*
 * Stand-in for SignalDecoder of the BBPOS audio swiper library (vendor code, not served by Maven
 * Central): only the event type SwiperAudioReader reads from the SwipeDetector.
 */
package com.bbpos.swiper;

final class SignalDecoder {

    enum EventType {
        DATA
    }
}
