/*
 * Parses a fetched invoice reply into the InvoiceImpl passed to the constructor. It rebuilds the
 * merchant and address from merchantInfo, adds each line item with its price, optional tax rate,
 * description and quantity, then sets payment terms, ID, number, buyer email, cashier and referrer
 * code. Fields are written to the invoice as they are read, so a JSONException part way through
 * leaves the earlier ones set while isSuccess is false and a parse error is recorded. getInvoice
 * returns that same object.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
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

public class HereInvoiceGetResponse extends AbstractHereJsonResponse {

    private final static String LOG_TAG = HereInvoiceGetResponse.class.getSimpleName();
    private InvoiceImpl mInvoice;

    public HereInvoiceGetResponse(InvoiceImpl invoice) {
        mInvoice = invoice;
    }

    @Override
    public void onSuccess(JSONObject response) {

        try {
            // Build up the element merchant info
            JSONObject jsonMerchantInfo = response.getJSONObject("merchantInfo");

            // Build the address object
            JSONObject jsonAddress = jsonMerchantInfo.getJSONObject("address");
            // line1, city, state, postalCode and country are required and throw if absent; line2
            // and the phone number use optString, which gives an empty string when the key is
            // missing.
            Address.Builder addressBuilder = new AddressImpl.Builder();
            addressBuilder
                    .setLine1(jsonAddress.getString("line1"))
                    .setLine2(jsonAddress.optString("line2"))
                    .setCity(jsonAddress.getString("city"))
                    .setState(jsonAddress.getString("state"))
                    .setPostalCode(jsonAddress.getString("postalCode"))
                    .setPhoneNumber(jsonMerchantInfo.optString("phoneNumber"))
                    .setCountryCode(jsonAddress.getString("country"));

            //Get Currency object
            Currency currency = Currency.getInstance(response.getString("currencyCode"));

            // Business name, email and phone come through optString, so absent values arrive as
            // empty strings rather than null; the second argument is passed as null.
            Merchant merchant = new MerchantImpl(
                    jsonMerchantInfo.optString("businessName"),
                    null,
                    addressBuilder.build(),
                    response.optString("merchantEmail"),
                    currency,
                    jsonMerchantInfo.optString("phoneNumber"));

            mInvoice.setMerchant(merchant);

            JSONArray items = response.getJSONArray("items");

            // Runs once per element, so an empty items array adds nothing and parsing carries on
            // to the other fields.
            for (int i = 0; i <= items.length() - 1; i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                // unitPrice goes through a double and BigDecimal.valueOf, which uses the double's
                // shortest decimal form, so 9.99 becomes BigDecimal 9.99 rather than a long binary
                // expansion.
                InvoiceItem invoiceItem = new InvoiceItemImpl(jsonItem.getString("name"),
                        BigDecimal.valueOf(jsonItem.getDouble("unitPrice")));

                // A missing taxRate gives NaN, and NaN > 0 is false, so the item stays untaxed.
                // The description is set whether or not the item is taxed.
                if(jsonItem.optDouble("taxRate")>0.0){
                    invoiceItem.setTaxRate(new TaxRateImpl(BigDecimal.valueOf(jsonItem.optDouble("taxRate"))));
                }
                if(jsonItem.optString("description")!=null){
                    invoiceItem.setDescription(jsonItem.optString("description"));
                }

                // quantity is read as a string so it is parsed exactly; for example "2.5" gives
                // BigDecimal 2.5 before the quantity rounding helper is applied.
                mInvoice.addItemViaService(invoiceItem,
                        BigDecimalUtils.roundingQuantityFraction(new BigDecimal(jsonItem.getString("quantity"))));
            }

            //Set the Payment Terms
            mInvoice.setPaymentTerms(PaymentTerms.fromString(response.optString("paymentTerms")));

            //Set the Invoice ID
            mInvoice.setInvoiceID(response.optString("invoiceID"));

            mInvoice.setInvoiceNumber(response.getString("number"));

            // payerEmail is required here, so a reply without it fails the whole parse even though
            // the merchant, items and ID were already set on the invoice.
            BuyerInfo buyerInfo = new BuyerInfoImpl.Builder().setEmail(response.getString("payerEmail")).build();

            //Set the buyer info
            mInvoice.setBuyerInfo(buyerInfo);

            //Set the Cashier Id
            mInvoice.setCashierId(response.optString("cashierId"));

            //Set the Referrer Code
            mInvoice.setReferrerCode(response.optString("partnerReferrerCode"));

            isSuccess = true;

        } catch (JSONException e) {
            isSuccess = false;

            addError(new ServiceError("01020", "Exception encountered when parsing the get invoice response", ""));
            Logging.e(LOG_TAG, "Exception while processing JSON response. Exception: ", e);
        }
    }

    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    public InvoiceImpl getInvoice() {
        return mInvoice;
    }

}
