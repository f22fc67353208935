/*
 * Describes a mutable discount whose value is read according to its Type.
 */
package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * Interface provides details for discount
 *
 */
public interface Discount {

    public BigDecimal getValue();
    
    public void setValue(BigDecimal val);
    
    public Type getType();
    
    public void setType(Type type);
    
    public boolean equals(Discount other);
    
    /**
     * The two kinds of discount; the Type tells callers how to interpret getValue.
     */
    public static enum Type {
        PercentOff,
        TotalOff
    }
}
