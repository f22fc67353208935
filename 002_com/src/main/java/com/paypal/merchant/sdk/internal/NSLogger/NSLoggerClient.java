/*
 * Queues formatted log records from any thread and sends them to a remote viewer on one daemon
 * thread, which the first setRemoteHost call starts. enqueue stamps each record with the current
 * time and with the payer and session ids as they are at that moment. The sender thread waits on
 * the queue and opens a plain or TLS socket on the first record after start or after each failure.
 * On each new connection it writes a "client <package>" line, then writes and flushes each record.
 * Host settings are read under the object's lock only when reconnecting, so a later setRemoteHost
 * takes effect at the next reconnect.
 */
package com.paypal.merchant.sdk.internal.NSLogger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends log messages to a remote log viewer as text over TCP (TLS when asked), from a background
 * thread. Each message is one record: time, payer and session ids, level, tag and text.
 */
public class NSLoggerClient {
    private static final String LOG_TAG = "NSLoggerClient";

    /**
     * Messages beyond this many waiting are dropped, e.g. while the viewer can't be reached.
     */
    private static final int MAX_QUEUED_MESSAGES = 500;

    /**
     * Bounded, so offer returns false instead of blocking the caller; when 500 records are
     * waiting, each new one is lost without notice.
     */
    private final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>(MAX_QUEUED_MESSAGES);
    private final String mClientName;
    private String mHost;
    private int mPort;
    private boolean mUseSSL;
    private String mPayerId;
    private String mSessionId;
    private Thread mSender;

    public NSLoggerClient(Context context) {
        mClientName = context.getPackageName();
    }

    /**
     * Sets the viewer to send to and starts sending.
     */
    public synchronized void setRemoteHost(String host, int port, boolean useSSL) {
        mHost = host;
        mPort = port;
        mUseSSL = useSSL;
        // Only the first call starts the thread; later calls just change the target used at the
        // next connect. As a daemon thread it doesn't keep the process alive.
        if (null == mSender) {
            mSender = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendMessages();
                }
            }, LOG_TAG);
            mSender.setDaemon(true);
            mSender.start();
        }
    }

    public void logMark(String mark) {
        enqueue("MARK", "", mark);
    }

    public void LoggerSetPayPalPayerId(String id) {
        mPayerId = id;
    }

    public void LoggerSetPayPalSessionId(String id) {
        mSessionId = id;
    }

    public void log(String tag, int level, String message) {
        enqueue(String.valueOf(level), tag, message);
    }

    private void enqueue(String level, String tag, String message) {
        mQueue.offer(new Date() + " payer=" + mPayerId + " session=" + mSessionId + " [" + level + "] " + tag + ": " + message + "\n");
    }

    /**
     * Connects when there is something to send; a message that fails to go out is dropped and
     * the next one connects again.
     */
    private void sendMessages() {
        Socket socket = null;
        Writer out = null;
        while (true) {
            String message;
            try {
                // Blocks until a record arrives; an interrupt ends the thread.
                message = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                // out is null at start and after any failure, which forces a fresh connection.
                if (null == out) {
                    String host;
                    int port;
                    boolean useSSL;
                    // Copies the settings under the lock that setRemoteHost holds, so host, port
                    // and TLS flag all come from one call.
                    synchronized (this) {
                        host = mHost;
                        port = mPort;
                        useSSL = mUseSSL;
                    }
                    if (useSSL) {
                        SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
                        socket = sslSocket;
                        sslSocket.startHandshake();
                        // The handshake alone doesn't check the name; the default verifier
                        // compares host with the peer's session. A mismatch throws an IOException
                        // subclass, so it takes the same failure path as a lost connection.
                        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                            throw new SSLPeerUnverifiedException("Host name not verified: " + host);
                        }
                    } else {
                        socket = new Socket(host, port);
                    }
                    out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                    out.write("client " + mClientName + "\n");
                }
                out.write(message);
                out.flush();
            } catch (IOException e) {
                // The record that failed is not retried; clearing socket and out makes the next
                // record reconnect.
                Log.w(LOG_TAG, "Unable to send to the log viewer: " + e.toString());
                try {
                    if (null != socket) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
                socket = null;
                out = null;
            }
        }
    }
}
