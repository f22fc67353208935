/*
 * Mutable Amount whose converter fills it from a JSON object with a total, a currency string and
 * an optional details object.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.Currency;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AmountImpl implements Amount {
	private static final String LOG_TAG = "PPHSDK+AmountImpl";

	private BigDecimal mTotal;
	private BigDecimal mSubTotal;
	private Currency mCurrency;

	public AmountImpl() {
	}

	public AmountImpl(BigDecimal total, BigDecimal subTotal, Currency currency) {
		mTotal = total;
		mSubTotal = subTotal;
		mCurrency = currency;
	}

	@Override
	public BigDecimal getTotal() {
		return mTotal;
	}

	public void setTotal(BigDecimal total) {
		mTotal = total;
	}


	@Override
	public BigDecimal getSubTotal() {
		return mSubTotal;
	}

	public void setSubTotal(BigDecimal subTotal) {
		mSubTotal = subTotal;
	}

	@Override
	public Currency getCurrency() {
		return mCurrency;
	}

	public void setCurrency(Currency currency) {
		mCurrency = currency;
	}

	public static class Converters {
		public static AmountImpl fromJson(JSONObject responseObj) {
			AmountImpl amount = new AmountImpl();
			// The fields are set in order, so a JSONException keeps whatever was set before it: if
			// "currency" is missing, the total stays set and the currency stays null. A "details"
			// object without "subtotal" likewise leaves the subtotal null while total and currency
			// are kept. The error is only logged, and the partly filled amount is still returned.
			try {
				amount.setTotal(new BigDecimal(responseObj.getString("total")));
				amount.setCurrency(Currency.getCurrency((responseObj.getString("currency"))));

				JSONObject details = responseObj.optJSONObject("details");
				if (details != null) {
					amount.setSubTotal(new BigDecimal(details.getString("subtotal")));
				}

			} catch (JSONException e) {
				Logging.e(LOG_TAG, "Error parsing Json. " + e);
			}

			return amount;
		}

	}
}
