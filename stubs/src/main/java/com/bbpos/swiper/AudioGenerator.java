/*
 * Stand-in for AudioGenerator of the BBPOS audio swiper library (vendor code, not served by Maven
 * Central). It builds the command waveforms SwiperAudioReader plays to the swiper: 8-bit unsigned
 * stereo PCM at 44100 Hz, a frequency-shift keyed square wave (20 samples a bit; 0 at 2205 Hz,
 * 1 at 4410 Hz) carrying a command byte and its argument, then the 1 tone up to the asked length.
 */
package com.bbpos.swiper;

final class AudioGenerator {

    enum SwiperCommand {
        SET_FORMAT_ID, GET_KSN, IS_SWIPER_HERE, GET_FIRMWARE_VERSION, ENABLE_SWIPE
    }

    enum AudioSegment {
        SWIPE, STOP_FSK
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_BIT = 20;
    private static final byte STOP = (byte) 0xFF;

    static byte[] generateFormatId(int formatId, double seconds) {
        return fsk(new byte[]{(byte) SwiperCommand.SET_FORMAT_ID.ordinal(), (byte) formatId}, seconds, false);
    }

    /**
     * The preamble comes before the recording time. The flag inverts the wave.
     */
    static byte[] generateKsnSegment(double recordSeconds, double preambleSeconds, boolean inverted) {
        return fsk(new byte[]{(byte) SwiperCommand.GET_KSN.ordinal()}, preambleSeconds + recordSeconds, inverted);
    }

    static byte[] generateSwipeSegment(boolean inverted) {
        return fsk(new byte[]{(byte) SwiperCommand.ENABLE_SWIPE.ordinal()}, 0.1, inverted);
    }

    static byte[] generateStopFsk() {
        return fsk(new byte[]{STOP}, 0.05, false);
    }

    private static byte[] fsk(byte[] payload, double seconds, boolean inverted) {
        int payloadBits = payload.length * 8;
        int frames = Math.max((int) (seconds * SAMPLE_RATE), payloadBits * SAMPLES_PER_BIT);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            int bit = i / SAMPLES_PER_BIT;
            boolean one = bit >= payloadBits || ((payload[bit / 8] >> (7 - bit % 8)) & 1) == 1;
            int halfPeriod = one ? SAMPLES_PER_BIT / 4 : SAMPLES_PER_BIT / 2;
            boolean high = ((i / halfPeriod) % 2 == 0) != inverted;
            byte sample = (byte) (high ? 0xC0 : 0x40);
            pcm[2 * i] = sample;
            pcm[2 * i + 1] = sample;
        }
        return pcm;
    }
}
