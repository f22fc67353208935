/*
 * Describes an order's shipping: a cost with its tax rate or tax value, and a destination address.
 */
package com.paypal.merchant.sdk.domain.shopping;

import com.paypal.merchant.sdk.domain.Address;

import java.math.BigDecimal;

public interface Shipping {

    public BigDecimal getCost();

    public void setCost(BigDecimal cost);
    
    public TaxRate getTaxRate();

    public void setTaxRate(TaxRate taxRate);

    public void setTaxValue(BigDecimal taxValue);
    
    public Address getAddress();
    
    public void setAddress(Address address);

    /**
     * Sets the cost, its tax value and a tax identifier in one call.
     */
    public void setCosts(BigDecimal cost, BigDecimal taxValue, String shippingCostTaxId);
    
}
