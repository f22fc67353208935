/*
 * Drives a remote EMV card simulator: each event method picks a simulator URL and passes it to
 * sendCommandAndWaitForResponse. That method submits the request through SimulatorNetworkUtils on
 * a new thread and cuts the reply into framed response packets for the Bond listener. The card
 * number saved by sendCardInsertedEvent is shared state, filled into any %s placeholder until
 * sendCardRemovedEvent clears it, so a card should be inserted before events whose URLs carry one.
 * Packets reach the listener on the worker thread, and only the card-removed event makes the
 * caller wait for them.
 */
package com.paypal.merchant.sdk.internal.simulator;

import android.util.Log;

import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.Bond;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.ResponsePacket;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * EMV SIMULATOR HELPER SERVICE
 */
public class SimulatorNetworkService {

    /**
     * Single shared instance, made on the first getInstance call; later calls return it and do not
     * use their listener argument.
     */
    private static SimulatorNetworkService mInstance;

    // Simulator test for PIN Enter
    private static final String EMV_SIMULATOR_URL_FOR_PIN_ENTERED_EVENT =
            "https://card-test.example/simulator/PinEntered?CardNumber=Visa-Testcase-3";
    /**
     * REST simulator Hosted Urls for different conditions
     */
    private static final String EMV_SIMULATOR_BASE_URL =
            "https://card-test.example/simulator";
    private static final String LOG_TAG = SimulatorNetworkService.class.getSimpleName();
    private static final String EMV_SIMULATOR_URL_FOR_CARD_INSERT_EVENT =
            "https://card-test.example/simulator/CardInserted";
    private static final String EMV_SIMULATOR_URL_FOR_CARD_REMOVED_EVENT =
            "https://card-test.example/simulator/CardRemoved";
    private static final String EMV_SIMULATOR_URL_FOR_APPLICATION_SELECTION_EVENT =
            "https://card-test.example/simulator/SelectApplication?CardNumber=%s";
    private static final String EMV_SIMULATOR_URL_FOR_FALLBACK_SWIPE_EVENT =
            "https://card-test.example/simulator/FallbackSwipe?CardNumber=%s";
    /**
     * Used when sendCommandAndWaitForResponse gets a null URL; its %s becomes the saved card
     * number.
     */
    private static final String EMV_SIMULATOR_URL_FOR_EMV_COMMAND =
            "https://card-test.example/simulator?CardNumber=%s";
    private Bond mListener;
    /**
     * Set on card insert and cleared once the card-removed request has finished; the worker thread
     * reads it to fill URL placeholders.
     */
    private String mCardNumber;

    public static SimulatorNetworkService getInstance(Bond listener) {
        if (null == mInstance) {
            mInstance = new SimulatorNetworkService(listener);
        }
        return mInstance;
    }

    private SimulatorNetworkService(Bond listener) {
        mListener = listener;
    }

    public synchronized void connect() {
    }

    /**
     * The number is stored before the request starts, so the worker thread sees it, though the
     * insert URL itself has no placeholder.
     */
    public void sendCardInsertedEvent(String cardNumber) {
        mCardNumber = cardNumber;
        String url = EMV_SIMULATOR_URL_FOR_CARD_INSERT_EVENT;
        sendCommandAndWaitForResponse(url, new byte[0], false);
    }

    /**
     * Runs synchronously so the worker has built its URL and the listener has seen the reply
     * before the card number is set to null.
     */
    public void sendCardRemovedEvent() {
        String url = EMV_SIMULATOR_URL_FOR_CARD_REMOVED_EVENT;
        sendCommandAndWaitForResponse(url, new byte[0], true);
        mCardNumber = null;
    }

    public void sendPinEnteredEvent() {
        String url = EMV_SIMULATOR_URL_FOR_PIN_ENTERED_EVENT;
        sendCommandAndWaitForResponse(url, new byte[0], false);
    }

    /**
     * The %s here is filled only if a card number is held; otherwise the placeholder is sent as it
     * is.
     */
    public void sendApplicationSelectionEvent() {
        String url = EMV_SIMULATOR_URL_FOR_APPLICATION_SELECTION_EVENT;
        sendCommandAndWaitForResponse(url, new byte[0], false);
    }

