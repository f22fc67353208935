/*
 * Shows, when the card reader goes idle, a localized message that a software update is pending,
 * handed to the shared reader presenter to draw with system icons; the battery level and status
 * passed in do not change what is shown.
 */
package com.paypal.merchant.sdk.internal.ui.dialogs;

import android.content.Context;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.util.Logging;

/**
 * class SDKReaderWithPendingSWUpdateDialogView
 * shows instruction on card reader for card reader that has SW update pending
 */
public class SDKReaderWithPendingSWUpdateDialogView extends SDKReaderDialogViewAdapter {

    private static final String LOG_TAG = SDKReaderWithPendingSWUpdateDialogView.class.getName();
    private final SDKReaderDialogPresenter mReaderPresenter = SDKReaderDialogPresenter.getInstance();

    @Override
    public void showIdleStateDialogOnReader(int battaryLevel, CardReaderBatteryListener.CardReaderBatteryEvents batteryStatus) {
        Logging.d(LOG_TAG, "goToIdleState  sdk_reader_idle_with_pending_sw_update");
        // Reads the text through SDKCore's context rather than an Activity, so this works without
        // any screen being open.
        Context lContext = SDKCore.getContext();
        mReaderPresenter.displayTextWithSystemIcons(lContext.getString(R.string.sdk_reader_idle_with_pending_sw_update));
    }

}
