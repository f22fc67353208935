/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * its audio demodulator, which reads the swiper's signal from the microphone and posts the
 * decoded reader response to a Handler. It demodulates no audio: while communicating it posts the
 * reader responses given to swipeCard (by a test or a device stand-in), as message 2 (data start)
 * followed by message 3 carrying the response text.
 */
package com.syvivia.mobile.android.scra;

import android.os.Handler;

import java.util.LinkedList;

class AudioReader {

    private static final LinkedList<String> sResponses = new LinkedList<String>();
    private static AudioReader sCommunicatingReader;

    private final Handler mHandler;
    private AudioReaderConfiguration mConfiguration;

    private AudioReader(Handler handler) {
        mHandler = handler;
    }

    static AudioReader createAudioReader(Handler handler) {
        return new AudioReader(handler);
    }

    void setConfiguration(AudioReaderConfiguration configuration) {
        mConfiguration = configuration;
    }

    void startCommunications() {
        synchronized (AudioReader.class) {
            sCommunicatingReader = this;
        }
        deliverResponses();
    }

    void stopCommunications() {
        synchronized (AudioReader.class) {
            if (sCommunicatingReader == this) {
                sCommunicatingReader = null;
            }
        }
    }

    /**
     * Queues the reader's response to a swiped card; it is posted at once when a reader is
     * communicating, otherwise when one starts.
     */
    static void swipeCard(String readerResponse) {
        synchronized (AudioReader.class) {
            sResponses.add(readerResponse);
        }
        deliverResponses();
    }

    private static void deliverResponses() {
        synchronized (AudioReader.class) {
            while (null != sCommunicatingReader && !sResponses.isEmpty()) {
                String response = sResponses.removeFirst();
                sCommunicatingReader.mHandler.obtainMessage(2).sendToTarget();
                sCommunicatingReader.mHandler.obtainMessage(3, response).sendToTarget();
            }
        }
    }
}
