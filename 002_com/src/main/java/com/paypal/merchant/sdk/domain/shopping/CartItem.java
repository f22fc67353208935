package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * An interface to represent items in a shopping cart.
 * 
 */
public interface CartItem {

	/**
	 * Returns the id of a CartItem.
	 * 
	 * @return a long value for the id.
	 */
	public long getInventoryId();
	
	/**
	 * Assign an id to a CartItem.
	 * 
	 * @param id a long value of the assigned id.
	 */
	public void setInventoryId(long id);
	
	/**
	 * Gets the price of the cart item.
	 * @return A <code>BigDecimal</code> object representing the price of the cart item 
	 * (not including the taxes).
	 */
	public BigDecimal getPrice();
	
	/**
	 * Sets the price of the cart item.
	 * @param price A <code>BigDecimal</code> object representing the price of the cart 
	 * item (not including the taxes).
	 */
	public void setPrice(BigDecimal price);

	/**
	 * Gets the tax rate assigned to the cart item.
	 * @return The {@link TaxRate} for this {@link CartItem}.
	 */
	public TaxRate getTaxRate();
	
	/**
	 * Assign a tax rate to the cart item.
	 * @param taxRate The {@link TaxRate} for this {@link CartItem}.
	 */
	public void setTaxRate(TaxRate taxRate);

	/**
	 * Gets the cart item's name.
	 * @return The cart item's name.
	 */
	public String getName();
	
	/**
	 * Assigns a name to the cart item.
	 * @param name The cart item's name.
	 */
	public void setName(String name);

	/**
	 * Gets the order to the cart item (which is intended for sorting).
	 * @return The order.
	 */
	public int getOrder();
	
	/**
	 * Sets the order of the cart item (which is intended for sorting).
	 * @param order The order.
	 */
	public void setOrder(int order);

	/**
	 * Gets the cart item's description.
	 * @return The cart item's description.
	 */
	public String getDescription();
	
	/**
	 * Sets a description for the cart item.
	 * @param description The cart item's description.
	 */
	public void setDescription(String description);

}
