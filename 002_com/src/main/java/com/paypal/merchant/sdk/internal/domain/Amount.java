/*
 * Read-only view of a total, its subtotal and their currency.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.Currency;

import java.math.BigDecimal;

public interface Amount {
	public BigDecimal getTotal();
	public BigDecimal getSubTotal();
	public Currency getCurrency();
}
