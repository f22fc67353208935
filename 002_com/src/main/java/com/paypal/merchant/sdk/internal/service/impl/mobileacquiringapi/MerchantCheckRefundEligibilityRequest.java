/*
 * Builds the endpoint and JSON body that ask whether a received payment can be refunded. The
 * constructor stores the invoice ID, card data, signature and PIN flags, terminal serial and
 * data-source type, and getPayloadAsString combines them with a card-reader object and the current
 * time into a secureData object. Card data comes from the nested CardDataForRefund holder, which
 * callers fill through its setters before the payload is built.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload issued to REST API Gateway for checking refund operation
 * eligibility for the received payment.
 */
public class MerchantCheckRefundEligibilityRequest extends AbstractJsonRequest {

    private static final String LOG_TAG = MerchantCheckRefundEligibilityRequest.class.getSimpleName();
    /**
     * The Z pattern gives an offset like +0530 with no colon; getPayloadAsString inserts one
     * afterward.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private String mInvoiceId;
    private Boolean mSignatureRequired;
    /**
     * Must be non-null when getPayloadAsString runs, since its fields are read directly.
     */
    private CardDataForRefund mCardDataForRefund;
    private Boolean mPinPresent;
    private String mTerminalId;
    /**
     * Must be non-null when getPayloadAsString runs, since getName is called on it.
     */
    private SecureCreditCard.DataSourceType mDataSourceType;

    public MerchantCheckRefundEligibilityRequest(String invoiceId, CardDataForRefund cardDataForRefund, Boolean signatureRequired,
            Boolean pinPresent, String terminalid, SecureCreditCard.DataSourceType dataSourceType) {
        mInvoiceId = invoiceId;
        mCardDataForRefund = cardDataForRefund;
        mSignatureRequired = signatureRequired;
        mPinPresent = pinPresent;
        mTerminalId = terminalid;
        mDataSourceType = dataSourceType;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantCheckRefundEligibility");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        JSONObject request = new JSONObject();
        try {
            request.put("invoiceId", mInvoiceId);
            JSONObject cardReader = new JSONObject();
            // The terminal ID given to the constructor is sent as the reader's serial.
            cardReader.put("serial", mTerminalId);
            cardReader.put("family", "Miura");
            cardReader.put("batch", "");

            JSONObject secureData = new JSONObject();
            // EMV data takes priority: when emv is set, track1 and track2 are left out even if
            // present; otherwise each track is added only when non-null, so both may be absent.
            if (mCardDataForRefund.emv != null) {
                secureData.put("emv", mCardDataForRefund.emv);
            } else {
                if (mCardDataForRefund.track1 != null) {
                    secureData.put("track1", mCardDataForRefund.track1);
                }
                if (mCardDataForRefund.track2 != null) {
                    secureData.put("track2", mCardDataForRefund.track2);
                }
            }

            secureData.put("type", mDataSourceType.getName());
            secureData.put("signaturePresent", mSignatureRequired);
            secureData.put("pinPresent", mPinPresent);
            secureData.put("cardReader", cardReader);

            // Format the time zone offset as +hh:mm instead of +hhmm
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            // The timestamp is taken at serialization time, not construction, so each call may
            // send a different datetime.
            Date date = new Date();
            String dateFormatted = dateTimeFormat.format(date);
            // Splits before the last two characters and joins them with a colon: an offset ending
            // in +0530 becomes +05:30, and -0800 becomes -08:00.
            dateFormatted = new StringBuilder(dateFormatted.substring(0, dateFormatted.length() - 2))
                    .append(":")
                    .append(dateFormatted.substring(dateFormatted.length() - 2))
                    .toString();
            secureData.put("datetime", dateFormatted);
            // secureData is attached only after all its fields, including the formatted time, are
            // set.
            request.put("secureData", secureData);

            // Add a request envelope
            JSONObject errorLanguage = new JSONObject().put("errorLanguage", "en_US");
            request.put("requestEnvelope", errorLanguage);

        } catch (JSONException je) {
            // The partly built request is still serialized and returned after a JSON error.
            Logging.e(LOG_TAG, "Exception in getPayloadAsString of MerchantCheckRefundEligibilityRequest. Exception: ", je);
        }

        return request.toString();
    }

    /**
     * Holder whose package-visible fields getPayloadAsString reads directly; all three start null,
     * and a field left null is not sent.
     */
    public static class CardDataForRefund {
        String emv = null;
        String track1 = null;
        String track2 = null;

        public CardDataForRefund() {
            emv = null;
            track1 = null;
            track2 = null;
        }

        public void setEmv(String emv) {
            this.emv = emv;
        }

        public void setTrack1(String track1) {
            this.track1 = track1;
        }

        public void setTrack2(String track2) {
            this.track2 = track2;
        }
    }

}
