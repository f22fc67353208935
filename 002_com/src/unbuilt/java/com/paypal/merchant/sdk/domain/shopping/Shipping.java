package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * An interface for handling shipping information.
 *
 */
public interface Shipping {

	public BigDecimal getCost();
	
	public void setCost(BigDecimal cost);
	
	/**
	 * Shipping carries its own TaxRate, separate from the rate on any CartItem.
	 */
	public TaxRate getTaxRate();
	
	public void setTaxRate(TaxRate taxRate);
	
	
}
