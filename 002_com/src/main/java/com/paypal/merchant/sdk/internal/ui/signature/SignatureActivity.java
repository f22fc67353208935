/*
 * Shows a landscape screen where the buyer signs for a card payment. The title shows the charged
 * amount, the card type and the last four digits. A SignatureCanvas sits between cancel, done and
 * clear controls, and the canvas listener switches done and clear between their signed and
 * unsigned states. The SignaturePresenter made in initComponents handles cancel, back and the
 * final bitmap. initLayout reads card details from that presenter, so initComponents must run
 * first. Page views and button clicks are logged to the tracking service.
 */
package com.paypal.merchant.sdk.internal.ui.signature;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.tracking.TrackingLinks;
import com.paypal.merchant.sdk.internal.tracking.TrackingPages;
import com.paypal.merchant.sdk.internal.ui.SDKTransactionActivity;
import com.paypal.merchant.sdk.internal.ui.SDKUIFactory;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.CurrencyUtil;
import com.paypal.merchant.sdk.internal.util.Logging;

public class SignatureActivity extends SDKTransactionActivity {
    private static final String LOG_TAG = SignatureActivity.class.getSimpleName();
    private TextView mDoneButton;
    private TextView mCancelButton;
    private TextView mSignHereTextView;
    private ImageView mClearSignature;
    private SignatureCanvas mSignatureCanvas;
    /**
     * Starts true and is set false after the first finalize, with nothing here resetting it, so
     * repeated taps on done submit the signature only once.
     */
    private boolean mCanHitDoneButton = true;
    private TextView mAmountDetailsView;
    /**
     * Created in initComponents; null until then, which is why every later use depends on that
     * call coming first.
     */
    private SignaturePresenter signaturePresenter;

    @Override
    public void initComponents() {
        super.initComponents();
        signaturePresenter = new SignaturePresenter(this, mSDKUITransactionController);
        SDKUIFactory.hookupActivityAndPresenter(SignatureActivity.this, signaturePresenter);
    }

    @Override
    public void initLayout() {
        super.initLayout();
        // Android requires window features to be requested before setContentView, so this must
        // stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sensor landscape lets the device flip between both landscape orientations but never go
        // portrait, giving the canvas a wide drawing area.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.sdk_activity_signature);

        mCancelButton = (TextView) findViewById(R.id.ab_left_button);
        mCancelButton.setText(getString(R.string.sdk_actvy_signature_cancel));
        mCancelButton.setVisibility(View.VISIBLE);

        mDoneButton = (TextView) findViewById(R.id.ab_right_button);
        mDoneButton.setText(getString(R.string.sdk_actvy_signature_done));
        mDoneButton.setVisibility(View.VISIBLE);

        mAmountDetailsView = (TextView) findViewById(R.id.ab_title);

        mSignHereTextView = (TextView) findViewById(R.id.sign_here);
        mClearSignature = (ImageView) findViewById(R.id.id_cancel_sig);
        mSignatureCanvas = (SignatureCanvas) findViewById(R.id.signature);
        // The listener is attached before setSignatureNotPresent below, so canvas callbacks and
        // the initial state both drive the same toggles.
        mSignatureCanvas.setSignatureListener(new MySignatureListener());

        mDoneButton.setOnClickListener(new DoneButtonListener());
        mClearSignature.setOnClickListener(new ClearSignatureListener());
        mCancelButton.setOnClickListener(new CancelButtonListener());

        // Relies on signaturePresenter already existing; if initLayout ran before initComponents,
        // this would throw on the card detail calls.
        setAmountTitle();

        // Starts in the unsigned state so done stays disabled until the canvas reports a
        // signature.
        setSignatureNotPresent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Track page view for signature screen
        SDKCore.getTrackingService().logPageView(TrackingPages.Signature.Signature);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; the presenter decides
        // between a cancel prompt and a not-allowed alert.
        signaturePresenter.handleBackPressed();
    }

    private void setSignaturePresent() {
        mDoneButton.setEnabled(true);
        mDoneButton.setTextColor(Color.WHITE);
        mClearSignature.setVisibility(View.VISIBLE);
        mSignHereTextView.setVisibility(View.GONE);
    }

    private void setSignatureNotPresent() {
        mDoneButton.setEnabled(false);
        // Grey text marks done as disabled; setSignaturePresent restores white when enabled.
        mDoneButton.setTextColor(getResources().getColor(R.color.sdk_dark_grey));
        mClearSignature.setVisibility(View.GONE);
        mSignHereTextView.setVisibility(View.VISIBLE);
    }

    private class CancelButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            signaturePresenter.cancelTransaction();
        }
    }

    private class DoneButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Guards against a second submission while the first finalize is in progress.
            if (mCanHitDoneButton) {
                // Track that the signature is valid and next is clicked
                SDKCore.getTrackingService().logLink(TrackingLinks.Signature.SignatureNext);

                Logging.d(LOG_TAG, "Saving the signature");
                signaturePresenter.finalizePayment(mSignatureCanvas.getBitmap());
                // The flag is cleared only after finalizePayment returns, so an exception there
                // would leave done still usable.
                mCanHitDoneButton = false;
            }
        }
    }

    private class MySignatureListener implements SignatureCanvas.SignatureListener {
        @Override
        public void onSignaturePresent(boolean signaturePresent) {
            if (signaturePresent) {
                setSignaturePresent();
            } else {
                setSignatureNotPresent();
            }
        }
    }

    private class ClearSignatureListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mSignatureCanvas.clear();

            // Track that the signature is cleared
            SDKCore.getTrackingService().logLink(TrackingLinks.Signature.SignatureClear);
        }
    }

    private void setAmountTitle() {
        String amount = null;
        String currencySymbol = CurrencyUtil.getCurrencySymbol(PayPalHereSDK.getMerchantManager()
                .getActiveMerchant().getMerchantCurrency().getCurrencyCode());
        amount = BigDecimalUtils.formatAsString(PayPalHereSDK.getTransactionManager()
                .getActiveInvoice().getGrandTotal());
        // The currency symbol is prefixed to the formatted grand total, e.g. "$" and "12.50"
        // become "$12.50".
        amount = currencySymbol + amount;

        String cardType = signaturePresenter.getCardType();
        String lastFourDigits = signaturePresenter.getLastFourDigits();
        // The format resource receives the amount, card type and last four digits in that order;
        // either card field may be an empty string.
        String totalChargeDetails = String.format(getString(R.string.sdk_actvy_signature_charge_details), amount, cardType, lastFourDigits);
        mAmountDetailsView.setText(totalChargeDetails);
    }

    /**
     * Called by the presenter once layout is ready; GONE removes the button from the bar rather
     * than just hiding it.
     */
    public void setVisibilityOfCancelButton(boolean setToVisible) {
        if (setToVisible) {
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
        }
    }
}
