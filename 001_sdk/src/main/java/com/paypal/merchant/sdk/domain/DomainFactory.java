package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.PPCreditCard;
import com.paypal.merchant.sdk.internal.domain.AddressImpl;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceItemImpl;
import com.paypal.merchant.sdk.internal.domain.MerchantImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.DiscountImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.ShippingImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.TaxRateImpl;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.ManualEntryCardDataImpl;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * This class is used to provide default implementations of the domain interface objects to users.
 */
@SuppressWarnings("JavaDoc")
public class DomainFactory {
    /**
     * Tag used for the log line written when an invoice fails to load by id.
     */
    private static final String LOG_TAG = "PPHSDK.DomainFactory";

    /**
     * Creates a new empty PPHInvoice.
     *
     * @return The concrete Invoice object initialized with the PPHInvoiceImpl interface class
     */
    public static Invoice newEmptyInvoice() {
        // Each call returns a new, independent invoice.
        return new InvoiceImpl();
    }

    /**
     * Creates a new PPHInvoice that contains a fixed amount item with name "Fixed Amount Item" and description "0".
     *
     * @param totalAmount The total amount of the invoice
     * @return The concrete Invoice object with specified total amount
     */
    public static Invoice newInvoiceWithFixedAmountItem(BigDecimal totalAmount) {
        // create empty invoice
        Invoice invoice = newEmptyInvoice();
        // create the invoice item
        InvoiceItem item = newInvoiceItem("Fixed Amount Item", "0", totalAmount);
        // add custom amount item to the PPHInvoice
        invoice.addItem(item, BigDecimal.ONE);
        // The single item has quantity one, so its price equals totalAmount. Tax and discount are
        // not set here.
        return invoice;
    }

