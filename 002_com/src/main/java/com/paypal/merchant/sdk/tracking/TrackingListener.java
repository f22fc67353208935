package com.paypal.merchant.sdk.tracking;

/**
 * An interface needed to
 * track user clicks and viewed screens
 */
public interface TrackingListener {

    /**
     * Logs when an element is clicked on the screen (link/button etc)
     * @param link  data needed to be logged
     */
    void onLogLink(Link link);

    /**
     * Logs when a screen is viewed by a buyer
     * @param page  data needed to be logged
     */
    void onLogPageView(Page page);

    /**
     * Logs when an error screen is viewed by a buyer
     * @param pageError  data needed to be logged
     */
    void onLogErrorPageView(PageError pageError);
}
