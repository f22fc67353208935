package com.paypal.merchant.sdk.tracking;

/**
 * An interface used to represent a screen displayed to the buyer
 * An instance of it is passed to
 * {@link TrackingListener#onLogPageView(Page)}
 */
public interface Page {
    public String getPageName();
    /**
     * Returns another screen, so screens can nest and form a chain of parents.
     */
    public Page getParent();
}
