package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

public class TransactionUtils {

    /**
     * This method will check to see if the supplied transaction record was processed with the Miura family of readers
     * while a chip and pin reader is the active reader
     *
     * @param record - the transaction record to check
     * @return true if the record was processed with the Miura family of readers and a chip and pin reader is active
     */
    public static boolean isEmvRefund(TransactionRecord record) {
        // A record without card data is never treated as an EMV refund.
        if (record.getSecureCreditCard() == null) { return false; }
        SecureCreditCard.DataSourceType type = record.getSecureCreditCard().getDataSourceType();
        // All Miura sources count: swipe, chip and both contactless kinds. Any other source type
        // gives false.
        boolean isEMVDataSource = (type.equals(SecureCreditCard.DataSourceType.MIURA_FB_SWIPE)
                || type.equals(SecureCreditCard.DataSourceType.MIURA_SWIPE) ||
                type.equals(SecureCreditCard.DataSourceType.MIURA_CHIP) ||
                type.equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD) ||
                type.equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP));
        // Both conditions are required. A Miura record gives false while a reader type other than
        // chip and PIN is active.
        boolean isEMVReaderActive = CardReaderManagerImpl.getInstance().getActiveReaderType().
                equals(CardReaderListener.ReaderTypes.ChipAndPinReader);
        return (isEMVReaderActive && isEMVDataSource);
    }
}
