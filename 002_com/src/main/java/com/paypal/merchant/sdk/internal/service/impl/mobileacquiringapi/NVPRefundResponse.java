package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Represents the implementation of NVP Refund's response (Refunds the captured payment).
 * The main data in NVP refund response are: Refunded transaction id; Total refunded amount; Net refunded amount; Fee refunded amount; Currency code.
 * NVP refund response is JSON Object.
 */
public class NVPRefundResponse extends AbstractNVPResponse {

    /** The Constant URL_ENCODING. */
    private static final String URL_ENCODING = "UTF-8";

    /**
     * The Constant LOG_TAG.
     */
    private static final String LOG_TAG = NVPRefundResponse.class.getSimpleName();

    /**
     * The id of the transaction which is refunded.
     */
    private String mRefundTransactionId;

    /**
     * The total refunded amount.
     */
    private BigDecimal mTotalRefundedAmount;

    /**
     * The net refunded amount.
     */
    private BigDecimal mNetRefundedAmount;

    /**
     * The fee refunded amount.
     */
    private BigDecimal mFeeRefundAmount;

    /**
     * The correlation id.
     */
    private String mCorrelationId;

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject result) {
        // if the response is not null then get the values from their respective places
        if (null != result) {
            // work out the value for the transaction id
            this.mRefundTransactionId =
                result.optString("REFUNDTRANSACTIONID");

            // get the version
            result.optString("VERSION");

            // get the correlation id
            mCorrelationId = result.optString("CORRELATIONID");

            // get the currency code
            result.optString("CURRENCYCODE");

            // UTF-8 is always available in Java, so this catch exists only for the checked
            // exception. If it ever fired, the remaining amounts would keep their previous values.
            try {
                //Total Refunded Amount
                String lAmountStr = result.optString("TOTALREFUNDEDAMOUNT");
                // optString returns an empty string for a missing key, and decoding that yields an
                // empty string. A missing amount therefore becomes ZERO below.
                lAmountStr = URLDecoder.decode(lAmountStr, URL_ENCODING);

                if (StringUtil.isNotEmpty(lAmountStr)) {
                    // A value that is not numeric after decoding throws NumberFormatException.
                    // That exception is not caught in this method.
                    mTotalRefundedAmount = new BigDecimal(lAmountStr);
                } else {
                    mTotalRefundedAmount = BigDecimal.ZERO;
                }

                // Fee Refund amount
                lAmountStr = result.optString("FEEREFUNDAMT");
                // This uses the same decode-then-parse rule as the total: missing or empty gives
                // ZERO.
                lAmountStr = URLDecoder.decode(lAmountStr, URL_ENCODING);
                if (StringUtil.isNotEmpty(lAmountStr)) {
                    mFeeRefundAmount = new BigDecimal(lAmountStr);
                } else {
                    mFeeRefundAmount = BigDecimal.ZERO;
                }

                // Net Refund Amount
                lAmountStr = result.optString("NETREFUNDAMT");
                // This uses the same decode-then-parse rule as the total: missing or empty gives
                // ZERO.
                lAmountStr = URLDecoder.decode(lAmountStr, URL_ENCODING);
                if (StringUtil.isNotEmpty(lAmountStr)) {
                    mNetRefundedAmount = new BigDecimal(lAmountStr);
                } else {
                    mNetRefundedAmount = BigDecimal.ZERO;
                }
            } catch (UnsupportedEncodingException e) {
                // Only decoding failures reach this log line. Parse failures propagate out of
                // onSuccess.
                Logging.e(LOG_TAG, "Exception while decoding value. Exception: ", e);
            }

        }
        // this is a success response
        isSuccess = true;
    }

    /* (non-Javadoc)
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractNVPResponse#onFailure(com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
     */
    @Override
    public void onFailure(ServiceNetworkResponse res) {
        // this is not a success response
        isSuccess = false;
    }

    /**
     * Returns the refund transaction ID from the NVP refund response.
     *
     * @return the refund transaction id
     */
    public String getTransactionIdForRefund() {
        // This is an empty string when the response lacked REFUNDTRANSACTIONID. It is null only if
        // onSuccess never ran or received a null result.
        return mRefundTransactionId;
    }
}
