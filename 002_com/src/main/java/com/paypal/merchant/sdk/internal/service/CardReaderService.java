package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSoftwareUpdateModule;

import java.util.ArrayList;

/**
 * Each call reports its result through the callback it is given, not through a return value.
 */
public interface CardReaderService {

    /**
     * Associate the card reader information to the merchant.
     *
     * @param cardReaderInfo
     * @param serviceCallback
     */
    void merchantSetReader(CardReaderInfo cardReaderInfo,
            ServiceCallback<CardReaderInfo> serviceCallback);

    /**
     * Determine if there is a required software update.
     *
     * @param metaData
     * @param callback
     */
    void determineSoftwareStatus(MiuraMetaData metaData,
            ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>> callback);

    /**
     * Exchange keys with HERE
     * @param keys EMVEncryptionKeysTransport
     * @param callback ServiceCallback of type EMVEncryptionKeysTransport
     */
    void exchangeEncryptionKeys(EMVEncryptionKeysTransport keys, ServiceCallback<EMVEncryptionKeysTransport> callback);
}