    public void sendFallbackSwipeEvent() {
        String url = EMV_SIMULATOR_URL_FOR_FALLBACK_SWIPE_EVENT;
        sendCommandAndWaitForResponse(url, new byte[0], false);
    }

    /**
     * Returns at once unless synchronous is true, in which case it blocks on the latch until the
     * worker has finished parsing or failed; an interrupt ends the wait early and is only logged.
     */
    public void sendCommandAndWaitForResponse(final String url, final byte[] bytes,
            boolean synchronous) {

        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Placeholder filling happens on the worker thread, so it uses the card number as
                // it stands when the thread runs, not when the call was made.
                String modifiedUrl = url;
                if (null == modifiedUrl) {
                    modifiedUrl = EMV_SIMULATOR_URL_FOR_EMV_COMMAND;
                }
                if (null != mCardNumber) {
                    modifiedUrl = modifiedUrl.replace("%s", mCardNumber);
                }
                try {
                    InputStream responseStream = SimulatorNetworkUtils.submitRequest(modifiedUrl, bytes);
                    if (null != responseStream) {
                        readAndConstructResponsePacket(responseStream);
                    }
                } finally {
                    // The latch is released after all packets are parsed, even if a step fails, so a
                    // synchronous caller returns after the listener has seen them.
                    latch.countDown();
                }
            }
        }).start();

        if (synchronous) {
            try {
                Logging.d(LOG_TAG, "sendCommandAndWaitForResponse waiting on latch as this is synchronous command");
                latch.await();
            } catch (InterruptedException e) {
                Logging.d(LOG_TAG, "sendCommandAndWaitForResponse exception while waiting on latch");
                e.printStackTrace();
            }
        }
    }

    /**
     * THis method reads the response off the InputStream Response and converts
     * to proper {@link ResponsePacket} object
     */
    private void readAndConstructResponsePacket(InputStream responseStream) {
        byte nad;
        byte pcb;
        byte len;
        int lenInt;
        byte[] data;
        byte lrc;
        try {
            // Each pass reads one frame laid out as NAD, PCB, one length byte, that many data
            // bytes and an LRC byte, then hands it to the listener; the loop ends when read
            // returns -1.
            while (true) {
                nad = (byte) responseStream.read();
                // stop once no data is available anymore
                if (-1 == nad) return;
                pcb = (byte) responseStream.read();
                len = (byte) responseStream.read();
                // Masking makes the length unsigned: a length byte of 0x90 is -112 as a byte but
                // gives 144 here, so a frame carries up to 255 data bytes.
                lenInt = len & 0xFF;
                data = new byte[lenInt];
                int offset = 0;
                // read may return fewer bytes than asked, so this repeats until the data is full;
                // end of stream inside the data drops the partial frame.
                while (offset < lenInt) {
                    int count = responseStream.read(data, offset, lenInt - offset);
                    if (-1 == count) return;
                    offset += count;
                }
                lrc = (byte) responseStream.read();
                ResponsePacket packet = new ResponsePacket(nad, pcb, len, data, lrc);
                mListener.parseResponse(packet);
            }
        } catch (IOException exception) {
            Log.e(LOG_TAG, "readAndConstructResponsePacket: Exception Happened", exception);
        }
    }

    private void readAndConstructResponsePacket(byte[] readBuffer) {
        int i = 0;
        byte nad;
        byte pcb;
        byte len;
        int lenInt;
        byte[] data;
        byte lrc;
        // Same frame layout, walked by index over a buffer; a frame cut short runs past the end,
        // and the caught exception stops the loop after earlier frames were already delivered.
        while (i < readBuffer.length) {
            try {
                nad = readBuffer[i++];
                pcb = readBuffer[i++];
                len = readBuffer[i++];
                lenInt = len & 0xFF;
                data = new byte[lenInt];
                for (int newI = 0; newI < lenInt; newI++) {
                    data[newI] = readBuffer[i++];
                }
                lrc = readBuffer[i++];
                ResponsePacket packet = new ResponsePacket(nad, pcb, len, data, lrc);
                mListener.parseResponse(packet);
            } catch (Exception exception) {
                Log.e(LOG_TAG, "readAndConstructResponsePacket: Exception Happened", exception);
                break;
            }
        }
    }
}
