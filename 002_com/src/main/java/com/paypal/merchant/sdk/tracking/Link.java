package com.paypal.merchant.sdk.tracking;

/**
 * An interface used to represent a link/button/icon click event.
 * An instance of it is passed to
 * {@link TrackingListener#onLogLink(Link)}
 */
public interface Link {
    public String getName();
    /**
     * The screen the clicked element belongs to.
     */
    public Page getPage();
}
