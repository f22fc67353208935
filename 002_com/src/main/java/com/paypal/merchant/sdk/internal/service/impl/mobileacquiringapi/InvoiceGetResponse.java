/*
 * Fills an existing invoice in place from the JSON reply of an invoice-details call. onSuccess
 * reads the nested invoice object for merchant, address, currency, items, memo, payment terms,
 * number and payer email, reads the top-level invoiceDetails object for the status, and only then
 * sets isSuccess. A missing required key raises JSONException, which clears isSuccess and records
 * a ServiceError. Callers read the result through getInvoice, which returns the same object given
 * to the constructor.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.internal.domain.AddressImpl;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceItemImpl;
import com.paypal.merchant.sdk.internal.domain.MerchantImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.TaxRateImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls back handler methods to handle success or failure of a invoice (get
 * details) call.
 */
public class InvoiceGetResponse extends AbstractJsonResponse {

    private static final String LOG_TAG = InvoiceGetResponse.class.getSimpleName();
    private String mInvoiceId;
    /**
     * Shared invoice that onSuccess writes into directly, so a failure partway leaves the fields
     * set before the failing key in place.
     */
    private InvoiceImpl mInvoice;

    public InvoiceGetResponse(InvoiceImpl inv) {
        mInvoice = inv;
    }

    @Override
    public void onSuccess(JSONObject jsonResp) {
        try {
            // getJSONObject and getString throw JSONException when a key is absent, so invoice,
            // merchantInfo and address are all required, while opt-reads fall back to defaults.
            JSONObject jsonInvoice = jsonResp.getJSONObject("invoice");
            JSONObject jsonMerchantInfo = jsonInvoice.getJSONObject("merchantInfo");
            JSONObject jsonAddress = jsonMerchantInfo.getJSONObject("address");
            // line2 and the phone number are optional; line1, city, state, postal code and country
            // code must be present.
            Address.Builder addressBuilder = new AddressImpl.Builder();
            addressBuilder.setLine1(jsonAddress.getString("line1"))
                    .setLine2(jsonAddress.optString("line2"))
                    .setCity(jsonAddress.getString("city"))
                    .setState(jsonAddress.getString("state"))
                    .setPostalCode(jsonAddress.getString("postalCode"))
                    .setPhoneNumber(jsonMerchantInfo.optString("phoneNumber"))
                    .setCountryCode(jsonAddress.getString("countryCode"));

            // currencyCode must be an ISO 4217 code such as USD for Currency.getInstance to accept
            // it.
            Currency currency = Currency.getInstance(jsonInvoice.getString("currencyCode"));

            // The merchant phone number is read again here, so the address and the merchant carry
            // the same value.
            Merchant merchant = new MerchantImpl(jsonMerchantInfo.optString("businessName"), null, addressBuilder.build(), jsonInvoice.optString("merchantEmail"), currency, jsonMerchantInfo.optString("phoneNumber"));

            mInvoice.setMerchant(merchant);

            // Get the Item List array
            JSONArray items = jsonInvoice.getJSONObject("itemList").getJSONArray("item");
            // Add each item to the Invoice object
            for (int i = 0; i <= items.length() - 1; i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                // unitPrice is read as a double and converted through its shortest decimal text,
                // so the BigDecimal holds the decimal value from the reply.
                InvoiceItem invoiceItem = new InvoiceItemImpl(jsonItem.getString("name"), BigDecimal.valueOf(jsonItem.getDouble("unitPrice")));
                // optDouble returns NaN for a missing taxRate, and NaN > 0.0 is false, so items
                // with no rate or a rate of 0 get no TaxRate; a rate of 8.25 is attached as 8.25.
                if (jsonItem.optDouble("taxRate") > 0.0) {
                    invoiceItem.setTaxRate(new TaxRateImpl(BigDecimal.valueOf(jsonItem.optDouble("taxRate"))));
                }

                // quantity is parsed from its text form, so "1.5" stays exactly 1.5 before it
                // passes through roundingQuantityFraction.
                mInvoice.addItemViaService(invoiceItem, BigDecimalUtils.roundingQuantityFraction(new BigDecimal(jsonItem.getString("quantity"))));
            }

            mInvoice.setPrivateMemo(jsonInvoice.optString("merchantMemo"));
            mInvoice.setPaymentTerms(PaymentTerms.fromString(jsonInvoice.optString("paymentTerms")));
            if (mInvoiceId != null) {
                mInvoice.setInvoiceID(mInvoiceId);
            }
            // The invoice number is required, unlike the memo and payment terms read just above.
            mInvoice.setInvoiceNumber(jsonInvoice.getString("number"));

            //Get invoice details
            JSONObject invoiceStatus = jsonResp.getJSONObject("invoiceDetails");
            // Status comes from invoiceDetails, a sibling of invoice at the top level of the
            // reply, not from inside the invoice object.
            Invoice.Status status = Invoice.Status.fromString(invoiceStatus.getString("status"));
            mInvoice.setStatus(status);

            //Set buyer info
            BuyerInfo buyerInfo = new BuyerInfoImpl.Builder()
                    .setEmail(jsonInvoice.getString("payerEmail"))
                    .build();
            mInvoice.setBuyerInfo(buyerInfo);

            // Reached only when every required read above succeeded.
            isSuccess = true;
        } catch (JSONException e) {
            isSuccess = false;
            // Gives callers a service error to report in addition to the log entry.
            addError(new ServiceError("01020", "Error while processing JSON response.", ""));
            Logging.e(LOG_TAG, "Exception while processing JSON response. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public InvoiceImpl getInvoice() {
        // Returns the constructor's object, whether or not parsing succeeded.
        return mInvoice;
    }
}
