package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This builds a JSON body that marks an invoice as refunded, with refundDetail EXTERNAL, against
 * the MarkInvoiceAsRefunded endpoint.
 */
public class RefundInvoiceRequest extends AbstractJsonRequest {
    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = RefundInvoiceRequest.class.getSimpleName();

    /** The Constant DATE_TIME_FORMAT. */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The invoice id.
     */
    private String mInvoiceId;

    /**
     * Instantiates a new mark invoice as refunded.
     *
     * @param theInvoiceId the invoice id
     */
    public RefundInvoiceRequest(final String theInvoiceId) {
        mInvoiceId = theInvoiceId;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getURI()
     */
    @Override
    public String getURI() {
        // return the invoice url
        return AllServers.getUrlForApi("MarkInvoiceAsRefunded");
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getLoggingName()
     */
    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.ServiceRequest#getPayloadAsString()
     */
    @Override
    public String getPayloadAsString() {
        //create the object
        final JSONObject lCreateRequest = new JSONObject();

        // On JSONException the partly filled object is still serialized and returned. The body may
        // then lack later fields.
        try {
            //add just the invoice ID to it
            lCreateRequest.put("invoiceID", mInvoiceId);

            //add the already hardcoded request envelope
            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");
            final Calendar lToday = Calendar.getInstance();
            // The envelope date is the current moment rendered in GMT, not local time.
            requestEnvelope.put("date", getGMTDateTimeString(lToday.getTime()));
            lCreateRequest.put("requestEnvelope", requestEnvelope);

            // The empty subject and the flag are sent as strings. sendCopyToMerchant is the text
            // "false", not a JSON boolean.
            lCreateRequest.put("subject", "");
            lCreateRequest.put("sendCopyToMerchant", "false");
            lCreateRequest.put("refundDetail", "EXTERNAL");

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception in getPayloadAsString in MarkInvoiceAsRefundedRequest. Exception: ", e);
        }

        //return the string
        return lCreateRequest.toString();
    }

    /**
     * Gets the GMT date time string.
     *
     * @param theDate the date
     * @return the GMT date time string
     */
    private static String getGMTDateTimeString(final Date theDate) {
        // SimpleDateFormat is not thread-safe, so a new one is built per call instead of being
        // shared.
        final SimpleDateFormat lSdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        lSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        final StringBuilder lDateTimeAsStringBldr = new StringBuilder(lSdf.format(theDate));
        // A literal Z is appended, which is valid only because the formatter is forced to GMT. The
        // output follows yyyy-MM-ddTHH:mm:ssZ.
        lDateTimeAsStringBldr.append("Z");
        final String lResult = lDateTimeAsStringBldr.toString();
        return lResult;
    }
}
