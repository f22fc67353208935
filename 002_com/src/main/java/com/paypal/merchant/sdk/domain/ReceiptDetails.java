package com.paypal.merchant.sdk.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/**
 * Entity holding information
 * required for displaying the details of a
 * Receipt page.
 */
public class ReceiptDetails implements Serializable {
    /**
     * getName is not always the constant name: REFUND_PARTIAL reports "PARTIAL". Code that maps a
     * name back to a constant must compare with getName, because valueOf uses the constant name.
     */
    public enum TransactionType {
        SALE("SALE"),
        DECLINE("DECLINE"),
        REFUND("REFUND"),
        VOID("VOID"),
        REFUND_PARTIAL("PARTIAL");

        String name;

        private TransactionType(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    private String _transactionHandle;
    private BigDecimal _total;
    private Date _date;
    private TransactionType _type;
    private Locale _locale;
    private String _countryCode;
    private String _customText;

    /**
     * Instances come only from Builder.build.
     */
    private ReceiptDetails() {

    }

    public String getCountryCode() {
        return _countryCode;
    }

    /**
     * Joins language and country with an underscore. For example, Locale("en", "US") gives
     * "en_US", and a locale without a country gives "en_". The locale must have been set on the
     * builder, or this throws NullPointerException.
     */
    public String getLocale() {
        StringBuilder localeBuilder = new StringBuilder();
        String defaultCountry = _locale.getCountry();
        localeBuilder.append(_locale.getLanguage()).append("_").append(defaultCountry);
        return localeBuilder.toString();
    }

    public TransactionType getTransactionType() {
        return _type;
    }

    public String getTransactionHandle() {
        return _transactionHandle;
    }

    /**
     * Returns the single stored total, which is set through setRefundTotal whatever the
     * transaction type.
     */
    public BigDecimal getRefundTotal() {
        return _total;
    }

    public Date getDate() {
        return _date;
    }

    public String getCustomText() {
        return _customText;
    }

    public static class Builder {
        private String _transactionHandle;
        private BigDecimal _total;
        private Date _date;
        private TransactionType _type;
        private Locale _locale;
        private String _countryCode;
        private String _customText;

        public Builder() {

        }
        /**
         * To copy the transaction handle, total and date from a previous ReceiptDetails object in order
         * to use the same values. The special fields should be updated.
         * @param receiptDetails
         */
        public Builder(ReceiptDetails receiptDetails) {
            // Only the handle, total and date are carried over. Type, locale, country code and
            // custom text start null and must be set again before build.
            this._transactionHandle = receiptDetails._transactionHandle;
            this._total = receiptDetails._total;
            this._date = receiptDetails._date;
        }

        /**
         * Sets the type of the transaction.
         * @param type
         * @return Builder
         */
        public Builder setTransactionType(TransactionType type) {
            this._type = type;
            return this;
        }

        public Builder setTransactionHandle(String transactionHandle) {
            this._transactionHandle = transactionHandle;
            return this;
        }

        public Builder setRefundTotal(BigDecimal total) {
            this._total = total;
            return this;
        }

        public Builder setDate(Date date) {
            this._date = date;
            return this;
        }

        /**
         * Locale to be used in the receipt flow.
         * @param locale
         * @return Builder
         */
        public Builder setLocale(Locale locale) {
            this._locale = locale;
            return this;
        }

        /**
         * Custom text to be added to the bottom of
         * the receipt.
         * @param text The text.
         * @return Builder object
         */
        public Builder setCustomText(String text){
            this._customText = text;
            return this;
        }

        /**
         * Builds the instance.
         * @return ReceiptDetails
         */
        public ReceiptDetails build() {
            // Each call returns a new instance, so one builder can produce several receipts. The
            // Date reference is assigned, not copied.
            ReceiptDetails receiptDetails = new ReceiptDetails();

            receiptDetails._date = this._date;
            receiptDetails._transactionHandle = this._transactionHandle;
            receiptDetails._type = this._type;
            receiptDetails._total = this._total;
            receiptDetails._locale = this._locale;
            receiptDetails._countryCode = this._countryCode;
            receiptDetails._customText = this._customText;

            return receiptDetails;
        }

        public Builder setCountryCode(String countryCode) {
            this._countryCode = countryCode;
            return this;
        }
    }
}
