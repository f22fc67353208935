package com.paypal.merchant.sdk.tracking;

/**
 * An interface used to represent an error screen displayed to the buyer
 * An instance of it is passed to
 * {@link TrackingListener#onLogErrorPageView(PageError)}
 */
public interface PageError {
    public String getName();
    /**
     * The screen this error belongs to.
     */
    public Page getPage();
}
