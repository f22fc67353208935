package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

public interface TaxRate {

    public String getName();

    public void setName(String name);

    public BigDecimal getRate();

    public void setRate(BigDecimal rate);

    /**
     * Returns the result of converting rate*100, used for display.
     * 
     * @return a BigDecimal value, in format xx.yy
     */
    public BigDecimal getRateAsPercent();
    
    public long getId();
    
    public void setId(long id);
    
    /**
     * Implementations must keep equals and hashCode consistent.
     */
    public boolean equals(Object obj);
    
    public int hashCode();
}
