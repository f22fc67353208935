package com.paypal.merchant.sdk.internal.ui;

/**
 * SDKUIFactory calls initComponents, then the activity's initLayout, then onLayoutInitialized.
 * Both hooks are no-ops here.
 */
public class Presenter {

    /**
     * Function is used to initialize all Presenter components such as UIControllers and Listeners
     */
    public void initComponents() {
        // Nothing to do
    }

    public void onLayoutInitialized() {
    }

}
