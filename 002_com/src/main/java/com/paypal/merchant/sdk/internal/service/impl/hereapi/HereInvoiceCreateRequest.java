package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.DiscountImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.ShippingImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.TaxRateImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the POST that creates an invoice from an InvoiceImpl. The update request reuses this
 * payload, so changes here affect both calls.
 */
public class HereInvoiceCreateRequest extends AbstractHereJsonRequest {

    private final static String LOG_TAG = HereInvoiceCreateRequest.class.getSimpleName();
    private InvoiceImpl mInvoice;

    public HereInvoiceCreateRequest(InvoiceImpl invoice) {
        this.mInvoice = invoice;
    }

    @Override
    public String getURI() {
        return AllServers.getHereAPIBaseURI() + "/webapps/hereapi/merchant/v1/invoices";
    }

    @Override
    public String getLoggingName() {
        return LOG_TAG;
    }

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }

    /**
     * Creates the JSON representation of the request to be sent through API as a string
     *
     * @return JSONString representation of the request
     */
    @Override
    public String getPayloadAsString() {

        // Any JSONException below aborts the whole payload, and the method returns null instead of
        // a partial JSON string.
        JSONObject jsonInvoice = new JSONObject();
        try {

            // First, add the merchant email
            jsonInvoice.put("merchantEmail", mInvoice.getMerchant().getEmail());

            // Build the element merchant info
            JSONObject merchantInfo = new JSONObject();
            // Add either business name or the individual's First Name/Last Name combination
            // depending on which parameter has been set
            if (mInvoice.getMerchant().getBusinessName() != null) {
                // When a business name is set, first and last name are not sent at all.
                merchantInfo.putOpt("businessName", mInvoice.getMerchant().getBusinessName());
            } else {
                Merchant merchant = mInvoice.getMerchant();
                if (null == merchant.getFirstName() || null == merchant.getFirstName()) {
                    // This is a RuntimeException, not a JSONException, so the catch below does not
                    // handle it and it leaves getPayloadAsString.
                    throw new RuntimeException("Neither the business name nor the Merchant's full name is set!");
                }
                merchantInfo.putOpt("firstName", merchant.getFirstName());
                merchantInfo.putOpt("lastName", merchant.getLastName());
            }
            merchantInfo.putOpt("phoneNumber", mInvoice.getMerchant().getPhoneNumber());
            // putOpt skips null values, so fax number and website never appear in the payload.
            merchantInfo.putOpt("faxNumber", null);
            merchantInfo.putOpt("website", null);

            // Build the address object
            JSONObject address = new JSONObject();
            // The merchant must have a current address. A null one throws a NullPointerException
            // here, which is not caught.
            Address currentAddress = mInvoice.getMerchant().getCurrentAddress();
            address.put("line1", currentAddress.getLine1());
            address.putOpt("line2", currentAddress.getLine2());
            address.put("city", currentAddress.getCity());
            address.put("state", currentAddress.getState());
            address.putOpt("postalCode", currentAddress.getPostalCode());
            address.put("country", currentAddress.getCountryCode());
            merchantInfo.put("address", address);
            // Attempt to add the tax IDs if it exists
            String taxID = mInvoice.getMerchant().getTaxID();
            // Empty tax IDs are left out as well as null ones.
            if (!StringUtil.isEmpty(taxID)) {
                merchantInfo.put("taxId", taxID);
            }

            // Put the merchant info object to the invoice
            jsonInvoice.put("merchantInfo", merchantInfo);

            // Insert the items of the invoice
            JSONArray jsonItems = new JSONArray();
            Map<InvoiceItem, BigDecimal> items = mInvoice.getItemQuantities();

            for (Map.Entry<InvoiceItem, BigDecimal> item : items.entrySet()) {
                // Skip zero-priced items unless it is the only item
                if (items.size() > 1 && item.getKey().getPrice().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                JSONObject jsonItem = new JSONObject();
                jsonItem.putOpt("name", item.getKey().getName());
                jsonItem.putOpt("description", item.getKey().getDescription());
                // Quantity is sent in double form, while unitPrice is sent as the BigDecimal
                // itself.
                jsonItem.putOpt("quantity", BigDecimalUtils.formatAsDouble(item.getValue()));
                jsonItem.put("unitPrice", item.getKey().getPrice());
                // Tax fields need both the invoice-level switch and a valid rate, as in the
                // mobile-acquiring body.
                if (mInvoice.getTaxEnabled() && TaxRateImpl.Validator.isValid(item.getKey().getTaxRate())) {
                    // Every taxed item carries the same fixed tax name; only the rate differs.
                    jsonItem.putOpt("taxName", "tax");
                    String taxRateFormattedForHereAPI = TaxRateImpl.Formatter
                            .formatTaxrateForHereAPI(item.getKey().getTaxRate());
                    jsonItem.putOpt("taxRate", taxRateFormattedForHereAPI);
                }
                // Only TotalOff maps to an amount; the value is sent as it is.
                Discount itemDiscount = item.getKey().getLineItemDiscount();
                if (itemDiscount != null && DiscountImpl.Validator.isValid(itemDiscount)) {
                    jsonItem.put(itemDiscount.getType() == Discount.Type.TotalOff ? "discountAmount" : "discountPercent", itemDiscount.getValue());
                }
                jsonItems.put(jsonItem);
            }
            // The gratuity amount field carries the tip amount
            if (mInvoice != null && mInvoice.getTipAmount() != null) {
                BigDecimal tip = mInvoice.getTipAmount();
                // A zero tip is left out rather than sent as 0.
                if (tip != null && tip.compareTo(BigDecimal.ZERO) != 0) {
                    jsonInvoice.put("gratuityAmount", tip);
                }
            }
            jsonInvoice.put("items", jsonItems);

            // The invoice discount, mapped as the line-item discount
            Discount discount = mInvoice.getDiscount();
            if (discount != null && DiscountImpl.Validator.isValid(discount)) {
                jsonInvoice.put(discount.getType() == Discount.Type.TotalOff ? "discountAmount" : "discountPercent", discount.getValue());
            }

            // Add the shipping information if it exists
            Shipping shipping = mInvoice.getShipping();
            // Shipping that fails ShippingImpl validation is dropped without an error.
            if (shipping != null && ShippingImpl.Validators.isValid(shipping)) {
                jsonInvoice.put("shippingAmount", shipping.getCost());
                // Add the shipping tax only if shipping tax is enabled
                if (ShippingImpl.Validators.hasTax(shipping)) {
                    jsonInvoice.put("shippingTaxName", "ShipTax");
                    String taxRateFormattedForHereAPI = TaxRateImpl.Formatter.formatTaxrateForHereAPI(shipping.getTaxRate());
                    jsonInvoice.put("shippingTaxRate", taxRateFormattedForHereAPI.toString());
                }
            }

            // The currency comes from the SDK default, not from the merchant or the invoice.
            jsonInvoice.put("currencyCode", SDKCore.getDefaultCurrency().getCurrencyCode());

            jsonInvoice.putOpt("invoiceDate", null);

            // The number is sent only for an invoice that has no id yet, so updates of an existing
            // invoice leave it out.
            if (StringUtil.isEmpty(mInvoice.getId()) && StringUtil.isNotEmpty(mInvoice.getInvoiceNumber())) {
                jsonInvoice.put("number", mInvoice.getInvoiceNumber());
            }

            // Payment terms must be set; a null value throws a NullPointerException that is not
            // caught.
            jsonInvoice.put("paymentTerms", mInvoice.getPaymentTerms().getTerms());

            //Fallback to what set on the SDK level
            String referrerCode = StringUtil.coalesce(mInvoice.getReferrerCode(), PayPalHereSDK.getReferrerCode());
            if (StringUtil.isNotEmpty(referrerCode)) {
                jsonInvoice.put("partnerReferrerCode", referrerCode);
            }

            // Set the cashier id on the invoice
            if (StringUtil.isNotEmpty(mInvoice.getCashierId())) {
                jsonInvoice.put("cashierId", mInvoice.getCashierId());
            }

            // Tax is calculated after discount; the prices include it when the invoice says so
            jsonInvoice.put("taxCalculatedAfterDiscount", "true");
            // Both flags are sent as strings, not as JSON booleans.
            jsonInvoice.put("taxInclusive", mInvoice.getTaxInclusive() ? "true" : "false");

            //Put the payer email in the request if it's set
            String payerEmail = null;
            if (null != mInvoice.getBuyerInfo()) {
                payerEmail = mInvoice.getBuyerInfo().getEmail();
            }

            if (mInvoice.getBuyerInfo() != null) {
                jsonInvoice.put("payerEmail", payerEmail);
            }

            // Put the receipt text if it exists
            if (mInvoice.getReceiptDetails() != null && StringUtil.isNotEmpty(mInvoice.getReceiptDetails().getCustomText())) {
                JSONObject receiptDetails = new JSONObject();
                JSONObject footer = new JSONObject();
                footer.put("customText", mInvoice.getReceiptDetails().getCustomText());
                receiptDetails.put("footer", footer);
                jsonInvoice.put("receiptDetails", receiptDetails);
            }

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "Exception while creating mInvoice JSON. Exception: ", e);
            return null;
        }

        return jsonInvoice.toString();
    }

}
