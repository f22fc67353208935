/*
 * Keeps a JSONObject of card data supplied by the caller. It also defines string constants that
 * name card fields such as the tracks, masked tracks, PAN parts, serial and KSN, and an enum of
 * the ways a card can be read.
 */
package com.paypal.merchant.sdk.internal;

import java.io.Serializable;

import org.json.JSONObject;

public class CreditCardInternals implements Serializable {

    //================================================================================
    // Tags
    //================================================================================
    public final static String STATUS_TAG = "status";
    public final static String TRACK1_TAG = "track1";
    public final static String TRACK2_TAG = "track2";
    public final static String TRACK3_TAG = "track3";
    public final static String TRACK1_MASKED_TAG = "track1masked";
    public final static String TRACK2_MASKED_TAG = "track2masked";
    public final static String TRACK3_MASKED_TAG = "track3masked";
    public final static String SERIAL_TAG = "serial";
    public final static String BATCH_TAG = "batch";
    public final static String MP_TAG = "mp";
    public final static String MP_STATUS_TAG = "mpstatus";
    public final static String LRC_TAG = "lrc";
    public final static String TRACK1_PAN_TAG = "track1PAN";
    public final static String TRACK2_PAN_TAG = "track2PAN";
    public final static String LAST_FOUR_TAG = "lastFour";
    public final static String FIRST_FOUR_TAG = "firstFour";
    public final static String CARD_NAME_TAG = "cardName";
    public final static String EMV_TAG = "emv";
    public final static String SIG_PRESENT_TAG = "signature_present";
    public final static String PIN_PRESENT_TAG = "pin_present";
    public final static String CARD_READER_TYPE_TAG = "type";
    /**
     * Unlike the other tags this one is not final, so its value can be reassigned at run time and
     * every later reader sees the new value.
     */
    public static String KSN_TAG = "ksn";


    private JSONObject mCreditCardInternalData;

    public CreditCardInternals(JSONObject privateData) {
        // The reference is kept as given, so later changes to the caller's JSONObject show through
        // here.
        mCreditCardInternalData = privateData;
    }

    /**
     * Each constant pairs a code name with a display type. getName() is not Enum.name():
     * ENTER.name() is "ENTER" while ENTER.getName() returns "KEY", and BOND_CHIP.getName() returns
     * "MIURA".
     */
    public enum CardReaderType {

        SCAN("SCAN", "Scan"),
        ENTER("KEY", "Manual"),
        SYVIVIA("SYVIVIA", "Swipe"),
        /**
         * SYVIVIA, ROAM and both BOND swipe entries share the type "Swipe", so getType() alone
         * cannot tell these readers apart.
         */
        ROAM("ROAM", "Swipe"),
        BOND_FB_SWIPE("MIURA_FB_SWIPE", "Swipe"),
        BOND_SWIPE("MIURA_SWIPE", "Swipe"),
        BOND_CHIP("MIURA", "Miura");

        private String mName;
        private String mType;

        CardReaderType(String name, String type) {
            mName = name;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }
    }


}
