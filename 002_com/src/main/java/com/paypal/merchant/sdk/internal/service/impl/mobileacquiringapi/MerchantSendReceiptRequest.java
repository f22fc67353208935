/*
 * Builds the JSON body for the send-receipt call from one Invoice: the invoice id, a recipient
 * email or phone, saved-address details when the buyer has a receipt preference token, and
 * optional transaction details. getPayloadAsString picks the phone route when a typed or masked
 * phone exists and the email route otherwise. It then hands off to the matching handle method,
 * which compares the outgoing address with the masked one to choose a Saved or New address type. A
 * JSONException is logged and whatever fields were already added are still returned.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.ReceiptDetails;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request Builder for Merchant SendReceipt API
 */
public class MerchantSendReceiptRequest extends AbstractJsonRequest {
    /**
     * Tag used both in log lines and as this request's logging name.
     */
    private static final String LOG_TAG = MerchantSendReceiptRequest.class.getSimpleName();
    /**
     * Key shared by both handle methods, so the phone and email routes write the address type
     * under the same field.
     */
    private static final String ADDRESS_TYPE = "recipientAddressType";


    /**
     * Its constant names are sent as strings through name(), so renaming a constant changes the
     * value sent in the payload.
     */
    enum AddressType {
        SavedPhone,
        NewPhone,
        SavedEmail,
        NewEmail
    }

    private Invoice mInvoice;

    public MerchantSendReceiptRequest(final Invoice invoice) {
        mInvoice = invoice;
    }

