/*
 * Wires a presenter to an activity: the presenter's components first, then the activity layout,
 * then the presenter's layout callback.
 */
package com.paypal.merchant.sdk.internal.ui;

public class SDKUIFactory {

    public static void hookupActivityAndPresenter(SDKActivity activity, final Presenter presenter) {
        presenter.initComponents();
        activity.initLayout();
        presenter.onLayoutInitialized();
    }
}
