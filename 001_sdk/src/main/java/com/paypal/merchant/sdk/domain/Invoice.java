package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.Tip;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Invoices are the main objects used by the SDK that hold information describing customer orders.
 */
@SuppressWarnings("JavaDoc")
public interface Invoice {

    /**
     * The state of an invoice. getName() is the name the back-end uses.
     */
    public enum Status {
        NEW("New"),
        PENDING("Pending"),
        MARKED_AS_PAID("MarkedAsPaid"),
        PAID("Paid"),
        PARTIALLY_CAPTURED("PartiallyCaptured"),
        SAVED("Saved"),
        DRAFT("Draft"),
        SENT("Sent"),
        FAILURE("Failure"),
        REFUNDED("Refunded"),
        PARTIAL_REFUNDED("PartiallyRefunded"),
        CANCELED("Canceled");

        private String mName;

        private Status(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Matches the constant name ignoring case; null when nothing matches.
         */
        public static Status fromString(String value) {
            for (Status status : values()) {
                if (value.equalsIgnoreCase(status.toString())) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Returns the total amount of this Invoice. If the amount is subject to calculations (tax, discount, etc) then
     * those calculations are included in the final amount.
     *
     * @return A decimal amount
     */
    public BigDecimal getGrandTotal();

    /**
     * The total amount of this Invoice before tax and discounts are applied.
     *
     * @return A decimal amount
     */
    public BigDecimal getSubTotal();

    /**
     * Return an invoice-level discount for this invoice, if any.
     *
     * @return returns a discount object - null if no discount configured.
     * @see Discount
     */
    public Discount getDiscount();

    /**
     * Adds, replaces, or removes (with null) a discount for this PPHInvoice.
     * There can be only one discount associated with a PPHInvoice at a time.
     *
     * @param discount A discount object.
     * @see Discount
     */
    public void setDiscount(Discount discount);

    /**
     * The amount that will be subtracted from this order when this PPHInvoice is paid.
     */
    public BigDecimal getDiscountTotal();

    /**
     * Return the total TIP amount on this PPHInvoice.
     *
     * @return returns the decimal amount of the tip
     */
    public BigDecimal getTipAmount();

    /**
     * Return an invoice's tip object, if any.
     *
     * @return returns a tip object - null if no tip configured.
     */
    public Tip getTip();

    /**
     * Adds, replaces, or removes a tip for this PPHInvoice.
     * There can be only one tip associated with a PPHInvoice at a time.
     *
     * @param tip A Tip object.
     */
    public void setTip(Tip tip);

    /**
     * True if this PPHInvoice is currently subject to tax.
     *
     * @return True if this PPHInvoice is currently subject to tax.
     */
    public boolean getTaxEnabled();

    /**
     * Turns tax on or off for this whole PPHInvoice.
     *
     * @param taxEnabled True to enable tax on this PPHinvoice, false otherwise
     */
    public void setTaxEnabled(boolean taxEnabled);

    /**
     * The amount this invoice is being taxed.
     *
     * @return The amount this invoice is being taxed.
     */
    public BigDecimal getTaxAmount();

    /**
     * Returns a list of the invoice items that have been added to this PPHinvoice.
     *
     * @return List of invoice items
     */
    public List<InvoiceItem> getItems();

    /**
     * Returns invoice id.
     *
     * @return The id of the invoice.
     */
    public String getId();

    /**
     * A convenience method to allow the developer to access the quantity of a particular PPHInvoiceItem instance.
     *
     * @return Map of invoice items and quantities for those items
     */
    public HashMap<InvoiceItem, BigDecimal> getItemQuantities();

    /**
     * A convenience method to allow the application developer to access the quantity of a particular PPHInvoiceItem instance.
     *
     * @param item Item whose quantity in this PPHInvoice needed
     * @return The number of that item present in this PPHInvoice.
     */
    public BigDecimal getQuantityForItem(InvoiceItem item);

    /**
     * Clears out all items that are currently set for this PPHInvoice.
     */
    public void clearAllItems();

    /**
     * Returns the sum of all quantities in this PPHInvoice.
     *
     * @return The sum of all quantities.
     */
    public BigDecimal getTotalOfAllQuantities();

    /**
     * Sets the quantity of 'item'.
     *
     * @param item     Item whose quantity needs to be set
     * @param quantity The quantity to set for 'item'.
     */
    public void setQuantityForItem(InvoiceItem item, BigDecimal quantity);

    /**
     * Adds to the existing quantity of 'item'.
     *
     * @param item     Item to add into this PPHInvoice
     * @param quantity The quantity to add.
     */
    public void addItem(InvoiceItem item, BigDecimal quantity);

    /**
     * Adds to the existing quantity of 'item'.
     *
     * @param item        Item to add into this PPHInvoice
     * @param quantity    The quantity to add.
     * @param useExisting if true, then item instance is not copied, and we directly use the same instance 'item'
     */
    public void addItem(InvoiceItem item, BigDecimal quantity, boolean useExisting);

    /**
     * Removes 'item' from this PPHInvoice.
     *
     * @param item Item that is to be removed from this PPHInvoice.
     */
    public void removeItem(InvoiceItem item);

    /**
     * Recalculates the tax information for this order.
     */
    public void recalculate();

    /**
     * Creates an exact, deep copy of this PPHinvoice.
     *
     * @return The deep copy of this PPHinvoice
     */
    public Invoice getCopy();

    /**
     * Returns the shipping object for this invoice.
     *
     * @return The shipping object for this invoice
     */
    public Shipping getShipping();

    /**
     * Sets the shipping object for this invoice.
     *
     * @param s Shipping object
     */
    public void setShipping(Shipping s);

    /**
     * Returns the buyer information object for this invoice.
     *
     * @return The buyer information object for this invoice
     */
    public BuyerInfo getBuyerInfo();

    /**
     * Sets the buyer information object for this invoice.
     *
     * @param i BuyerInfo object
     */
    public void setBuyerInfo(BuyerInfo i);

    /**
     * Returns the buyer email address. This is a convenience method to quickly get to the buyer's email address.
     *
     * @return The email address of the buyer of this invoice.
     */
    public String getBuyerEmail();

    /**
     * Sets the buyer email address for this invoice.
     *
     * @param buyerEmail the email address for the intended buyer of this invoice.
     */
    public void setBuyerEmail(String buyerEmail);

    /**
     * Returns the seller information object for this invoice.
     *
     * @return The seller information object for this invoice
     */
    public Merchant getSeller();

    /**
     * Returns the referrer code for an agency who referred the creation of invoice .
     *
     * @return The code for the agency who referred the creation of this invoice
     */
    public String getReferrerCode();

    /**
     * Sets the ReferrerCode for this invoice.
     *
     * @param referrerCode Referrer code
     */
    public void setReferrerCode(String referrerCode);

    /**
     * The cashier ID of the cashier that enters this invoice.
     */
    public String getCashierId();

    /**
     * Sets the cashier ID of the cashier that enters this invoice.
     *
     * @param cashierId the cashier id to be set for the current invoice
     */
    public void setCashierId(String cashierId);

    /**
     * Marks this invoice as a custom amount invoice with the given grand total and memo.
     *
     * @param grandTotal The amount of grand total
     * @param memo       Provide memo or description about the purchase
     */
    public void setCustomAmount(BigDecimal grandTotal, String memo);

    /**
     * Description about the items in the Invoice of the purchase.
     *
     * @return The description of the items in the invoice
     */
    public String getMemo();

    /**
     * Gets the last 4 of the card of this invoice.
     *
     * @return The card last as string
     */
    public String getCardLastFour();

    /**
     * The payment method used to pay this invoice.
     */
    public PaymentMethod getPaymentMethod();

    /**
     * The date this PPHinvoice is due for payment
     */
    public Date getDueDate();

    /**
     * Sets the date that this invoice is due for payment.
     *
     * @param dueDate The date to be set as due date for the PPHinvoice
     */
    public void setDueDate(Date dueDate);

    /**
     * Returns the date of this invoice.
     *
     * @return The date of this PPHinvoice
     */
    public Date getInvoiceDate();

    /**
     * Enables full representation of this PPHInvoice as a JSON formatted string.
     *
     * @return the JSON string
     */
    public String getAsJSON();

    /**
     * Saves the current invoice to the server.
     *
     * @param h The response handler
     */
    public void save(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> h);

    /**
     * Sends a notification to buyer to pay current invoice.
     *
     * @param h The response handler
     */
    public void send(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> h);

    /**
     * Cancels the current invoice so it cannot be paid anymore.
     *
     * @param h The response handler
     */
    public void cancel(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> h);


    /**
     * Returns true if tax inclusive calculation enabled.
     *
     * @return True if tax inclusive calculation enabled.
     */
    public boolean getTaxInclusive();

    /**
     * Call to enable or disable tax inclusive calculation.
     *
     * @param taxInclusive Set to true if tax inclusive values are expected.
     */
    public void setTaxInclusive(boolean taxInclusive);


    /**
     * Returns true if tax calculated after dicount calculation enabled.
     *
     * @return True if tax calculated after discount.
     */
    public boolean getTaxCalculatedAfterDiscount();

    /**
     * The value of taxCalculatedAfterDiscount determines if discounts are applied prior to taxation or after taxation.
     * Setting taxCalculatedAfterDiscount to true will cause discounts to be applied before taxation.
     *
     * @param taxCalculatedAfterDiscount flag indicating if tax is calculated after discount
     */
    public void setTaxCalculatedAfterDiscount(boolean taxCalculatedAfterDiscount);


    /**
     * Get an item in this invoice via it's item id.
     *
     * @param itemId The id of the item to be searched for
     * @return The item associated with the itemId
     */
    public InvoiceItem getItemById(String itemId);

    /**
     * @return the state of this invoice.
     */
    public Status getStatus();

    /**
     * @return the invoice number the back-end gave this invoice.
     */
    public String getInvoiceNumber();

    public void setInvoiceNumber(String number);

    /**
     * Sets the details printed on the receipt.
     */
    public void addReceiptDetails(ReceiptDetails receiptDetails);

    public ReceiptDetails getReceiptDetails();

    /**
     * Sets the text that appears on the buyer's card statement with the charge.
     */
    public void setSoftDescriptor(String softDescriptor);

    public String getSoftDescriptor();

    /**
     * A class nested in an interface is implicitly public and static, so it is used as
     * Invoice.Formatter.
     */
    class Formatter {

        /**
         * Formats the grand total into a string with two decimal places.
         */
        public static String formatTotalAsString(Invoice invoice) {
            // For a BigDecimal, %.2f rounds half-up: 12.345 becomes "12.35" and 12.5 becomes
            // "12.50". The default locale is used, so the decimal separator may be a comma, as in
            // "12,35". A null grand total prints "null", and a null invoice throws
            // NullPointerException.
            String formattedValue = String.format("%.2f", invoice.getGrandTotal());
            return formattedValue;
        }
    }
}
