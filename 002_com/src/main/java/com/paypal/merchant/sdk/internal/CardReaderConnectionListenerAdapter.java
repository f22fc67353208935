/*
 * Gives empty bodies for every card reader connection callback, so a subclass overrides only the
 * events it cares about and ignores the rest.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderConnectionListener;
import com.paypal.merchant.sdk.CardReaderListener;

import java.util.List;

public class CardReaderConnectionListenerAdapter implements CardReaderConnectionListener {
    
    /**
     * A software update notice, whether optional or required, is ignored unless overridden.
     */
    @Override
    public void onConnectedReaderNeedsSoftwareUpdate(boolean optional) {
    }

    @Override
    public void onConnectedReaderSoftwareUpdateComplete() {
    }

    @Override
    public void onMultipleCardReadersConnected(List<CardReaderListener.ReaderTypes> connectedReaders) {
    }

    @Override
    public void onActiveReaderChanged(CardReaderListener.ReaderTypes readerType) {
    }

    /**
     * The connected reader type and its transport are dropped by default.
     */
    @Override
    public void onPaymentReaderConnected(CardReaderListener.ReaderTypes readerType,
            CardReaderListener.ReaderConnectionTypes transport) {
    }

    @Override
    public void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes readerType) {
    }

}
