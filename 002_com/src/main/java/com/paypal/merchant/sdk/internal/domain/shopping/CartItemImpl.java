package com.paypal.merchant.sdk.internal.domain.shopping;

import com.paypal.merchant.sdk.domain.shopping.CartItem;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;

/**
 * This class represents the item entries of a ShoppingCart.
 *
 */
public final class CartItemImpl implements CartItem {

	private String mName;
	private long mInventoryId;
	private BigDecimal mPrice;
	private TaxRate mTaxRate;
	private int mOrder;
	private String mDescription;
	
	/**
	 * 
	 * @param name  Name of item
	 * @param appSpecificInventoryId  Unique application-specific inventory identifier
	 * @param price  Item price
     * @param taxRate  an object representing a tax rate and the tax name, or the tax rate and an empty name string.
	 */
	public CartItemImpl(String name, long appSpecificInventoryId, BigDecimal price, TaxRate taxRate) {

        mName = name;
        mInventoryId = appSpecificInventoryId;
        mPrice = price;
        this.mTaxRate = taxRate;
		// Order starts at 0. It takes part in equals, so items compare by position as well as
		// content.
		mOrder = 0;
	}
	
    /**
     * Constructor without inventory ID parameter.
     * @param name  Name of item
     * @param price  Item price
     * @param taxRate   an object representing a tax rate and the tax name, or the tax rate and an empty name string.
     */
    public CartItemImpl(String name, BigDecimal price, TaxRate taxRate) {
        // Inventory id defaults to 0 when none is given.
        mInventoryId = 0;
        mPrice   = price;
        mName    = name;
        mTaxRate = taxRate;
        mOrder = 0;
    }

	/**
	 * Constructor without inventory ID parameter.
	 * 
	 * @param name  Name of item
     * @param price  Item price.  Does not include any applied taxes.
	 */
	public CartItemImpl(String name, BigDecimal price) {
		// mOrder is not assigned here, but as an int field it already holds 0.
		mInventoryId = 0;
		mPrice   = price;
		mName    = name;
        // Items built without a tax rate share the single TaxRateImpl.NoTax instance.
        mTaxRate = TaxRateImpl.NoTax;
	}


	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.shopping.CartItem#getInventoryId()
	 */
	@Override
	public long getInventoryId() {
		return mInventoryId;
	}
	@Override
	public void setInventoryId(long inventoryId) {
		mInventoryId = inventoryId;
	}
	

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.shopping.CartItem#getPrice()
	 */
	@Override
	public BigDecimal getPrice() {
		return mPrice;
	}
	@Override
	public void setPrice(BigDecimal price) {
		mPrice = price;
	}

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.domain.shopping.CartItem#getTaxRate()
     */
    @Override
    public TaxRate getTaxRate() {
        return mTaxRate;
    }

    @Override
    public void setTaxRate(TaxRate taxRate) {
        mTaxRate = taxRate;
    }

	/* (non-Javadoc)
	 * @see com.paypal.merchant.sdk.domain.shopping.CartItem#getName()
	 */
	@Override
	public String getName() {
		return mName;
	}
	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public int getOrder() {
		return mOrder;
	}
	@Override
	public void setOrder(int order) {
		mOrder = order;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}
	@Override
	public void setDescription(String description) {
		mDescription = description;
	}

	/*
	 * (non-Javadoc)
	 * Compares name, tax rate, price, inventory identifier and order.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {

		// Only another CartItemImpl can be equal. Description is not compared. A null name or tax
		// rate on this item throws NullPointerException.
		boolean result = false;
		if(other instanceof CartItemImpl){
			CartItemImpl that = (CartItemImpl)other;
			boolean nameSame    = this.getName().equals( that.getName() );
            boolean taxSame = this.getTaxRate().equals(that.getTaxRate());
			// compareTo ignores scale, so prices 2.5 and 2.50 count as equal, which
			// BigDecimal.equals would not do.
			boolean priceSame   = this.getPrice().compareTo( that.getPrice() ) == 0;
			boolean idSame      = this.getInventoryId() == that.getInventoryId();
			// The same product at two cart positions is not equal, because order is compared.
			boolean orderSame	= this.getOrder() == that.getOrder();
			
			result = nameSame && taxSame && priceSame && idSame && orderSame;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * Uses name, inventory identifier and order, which equals also compares.
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = (getName() == null) ? 0 : getName().hashCode();
		result = 31 * result + (int) (getInventoryId() ^ (getInventoryId() >>> 32));
		result = 31 * result + getOrder();
		return result;
	}

}
