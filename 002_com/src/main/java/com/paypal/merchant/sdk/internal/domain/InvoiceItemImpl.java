package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.domain.shopping.TaxRateImpl;
import com.paypal.merchant.sdk.internal.exception.InvalidArgumentException;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * This internal class implements InvoiceItem.
 */
public final class InvoiceItemImpl implements InvoiceItem, Serializable {

	private String mName;
	private BigDecimal mPrice;
	private TaxRate mTaxRate;
	private String mInventoryId;
	private int mOrder;
	private String mDescription;
	private Discount mDiscount = null;

	/**
	 * This constructor sets mandatory params for InvoiceItem.
	 * 
	 * @param aName
	 * @param aAppSpecificInventoryId
	 * @param anItemPrice
	 * @param aTaxRate
	 */
	public InvoiceItemImpl(String aName, String aAppSpecificInventoryId, BigDecimal anItemPrice, TaxRate aTaxRate)
	{
		this.mName = aName;
		this.mInventoryId = aAppSpecificInventoryId;
		this.mPrice = anItemPrice;
		this.mTaxRate = aTaxRate;
		// Every constructor starts the line order at 0 and leaves the description and discount
		// null.
		this.mOrder = 0;
	}

	/**
	 * This constructor sets mandatory params for InvoiceItem with no tax.
	 * 
	 * @param aName
	 * @param aAppSpecificInventoryId
	 * @param anItemPrice
	 */
	public InvoiceItemImpl(String aName, String aAppSpecificInventoryId, BigDecimal anItemPrice)
	{
		this.mName = aName;
		this.mInventoryId = aAppSpecificInventoryId;
		this.mPrice = anItemPrice;
		// Defaults to TaxRateImpl.NoTax, so getTaxRate never returns null from this constructor.
		this.mTaxRate = TaxRateImpl.NoTax;
		this.mOrder = 0;
	}

	/**
	 * This constructor sets mandatory params for InvoiceItem without inventory
	 * id.
	 * 
	 * @param aName
	 * @param anItemPrice
	 * @param aTaxRate
	 */
	public InvoiceItemImpl(String aName, BigDecimal anItemPrice, TaxRate aTaxRate)
	{
		this.mName = aName;
		this.mPrice = anItemPrice;
		this.mTaxRate = aTaxRate;
		this.mOrder = 0;
		// Items built without an inventory id get "0", so all such items share that id.
		this.mInventoryId = "0";
	}

	/**
	 * This constructor sets mandatory params for InvoiceItem without inventory
	 * id, without tax.
	 * 
	 * @param aName
	 * @param anItemPrice
	 */
	public InvoiceItemImpl(String aName, BigDecimal anItemPrice)
	{
		this.mName = aName;
		this.mPrice = anItemPrice;
		this.mTaxRate = TaxRateImpl.NoTax;
		this.mOrder = 0;
		this.mInventoryId = "0";
	}

	/**
	 * @return The inventoryId of the InvoiceItem.
	 */
	@Override
	public String getInventoryId()
	{
		return mInventoryId;
	}

	/**
	 * @param aInventoryId
	 *            The inventoryId of the InvoiceItem.
	 */
	@Override
	public void setInventoryId(String aInventoryId)
	{
		this.mInventoryId = aInventoryId;
	}

	/**
	 * @return The unit price of the InvoiceItem.
	 */
	@Override
	public BigDecimal getPrice()
	{
		return mPrice;
	}

	/**
	 * @param aPrice
	 *            The unit price of the InvoiceItem.
	 */
	@Override
	public void setPrice(BigDecimal aPrice)
	{
		mPrice = aPrice;
	}

	/**
	 * @return The TaxRate of the InvoiceItem.
	 */
	@Override
	public TaxRate getTaxRate()
	{
		return mTaxRate;
	}

	/**
	 * @param aTaxRate
	 *            The TaxRate of the InvoiceItem.
	 */
	@Override
	public void setTaxRate(TaxRate aTaxRate)
	{
		this.mTaxRate = aTaxRate;
	}

	/**
	 * @return The display name of the InvoiceItem.
	 */
	@Override
	public String getName()
	{
		return mName;
	}

	/**
	 * @param aName
	 *            The display name of the invoice item.
	 */
	@Override
	public void setName(String aName)
	{
		this.mName = aName;
	}

	/**
	 * @return Indicates order in which this line appears.
	 */
	@Override
	public int getOrder()
	{
		return mOrder;
	}