    /**
     * Load the invoice json from the server using the Id.
     * @param id Invoice id
     * @return The concrete Invoice object with read only values
     */
    public static Invoice newInvoiceFromId(final String id) {
        // The invoice is returned to the caller without waiting for the sync with the server.
        InvoiceImpl invoice = new InvoiceImpl();
        invoice.setInvoiceID(id);

        // On failure this handler only logs the id and error. The caller still receives the
        // invoice and is not told of the error.
        invoice.sync(new DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
            }

            @Override
            public void onError(PPError<PPError.BasicErrors> errorPPError) {
                Logging.e(LOG_TAG, "Unable to get invoice from id. id = " + id + " error = " + errorPPError.getDetailedMessage());
            }
        });

        return invoice;
    }

    /**
     *
     * @param number cardNumber
     * @param cvv CVV number
     * @param expiryDate Card expiry date
     * @return The concrete ManualEntryCardData object initialized with the ManualEntryCardDataImpl
     */
    public static ManualEntryCardData newManualEntryCardData(String number, String cvv, String expiryDate) {
        // The card data takes number, expiry date, cvv and postal code; no postal code is given here.
        return new ManualEntryCardDataImpl(number, expiryDate, cvv, null);
    }

    /**
     * Creates a new secure credit card from the specified jsonObject and data source type.
     *
     * @param cardData   Card data.
     * @param sourceType Data source type of the card.
     * @param type       Encrypted card data
     * @return The concrete object initialized with the {@link SecureCreditCard} interface class
     */

    public static SecureCreditCard newSecureCreditCard(JSONObject cardData, SecureCreditCard.DataSourceType sourceType, String type) {

        // The encrypted card data travels in cardData, the card's secure data.
        return new PPCreditCard.Builder().setCardInvisibleData(cardData).setDataSourceType(sourceType).build();
    }

    /**
     * Creates a new PPHinvoice Tax with the given percentage.
     *
     * @param percentage The percentage for the tax
     * @return The concrete object initialized with the {@link TaxRate} interface class
     */
    public static TaxRate newTaxRate(BigDecimal percentage) {
        // Only a percentage is given; the name and id are left to TaxRateImpl.
        return new TaxRateImpl(percentage);
    }

    /**
     * Creates a new PPHinvoice Tax with the given name and percentage.
     *
     * @param name       The name of the tax
     * @param percentage The percentage for the tax
     * @return The concrete object initialized with the {@link TaxRate} interface class
     */
    public static TaxRate newTaxRate(String name, BigDecimal percentage) {
        return new TaxRateImpl(name, percentage);
    }

    /**
     * Creates a new PPHinvoice Tax with the given id, name and percentage.
     *
     * @param id         The id for the tax
     * @param name       The name of the tax
     * @param percentage The percentage for the tax
     * @return The concrete object initialized with the {@link TaxRate} interface class
     */
    public static TaxRate newTaxRate(long id, String name, BigDecimal percentage) {

        return new TaxRateImpl(id, name, percentage);
    }

    /**
     * Creates a new PPHinvoice shipping with the given amount.
     *
     * @param amount The amount of shipping
     * @return The concrete object initialized with the {@link Shipping} interface class
     */
    public static Shipping newShipping(BigDecimal amount) {
        return new ShippingImpl(amount);
    }

    /**
     * Creates a new PPHinvoice shipping with the given amount and tax applied to it.
     *
     * @param amount The amount of shipping
     * @param taxRate  The tax to apply to the shipping
     * @return The concrete object initialized with the {@link Shipping} interface class, or null if the tax rate has no name
     */
    public static Shipping newShipping(BigDecimal amount, TaxRate taxRate) {
        // A tax rate without a name yields null rather than a Shipping. A null taxRate throws
        // NullPointerException here.
        if (taxRate.getName() == null) {
            return null;
        } else {
            return new ShippingImpl(amount, taxRate);
        }
    }

    /**
     * Creates a new PPHInvoiceItem with the given properties.
     *
     * @param name        The name of the item
     * @param description The description of the item
     * @param price       The price of the item
     * @param tax         The tax to apply for this item
     * @return The concrete object initialized with the {@link InvoiceItem} interface class
     */
    public static InvoiceItem newInvoiceItem(String name, String description, BigDecimal price, TaxRate tax) {
        // Same as the three-argument overload, but with a tax applied to this item.
        return new InvoiceItemImpl(name, description, price, tax);
    }

    /**
     * Creates a new PPHInvoiceItem with the given properties.
     *
     * @param name        The name of the item
     * @param description The description of the item
     * @param price       The price of the item
     * @return The concrete object initialized with the {@link InvoiceItem} interface class
     */
    public static InvoiceItem newInvoiceItem(String name, String description, BigDecimal price) {
        return new InvoiceItemImpl(name, description, price);
    }

    /**
     * Creates a new PPHInvoiceDiscount with the given properties.
     *
     * @param type       The type for the discount
     * @param valueOrPct The amount for the discount
     * @return The concrete object initialized with the {@link Discount} interface class
     */
    public static Discount newDiscount(Discount.Type type, BigDecimal valueOrPct) {
        // Whether valueOrPct is an amount or a percentage depends on type.
        return new DiscountImpl(type, valueOrPct);
    }

    /**
     * Creates a new PPHInvoiceMerchant with the given properties.
     *
     * @param phoneNumber    Phone number of the merchant
     * @param email          Email address of the merchant
     * @param address        Address of the merchant
     * @param firstName      The first name of the merchant
     * @param merchantCurrency The currency for the merchant
     * @param countryCode    The country for the merchant
     * @return The concrete object initialized with the {@link Merchant} interface class
     */
    public static Merchant newMerchant(String phoneNumber, String email, Address address, String firstName, java.util.Currency merchantCurrency, String countryCode) {
        // MerchantImpl takes business name, logo URL, address, email, currency and phone; the first
        // name and the country are set on the user.
        MerchantImpl merchant = new MerchantImpl(null, null, address, email, merchantCurrency, phoneNumber);
        merchant.setFirstName(firstName);
        merchant.setUserCountry(new Country(countryCode));
        return merchant;
    }

    /**
     * Create a new BuyerInfo Builder
     *
     * @return The concrete object provides a way to construct/build the object; it provides access and method for building objects
     */
    public static BuyerInfo.Builder newBuyerInfoBuilder() {
        // Each call returns a new builder, so builders are not shared between callers.
        return new BuyerInfoImpl.Builder();
    }

    /**
     * Create a new Address Builder object.
     *
     * @return The concrete object provides a way to construct/build the object; it provides access and method for building objects
     */
    public static Address.Builder newAddressBuilder() {
        // Each call returns a new builder.
        return new AddressImpl.Builder();
    }
}
