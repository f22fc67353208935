package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;

/**
 * Represents items on an invoice. Invoices have zero or more of these items.
 */
@SuppressWarnings("JavaDoc")
public interface InvoiceItem {

    /**
     * <p/>
     * Returns the merchant-assigned ID of this invoice item or null.
     */
    public String getInventoryId();

    /**
     * <p/>
     * Sets the merchant-assigned ID of this invoice item.
     *
     * @param inventoryId the value of this PPHInvoiceItem's inventory ID.
     */
    public void setInventoryId(String inventoryId);

    /**
     * <p/>
     * Returns the price, per item quantity, of this invoice item.
     */
    public BigDecimal getPrice();

    /**
     * <p/>
     * Sets this item's price (per unit quantity).
     *
     * @param amount the price, in the current currency, of a single quantity of this invoice item.
     */
    public void setPrice(BigDecimal amount);

    /**
     * <p/>
     * Returns the tax structure associated with this invoice item.
     *
     * @return TaxRate object
     */
    public TaxRate getTaxRate();

    /**
     * <p/>
     * Sets the tax structure associated with this invoice item.
     *
     * @param newTaxRate New tax rate to be applied to the item
     */
    public void setTaxRate(TaxRate newTaxRate);

    /**
     * <p/>
     * Returns the human-readable name of this invoice item or null.
     */
    public String getName();

    /**
     * <p/>
     * Sets the human-readable name for this invoice item.
     *
     * @param aName A name suitable for displaying this InvoiceItem, or null.
     */
    public void setName(String aName);

    /**
     * <p/>
     * Provides sort capability within a collection of the object in which InvoiceItem is a member.
     *
     * @return the sort order of this item
     */
    public int getOrder();

    /**
     * <p/>
     * Sets the sort order with in a collection of the object in which PPHInvoiceItem is a member.
     *
     * @param order new order value.
     */
    public void setOrder(int order);

    /**
     * <p/>
     * Returns the human-readable description or null
     */
    public String getDescription();

    /**
     * <p/>
     * Sets a human-interpreted description of this item.
     */
    public void setDescription(String aDescription);

    /**
     * <p/>
     * Returns the discount for this line item.
     *
     * @return returns a discount
     */
    public Discount getLineItemDiscount();

    /**
     * <p/>
     * Sets a discount that is valid for this line item only.
     *
     * @param newDiscount new discount to be set on this item.
     */
    public void setLineItemDiscount(Discount newDiscount);

}
