package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * An interface to represent the tax rate.
 * <p>
 * 
 * This interface defines the contract for a tax rate.
 * 
 */
public interface TaxRate {

	public String getName();
	public void setName(String name);
	
	public BigDecimal getRate();
	public BigDecimal getRateAsPercent();
	public void setRate(BigDecimal rate);
	
	public long getId();
	public void setId(long id);
	
	/**
	 * Redeclared as part of the contract: rates that are equal must give equal hash codes, since a
	 * TaxRate may be compared or used as a hash key.
	 */
	public boolean equals(Object obj);
	public int hashCode();
}
