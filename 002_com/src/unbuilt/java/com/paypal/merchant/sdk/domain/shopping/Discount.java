/*
 * Holds a discount as a string value plus a Type telling percent-off from total-off.
 */
package com.paypal.merchant.sdk.domain.shopping;

/**
 * Interface for storing discount information.
 *
 */
public interface Discount {
	
	public enum Type {PercentOff, TotalOff};
	
	public String getValue();
	public void setValue(String s);
	
	public Type getType();
	public void setType(Type type);
	
}
