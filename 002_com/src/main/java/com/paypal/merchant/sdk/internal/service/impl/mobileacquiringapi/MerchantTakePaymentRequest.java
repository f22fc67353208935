/*
 * Builds the JSON body for a take-payment call from an invoice plus optional card data, signature,
 * tab id and auth flag. Callers set the optional parts through the setters before
 * getPayloadAsString runs, since the payload reads them at that moment. The payload mixes buyer
 * names, card data (encrypted or keyed), device location, amount, currency, invoice id and flags.
 * As a side effect it gives the invoice a credit-card payment method when none is set.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import android.location.Location;

import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builder for MerchantTakePayment.
 */
public class MerchantTakePaymentRequest extends AbstractJsonRequest {
    private static final String LOG_TAG = MerchantTakePaymentRequest.class.getSimpleName();

    private InvoiceImpl mInvoice;
    private SecureCreditCard mCardData;
    /**
     * Defaults to false, so the "action" key is sent only after setIsAuthPayment(true).
     */
    private boolean mIsAuthPayment;
    private String mTabId;
    private String mSignature;

    /**
     * Card data is only used when the invoice's payment method is credit card.
     */
    public MerchantTakePaymentRequest(InvoiceImpl invoice, SecureCreditCard cardData) {
        mInvoice = invoice;
        mCardData = cardData;
        mSignature = null;
    }

    /**
     * Used when no card data is sent, so no secureData is added.
     */
    public MerchantTakePaymentRequest(InvoiceImpl invoice) {
        mInvoice = invoice;
        mCardData = null;
        mSignature = null;
    }

    public void setIsAuthPayment(boolean isAuthPayment) {
        mIsAuthPayment = isAuthPayment;
    }

    public void setTab(String tabId) {
        mTabId = tabId;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    /**
     * Zero retries asks for the payment request not to be resent after a failure.
     */
    @Override
    public int getMaxRetries() {
        return 0;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantTakePayment");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject jsonRequest = new JSONObject();
        try {
            // Nests the error language inside requestEnvelope as {"errorLanguage":"en_US"}.
            JSONObject errorLanguage = new JSONObject().put("errorLanguage", "en_US");
            jsonRequest.put("requestEnvelope", errorLanguage);
            // putOpt skips null values, so buyer names are simply left out when absent.
            jsonRequest.putOpt("firstName", mInvoice.getBuyerInfo().getFirstName());
            jsonRequest.putOpt("lastName", mInvoice.getBuyerInfo().getLastName());
            Logging.d("PPHSDK", "PaymentMethod on invoice = " + mInvoice.getPaymentMethod());
            // Add the card info if available.
            if (null == mInvoice.getPaymentMethod()) {
                // Writes back to the invoice, so the default payment method persists after this
                // call, and paymentType below then sends the credit card method.
                mInvoice.setPaymentMethod(PaymentMethod.CREDITCARD);
            }
            // Methods are compared by their getMethod() values; any other payment method sends no
            // card data even when card data was supplied.
            if ((mCardData != null) && (mInvoice.getPaymentMethod().getMethod() == PaymentMethod.CREDITCARD.getMethod())) {
                if (mCardData.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted) {
                    // Encrypted cards pass their secure data through as-is, and the postal code is
                    // never sent on this path.
                    jsonRequest.put("secureData", mCardData.getSecureData());
                } else {
                    // Keyed entry builds its own secureData object from the raw account number,
                    // expiry and CVV.
                    JSONObject secureData = new JSONObject();
                    secureData.put("type", "key");
                    secureData.put("acct", mCardData.getRawCardNumber());
                    secureData.put("expdate", mCardData.getExpiryDate());
                    secureData.put("cvv2", mCardData.getCVVNumber());
                    jsonRequest.put("secureData", secureData);

                    // The postal code is added only for keyed cards, and only when non-empty.
                    if (StringUtil.isNotEmpty(mCardData.getPostalCode())) {
                        jsonRequest.put("postalCode", mCardData.getPostalCode());
                    }
                }
            }

            if (mSignature != null) {
                jsonRequest.put("signature", mSignature);
            }
            if (mTabId != null) {
                // The tab id goes out under the key "checkinId".
                jsonRequest.put("checkinId", mTabId);
            }
            // Add the location to the request if available
            Location currentLocation = SDKCore.getLocationService().getCurrentLocation();
            if (currentLocation != null) {
                double latitude = currentLocation.getLatitude();
                double longitude = currentLocation.getLongitude();
                JSONObject location = new JSONObject();
                // A fix at exactly 0,0 is treated as no location, and the location key is then
                // omitted.
                if (latitude != 0.0 || longitude != 0.0) {
                    // Coordinates are sent as strings, not JSON numbers.
                    location.put("longitude", String.valueOf(longitude));
                    location.put("latitude", String.valueOf(latitude));

                    jsonRequest.put("location", location);
                }
            }

            jsonRequest.put("paymentType", mInvoice.getPaymentMethod().getMethod());
            jsonRequest.put("currency", mInvoice.getMerchant().getMerchantCurrency());
            BigDecimal grandTotal = mInvoice.getGrandTotal();
            // The BigDecimal total is sent as a double, so it loses exact decimal scale, e.g.
            // 10.50 goes out as 10.5.
            jsonRequest.put("total", grandTotal.doubleValue());
            jsonRequest.put("invoiceId", mInvoice.getId());

            // Only the first flag is checked; RESUBMIT elsewhere in the list is not sent.
            if ((null != mInvoice.getFlags()) && (0 < mInvoice.getFlags().size())
                    && (InvoiceImpl.InvoiceFlag.RESUBMIT == mInvoice.getFlags().get(0))) {
                jsonRequest.put("flags", "RESUBMIT");
            }
            if (mIsAuthPayment) {
                jsonRequest.put("action", "Auth");
            }
        } catch (JSONException je) {
            Logging.e(LOG_TAG, "JSONException in getPayloadAsString of MerchantTakePaymentRequest. Exception: ", je);
        }
        return jsonRequest.toString();
    }
}
