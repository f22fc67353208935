/*
 * Stand-in for SwipeDetector of the BBPOS audio swiper library, the demodulator that turns
 * microphone samples into the swiper's response frames (vendor code, not served by Maven Central).
 * It decodes no audio: it hands SwiperAudioReader the frames given to supplyFrame (by a test or a
 * device stand-in), one frame per feed call that finds one waiting.
 */
package com.bbpos.swiper;

import java.util.LinkedList;

final class SwipeDetector {

    enum SignalType {
        SILENCE
    }

    enum DeviceMode {
        NORMAL, MOTOROLA, NexusOneWithOldSwiper, DiffNew2K, DiffNew4K
    }

    private static final LinkedList<byte[]> sFrames = new LinkedList<byte[]>();

    private byte[] mData = new byte[0];
    /**
     * Null until a frame has been handed out.
     */
    private SignalDecoder.EventType mEventType;

    SwipeDetector(SignalType silenceType, int silenceLevel, int sampleRate, DeviceMode deviceMode, Object unused, int setting4) {
    }

    /**
     * Queues a response frame, as the swiper would send it, for the next feed call.
     */
    static void supplyFrame(byte[] frame) {
        synchronized (sFrames) {
            sFrames.add(frame);
        }
    }

    /**
     * True when a frame was waiting; getData then returns it.
     */
    boolean feed(short sample) {
        synchronized (sFrames) {
            if (sFrames.isEmpty()) {
                return false;
            }
            mData = sFrames.removeFirst();
        }
        mEventType = SignalDecoder.EventType.DATA;
        return true;
    }

    byte[] getData() {
        return mData;
    }

    SignalDecoder.EventType getEventType() {
        return mEventType;
    }
}
