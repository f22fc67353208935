/*
 * Connects to one device over RFCOMM and reports its state, connection events and incoming packets
 * to one listener. connect() stops any old thread, sets CONNECTING and starts a ConnectionThread
 * that opens the socket and then reads packets until the stream fails. The service's monitor
 * guards mState, mOutputStream and mConnectionThread. A thread that is no longer mConnectionThread
 * counts as stale: its success is thrown away and its end is not reported, which is how stop()
 * closes a connection silently. stateChanged runs while the monitor is held.
 */
package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial port (RFCOMM) connection to the terminal. Connecting and reading run on their own
 * thread; every event goes to the BluetoothServiceListener on that thread. The incoming stream is
 * split into packets of NAD, PCB, LEN, LEN data bytes and LRC.
 */
class BluetoothService {

    private static final String LOG_TAG = "BluetoothService";
    /**
     * The standard Serial Port Profile service class UUID, which createRfcommSocketToServiceRecord
     * uses to find the serial port service on the device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    private final BluetoothServiceListener mListener;
    private int mState = STATE_NONE;
    private OutputStream mOutputStream;
    private ConnectionThread mConnectionThread;

    BluetoothService(BluetoothServiceListener listener) {
        mListener = listener;
    }

    /**
     * Synchronized so callers see the state the connection thread last set.
     */
    synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // Called with the monitor held, on whichever thread changed the state: the caller of
        // connect or stop, or the connection thread.
        mListener.stateChanged(state);
    }

    /**
     * Drops any current connection, then connects to the device on a new thread.
     */
    synchronized void connect(BluetoothDevice device) {
        // Clearing mConnectionThread first makes the old thread stale, so its failure is not
        // reported; the listener sees STATE_NONE and then STATE_CONNECTING.
        stop();
        setState(STATE_CONNECTING);
        mConnectionThread = new ConnectionThread(device);
        mConnectionThread.start();
    }

    /**
     * Closes the connection without reporting it as lost.
     */
    synchronized void stop() {
        if (null != mConnectionThread) {
            mConnectionThread.cancel();
            mConnectionThread = null;
        }
        mOutputStream = null;
        setState(STATE_NONE);
    }

    /**
     * Writes the first len bytes. Does nothing unless connected.
     */
    void write(byte[] bytes, int len) throws IOException {
        OutputStream out;
        // Only the stream reference is taken under the lock; the write itself runs outside it, so
        // a slow write does not block state changes. If stop runs meanwhile and the socket closes,
        // the write can throw IOException.
        synchronized (this) {
            if (STATE_CONNECTED != mState) {
                return;
            }
            out = mOutputStream;
        }
        out.write(bytes, 0, len);
        out.flush();
    }

    private synchronized boolean connectionSucceeded(ConnectionThread thread, OutputStream out) {
        // A thread replaced by stop or a new connect while it was connecting is stale; the caller
        // closes its socket.
        if (thread != mConnectionThread) {
            return false;
        }
        mOutputStream = out;
        setState(STATE_CONNECTED);
        return true;
    }

    /**
     * True when the thread was still the current one, so its loss must be reported.
     */
    private synchronized boolean connectionEnded(ConnectionThread thread) {
        if (thread != mConnectionThread) {
            return false;
        }
        mConnectionThread = null;
        mOutputStream = null;
        setState(STATE_NONE);
        return true;
    }

    private class ConnectionThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * Volatile because cancel() runs on other threads, such as the caller of stop(), while
         * run() assigns the socket.
         */
        private volatile BluetoothSocket mThreadSocket;

        ConnectionThread(BluetoothDevice device) {
            mDevice = device;
        }

        void cancel() {
            try {
                // If stop() comes before the socket exists, nothing is closed here; the stale
                // check in connectionSucceeded then makes the thread close its own socket.
                if (null != mThreadSocket) {
                    mThreadSocket.close();
                }
            } catch (IOException e) {
                Logging.e(LOG_TAG, "close failed: " + e.getMessage());
            }
        }

        @Override
        public void run() {
            mListener.connecting(mDevice.getName());
            InputStream in;
            try {
                mThreadSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mThreadSocket.connect();
                in = mThreadSocket.getInputStream();
                if (!connectionSucceeded(this, mThreadSocket.getOutputStream())) {
                    cancel();
                    return;
                }
            } catch (IOException e) {
                Logging.e(LOG_TAG, "connect failed: " + e.getMessage());
                cancel();
                if (connectionEnded(this)) {
                    // The flag passed is whether the device is bonded at the time of the failure.
                    mListener.connectionFailed(BluetoothDevice.BOND_BONDED == mDevice.getBondState());
                }
                return;
            }
            mListener.connected(mDevice.getName());

            DataInputStream packetStream = new DataInputStream(in);
            try {
                while (true) {
                    byte nad = packetStream.readByte();
                    byte pcb = packetStream.readByte();
                    byte len = packetStream.readByte();
                    // LEN is unsigned: a byte of 0x80 gives 128 data bytes, not a negative array
                    // size.
                    byte[] data = new byte[len & 0xFF];
                    // Blocks until every data byte has arrived; an end of stream partway through
                    // throws EOFException, which ends the loop.
                    packetStream.readFully(data);
                    byte lrc = packetStream.readByte();
                    mListener.responseReceived(new ResponsePacket(nad, pcb, len, data, lrc));
                }
            } catch (IOException e) {
                // The loop only ends here, when the socket is closed by cancel() or the stream
                // fails or ends.
                Logging.d(LOG_TAG, "connection ended: " + e.getMessage());
            }
            cancel();
            // Reports connectionLost only when this thread was still current, so a connection
            // closed by stop() is not reported as lost.
            if (connectionEnded(this)) {
                mListener.connectionLost();
            }
        }
    }
}
