package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CreditCardInternals;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the request object for checking whether a card payment is eligible for refund,
 * by validating the card against the transaction.
 * <p/>
 */
public class HereCheckRefundEligibilityRequest extends AbstractHereJsonRequest {

    // Logging TAG for the class - Using the class name
    private static final String LOG_TAG = HereCheckRefundEligibilityRequest.class.getSimpleName();

    /**
     * The Z pattern writes a numeric offset without a colon, such as -0800. The formatter uses the
     * device's default time zone and locale.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private String mTransactionId;
    private String mInvoiceId;
    private SecureCreditCard mCreditCard;

    /**
     * Creates an object of HereCheckRefundEligibilityRequest with the transaction id,
     * invoice id and the card to validate.
     *
     * @param transactionId       - TransactionId of the payment
     * @param invoiceID           - InvoiceId
     * @param card                - card presented for the refund
     */
    public HereCheckRefundEligibilityRequest(String transactionId,
                                             String invoiceID,
                                             SecureCreditCard card) {
        mInvoiceId = invoiceID;
        mTransactionId = transactionId;
        mCreditCard = card;
    }

    /**
     * @return String representing the URI for validating the card of the payment
     */
    @Override
    public String getURI() {
        // Unlike capture and refund, this uses the plain Here API base URI without the OAuth
        // transform.
        String urlString = AllServers.getHereAPIBaseURI()
                + String.format("/webapps/hereapi/merchant/v1/pay/%s/validateCard", mTransactionId);
        return urlString;
    }

    /**
     * @return String representing the LOG TAG for this class
     */
    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    /**
     * @return Request type for this request - POST
     */
    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    /**
     * Forms the JSON payload of the request
     *
     * @return String representing the payload, or null if it could not be built
     */
    @Override
    public String getPayloadAsString() {

        JSONObject jsonCheckEligibilityPayload = new JSONObject();

        try {
            // Add invoice id to the payload
            jsonCheckEligibilityPayload.put("invoiceId", mInvoiceId);

            // Card data
            JSONObject cardData = new JSONObject();
            // Card fields are filled only for an encrypted card with secure data. Otherwise an
            // empty "card" object is still sent.
            JSONObject rawCardData = mCreditCard.getSecureData();
            if (mCreditCard.getEncryptionMode() == SecureCreditCard.EncryptionMode.Encrypted && rawCardData != null) {
                // A non-empty "emv" value marks a chip or contactless read. Anything else is sent
                // as a swipe.
                String emvData = rawCardData.optString("emv");
                if (StringUtil.isNotEmpty(emvData)) {
                    JSONObject cardReader = new JSONObject();
                    // getString throws when "serial" is absent, which drops the whole payload and
                    // returns null. The swipe branch instead skips missing fields.
                    cardReader.put("readerSerialNumber", rawCardData.getString("serial"));
                    cardReader.put("vendor", "Miura");
                    cardData.put("reader", cardReader);

                    String inputType;
                    // Contactless MSD and contactless chip are told apart by data source type. Any
                    // other EMV source is reported as lowercase "chip".
                    if (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD)) {
                        inputType = "CONTACTLESS_MSD";
                    } else if (mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP)) {
                        inputType = "CONTACTLESS_CHIP";
                    } else {
                        inputType = "chip";
                    }
                    cardData.put("inputType", inputType);
                    cardData.put("emvData", emvData);
                    // Both flags default to false when absent from the secure data.
                    cardData.put("signatureRequired", rawCardData.optBoolean("signaturePresent", false));
                    cardData.put("pinPresent", rawCardData.optBoolean("pinPresent", false));

                } else {
                    cardData.put("inputType", "swipe");

                    // Add track1, track2, track3, magnePrintData, and magnePrintStatus only if they exist
                    if (!rawCardData.isNull("track1")) {
                        cardData.put("track1", rawCardData.get("track1"));
                    }
                    if (!rawCardData.isNull("track2")) {
                        cardData.put("track2", rawCardData.get("track2"));
                    }
                    if (!rawCardData.isNull("track3")) {
                        cardData.put("track3", rawCardData.get("track3"));
                    }
                    // Reader keys are renamed for the server: "mp" becomes magnePrintData and
                    // "mpstatus" becomes magnePrintStatus.
                    if (!rawCardData.isNull("mp")) {
                        cardData.put("magnePrintData", rawCardData.get("mp"));
                    }
                    if (!rawCardData.isNull("mpstatus")) {
                        cardData.put("magnePrintStatus", rawCardData.get("mpstatus"));
                    }

                    // Reader data
                    JSONObject readerData = new JSONObject();

                    // Add keySerialNumber, readerSerialNumber, vendor only if they exist
                    if (!rawCardData.isNull(CreditCardInternals.KSN_TAG)) {
                        readerData.put("keySerialNumber", rawCardData.get(CreditCardInternals.KSN_TAG));
                    }

                    if (!rawCardData.isNull("serial")) {
                        readerData.put("readerSerialNumber", rawCardData.get("serial"));
                    }

                    // For swipes the reader's own "type" value is sent as vendor, whereas EMV
                    // reads always report "Miura".
                    if (!rawCardData.isNull("type")) {
                        readerData.put("vendor", rawCardData.get("type"));
                    }

                    // Reader data
                    cardData.put("reader", readerData);
                }
            }
            jsonCheckEligibilityPayload.put("card", cardData);

            // Add dateTime to the payload
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            // The timestamp is taken each time the payload is built, not when the request was
            // created.
            Date date = new Date();
            String dateFormatted = dateTimeFormat.format(date);
            jsonCheckEligibilityPayload.put("dateTime", dateFormatted);

            return jsonCheckEligibilityPayload.toString();

        } catch (JSONException e) {
            // Any JSON failure falls through to return null rather than a partial payload.
            Logging.e(LOG_TAG, "Exception while creating payload for refund request. Exception: ", e);
        }

        return null;
    }
}
