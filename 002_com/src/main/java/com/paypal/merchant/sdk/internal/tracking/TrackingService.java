/*
 * Sends tracking events out to two listener lists held by one eagerly created instance: public
 * TrackingListener objects and InternalTrackingListener objects. Each log method calls every
 * public listener first, then every internal one, passing the same event object to each. Both
 * lists are CopyOnWriteArrayList, so each loop walks a snapshot. Listeners added or removed during
 * a dispatch take effect from the next event, and a listener registered twice is called twice.
 */
package com.paypal.merchant.sdk.internal.tracking;

import com.paypal.merchant.sdk.tracking.TrackingListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingService {
    private static final TrackingService sInstance = new TrackingService();

    private TrackingService() {
    }

    public static TrackingService getInstance() {
        return sInstance;
    }

    /**
     * Package-private, so other classes in this package can reach the lists directly, not only
     * through the add and remove methods.
     */
    final CopyOnWriteArrayList<TrackingListener> mListeners = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<InternalTrackingListener> mInternalListeners = new CopyOnWriteArrayList<>();

    public enum TrackingAttributes {
        /**
         * Maps the transaction id attribute to the short key "trid" that getAttrName returns.
         */
        TRANSACTION_ID("trid");

        private final String _attrName;

        TrackingAttributes(String attrName) {
            _attrName = attrName;
        }

        public String getAttrName() {
            return _attrName;
        }
    }

    public void logLink(final LinkImpl link) {
        for (TrackingListener listener : mListeners) {
            listener.onLogLink(link);
        }
        for (InternalTrackingListener internalTrackingListener : mInternalListeners) {
            internalTrackingListener.onLogLink(link);
        }
    }

    public void logPageView(final PageImpl page) {
        for (TrackingListener listener : mListeners) {
            listener.onLogPageView(page);
        }
        for (InternalTrackingListener internalTrackingListener : mInternalListeners) {
            internalTrackingListener.onLogPageView(page);
        }
    }

    public void logErrorPageView(final PageErrorImpl pageErrorImpl) {
        for (TrackingListener listener : mListeners) {
            listener.onLogErrorPageView(pageErrorImpl);
        }
        for (InternalTrackingListener internalTrackingListener : mInternalListeners) {
            internalTrackingListener.onLogErrorPageView(pageErrorImpl);
        }

    }

    public void addTrackingListener(TrackingListener listener) {
        mListeners.add(listener);
    }

    public void removeTrackingListener(TrackingListener listener) {
        // remove drops only the first matching entry, so after a duplicate registration one copy
        // stays until it is removed again.
        mListeners.remove(listener);
    }

    public void addInternalTrackingListener(InternalTrackingListener listener) {
        mInternalListeners.add(listener);
    }

    public void removeInternalTrackingListener(InternalTrackingListener listener) {
        mInternalListeners.remove(listener);
    }


}
