package com.paypal.merchant.sdk.domain;

import java.util.Locale;

/**
 * The brand of a card, worked out from the card number or from the name the card gives.
 */
public enum CardIssuer {
    VISA("visa"),
    MASTERCARD("mastercard"),
    AMEX("amex"),
    DISCOVER("discover"),
    UNKNOWN("unknown");

    private final String mCodeName;

    CardIssuer(String codeName) {
        mCodeName = codeName;
    }

    /**
     * @return the name the back-end uses for the brand.
     */
    public String getCodeName() {
        return mCodeName;
    }

    /**
     * @param digits the card number, or its first digits.
     * @return the brand those leading digits belong to.
     */
    public static CardIssuer getType(String digits) {
        if (digits == null) {
            return UNKNOWN;
        } else if (digits.startsWith("4")) {
            return VISA;
        } else if (digits.matches("^(5[1-5]|2[2-7]).*")) {
            return MASTERCARD;
        } else if (digits.matches("^3[47].*")) {
            return AMEX;
        } else if (digits.matches("^(6011|65|64[4-9]|622).*")) {
            return DISCOVER;
        }
        return UNKNOWN;
    }

    /**
     * @param name the brand name a card gives, e.g. "VISA CREDIT" or "American Express".
     * @return the brand of that name.
     */
    public static CardIssuer getEnum(String name) {
        if (name != null) {
            String key = name.replace(" ", "").toLowerCase(Locale.ROOT);
            if (key.startsWith("americanexpress")) {
                return AMEX;
            }
            for (CardIssuer issuer : values()) {
                if (key.startsWith(issuer.mCodeName)) {
                    return issuer;
                }
            }
        }
        return UNKNOWN;
    }
}