	/**
	 * @param anOrderNumber
	 *            Indicates order in which this line appears.
	 */
	@Override
	public void setOrder(int anOrderNumber)
	{
		mOrder = anOrderNumber;
	}

	/**
	 * @return Description of the line item.
	 */
	@Override
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * @param aDescription
	 *            Description of the line item.
	 */
	@Override
	public void setDescription(String aDescription)
	{
		mDescription = aDescription;

	}

	/**
	 * InventoryId, name, taxRate, price and order must be same when comparing 2 line
	 * items. Throws if the inventory ids match, other than the "0" of items built without one, but
	 * tax rate or price differ.
	 */
	@Override
	public boolean equals(Object anInvoiceItemImpl)
	{
		boolean result = false;
		if (anInvoiceItemImpl instanceof InvoiceItemImpl == false)
		{
			return result;
		}

		InvoiceItemImpl other = (InvoiceItemImpl) anInvoiceItemImpl;

		boolean sameInventoryId = this.getInventoryId() == other.getInventoryId();
		boolean sameName = this.getName().equals(other.getName());
		boolean sameTaxRate = this.getTaxRate().equals(other.getTaxRate());
		// compareTo ignores scale, so a price of 2.0 matches 2.00, which BigDecimal.equals would
		// treat as different.
		boolean samePrice = this.getPrice().compareTo(other.getPrice()) == 0;// Compare
																				// tells
																				// if
																				// value
																				// is
																				// the
																				// same
		boolean sameOrder = this.getOrder() == other.getOrder();
		boolean sameDiscount;
		if (this.getLineItemDiscount() == null || other.getLineItemDiscount() == null)
		{
			sameDiscount = this.getLineItemDiscount() == other.getLineItemDiscount();
		}
		else
		{
			sameDiscount = this.getLineItemDiscount().equals(other.getLineItemDiscount());
		}

		// "0" is the id of items built without one, so it names no inventory entry.
		if (sameInventoryId && !"0".equals(other.getInventoryId()) && !(sameTaxRate && samePrice))
		{
			throw new InvalidArgumentException(other.getName(),
					"An item with the same inventory id already exists with either a different name, price or tax value.");
		}

		result = sameName && sameTaxRate && samePrice && sameInventoryId && sameOrder;

		return result;
	}

	/**
	 * Hashes the inventory id, name, price value and order, which equal items always share.
	 */
	@Override
	public int hashCode()
	{
		int hash = this.getInventoryId() == null ? 0 : this.getInventoryId().hashCode();
		hash = 31 * hash + this.getName().hashCode();
		hash = 31 * hash + (this.getPrice().signum() == 0 ? 0 : this.getPrice().stripTrailingZeros().hashCode());
		return 31 * hash + this.getOrder();
	}

	/**
	 * Unlike equals, this check does not look at the inventory id, and it never throws. It matches
	 * items on name, tax rate, price value, order and discount. getName, getTaxRate and getPrice
	 * on this item must not be null.
	 */
	public boolean compare(InvoiceItem aLineItem)
	{
		boolean sameName = this.getName().equals(aLineItem.getName());
		boolean sameTaxRate = this.getTaxRate().equals(aLineItem.getTaxRate());
		// compareTo ignores scale, so 2.0 and 2.00 count as the same price.
		boolean samePrice = this.getPrice().compareTo(aLineItem.getPrice()) == 0;// Compare
																					// tells
																					// if
																					// value
																					// is
																					// the
																					// same
		boolean sameOrder = this.getOrder() == aLineItem.getOrder();
		boolean sameDiscount;
		// Two items with no discount match each other. When only this item has a discount, the
		// match depends on Discount.equals with the other item's value, which may be null.
		if (this.getLineItemDiscount() == null)
		{
			sameDiscount = aLineItem.getLineItemDiscount() == null;
		}
		else
		{
			sameDiscount = this.getLineItemDiscount().equals(aLineItem.getLineItemDiscount());
		}
		return sameName && sameTaxRate && samePrice && sameOrder && sameDiscount;
	}

	/**
	 * This returns line level discount.
	 * 
	 * @return Discount
	 */
	@Override
	public Discount getLineItemDiscount()
	{
		return mDiscount;
	}

	/**
	 * This sets line level discount.
	 */
	@Override
	public void setLineItemDiscount(Discount aLineItemDiscount)
	{
		mDiscount = aLineItemDiscount;
	}
}