    @Override
    public String getURI() {
        return AllServers.getUrlForApi("MerchantSendReceipt");
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public String getPayloadAsString() {
        final JSONObject request = new JSONObject();
        try {
            final ReceiptDetails receiptDetails = mInvoice.getReceiptDetails();
            final BuyerInfo customerInfo = mInvoice.getBuyerInfo();
            String email = customerInfo.getEmail();
            String maskedEmail = customerInfo.getMaskedEmail();
            String phone = customerInfo.getPhone();
            String maskedPhone = customerInfo.getMaskedPhone();
            // The calling code is prefixed to the masked phone below, so an empty value here adds
            // nothing to it.
            String callingCode = StringUtil.defaultIfEmpty(customerInfo.getPhoneCallingCode(), "");
            String receiptCustomerId = customerInfo.getReceiptCustomerId();
            String receiptPreferenceToken = customerInfo.getReceiptPreferenceToken();
            request.put("invoiceId", mInvoice.getId());

            // Phone takes priority: if either a typed or a masked phone is present, any email is
            // ignored and no recipientEmail is sent.
            if (StringUtil.isEmpty(phone) && StringUtil.isEmpty(maskedPhone)) {
                // With no typed email the masked email is sent, which makes handleEmailReceipt see
                // a match and report SavedEmail.
                email = StringUtil.isEmpty(email) ? maskedEmail : email;
                request.put("recipientEmail", email);
                handleEmailReceipt(request, email, maskedEmail, receiptCustomerId, receiptPreferenceToken);
            } else {
                // Plain concatenation with no separator, e.g. calling code "44" and masked phone
                // "xxx5678" give "44xxx5678".
                final String maskedPhoneWithcallingCode = callingCode + maskedPhone;
                // A typed number is reformatted with "+" and "-" (e.g. "+44-7700900123"), which
                // the masked form lacks, so it will not normally match the masked form and is
                // reported as NewPhone.
                phone = StringUtil.isEmpty(phone) ? maskedPhoneWithcallingCode : formatPhoneNumber(phone, callingCode);
                request.put("recipientPhone", phone);
                handlePhoneReceipt(request, phone, maskedPhoneWithcallingCode, receiptCustomerId, receiptPreferenceToken);
            }
            //Optional transaction details
            addTransactionDetails(request, receiptDetails);

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while constructing the payload for MerchantSendReceiptRequest. Exception: ", e);
        }
        final String payload = request.toString();
        Logging.d(LOG_TAG, payload);
        return payload;
    }

    private void handlePhoneReceipt(final JSONObject request, final String phone, final String maskedPhone, final String receiptCustomerId, final String receiptPreferenceToken) throws JSONException {
        // Without a preference token only the bare recipient address goes out; the address type,
        // customerId and token are all omitted.
        if (StringUtil.isNotEmpty(receiptPreferenceToken)) {
            if (phone.equals(maskedPhone)) {
                // recipient is using their saved phone.
                request.put(ADDRESS_TYPE, AddressType.SavedPhone.name());
            } else {
                // recipient is typing a new phone.
                request.put(ADDRESS_TYPE, AddressType.NewPhone.name());
            }
            // customerId and the token are sent together, both only on the token path.
            request.put("customerId", receiptCustomerId);
            request.put("receiptPreferenceToken", receiptPreferenceToken);
        }
    }

    private void handleEmailReceipt(final JSONObject request, final String email, final String maskedEmail, final String receiptCustomerId, final String receiptPreferenceToken) throws JSONException {
        // Same rule as the phone path: the address type and customer fields are sent only when a
        // token exists.
        if (StringUtil.isNotEmpty(receiptPreferenceToken)) {
            // email has already fallen back to maskedEmail when no email was typed, so equality
            // here means the saved address was chosen.
            if (email.equals(maskedEmail)) {
                // recipient is using their saved email.
                request.put(ADDRESS_TYPE, AddressType.SavedEmail.name());
            } else {
                // recipient is typing a new email.
                request.put(ADDRESS_TYPE, AddressType.NewEmail.name());
            }
            request.put("customerId", receiptCustomerId);
            request.put("receiptPreferenceToken", receiptPreferenceToken);
        }
    }


    private void addTransactionDetails(JSONObject request, ReceiptDetails receiptDetails) throws JSONException {
        // With no receipt details the payload stays as the recipient fields alone.
        if (receiptDetails == null) {
            return;
        }
        // locale and countryCode are written whenever details exist, even when the transaction
        // handle and type are empty.
        request.put("locale", receiptDetails.getLocale());
        request.put("countryCode", receiptDetails.getCountryCode());

        if (StringUtil.isNotEmpty(receiptDetails.getTransactionHandle())) {
            request.put("transactionHandle", receiptDetails.getTransactionHandle());
        }
        // A transaction type with a non-empty name is the trigger for the nested
        // transactionDetails object built below.
        if (StringUtil.isNotEmpty(receiptDetails.getTransactionType().getName())) {
            final ReceiptDetails.TransactionType transactionType = receiptDetails.getTransactionType();
            request.put("transactionType", transactionType.getName());
            // The argument order selects the two-argument overload below, not a recursive call to
            // this method.
            addTransactionDetails(receiptDetails, request);
        }
    }

    /**
     * Collects the date and refund total into a nested object and attaches it only if at least one
     * of them was set.
     */
    private void addTransactionDetails(ReceiptDetails receiptDetails, JSONObject request) throws JSONException{
        final JSONObject transactionDetails = new JSONObject();
        if (null != receiptDetails.getDate()) {
            final Date date = receiptDetails.getDate();
            transactionDetails.put("date", formatDate(date));
        }
        if (null != receiptDetails.getRefundTotal()) {
            // The refund total is sent as its string form under the key "total".
            transactionDetails.put("total", receiptDetails.getRefundTotal().toString());
        }
        if (transactionDetails.length() > 0) {
            request.put("transactionDetails", transactionDetails);
        }
    }

    private String formatDate(Date date) {
        // Date format = yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The time zone is set to UTC so that the literal 'Z' in the pattern matches the formatted
        // time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Prefixes "+" only when missing, so "1" and "+1" both give "+1-5551234567" for phone
     * "5551234567".
     */
    private String formatPhoneNumber(String phone, String callingCode) {
        callingCode = callingCode.contains("+") ? callingCode : "+" + callingCode;
        return callingCode + "-" + phone;
    }
}
