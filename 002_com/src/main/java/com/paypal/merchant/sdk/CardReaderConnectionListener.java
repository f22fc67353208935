package com.paypal.merchant.sdk;

import java.util.List;

/**
 * The listener for readers connecting and disconnecting, registered with the CardReaderManager.
 */
public interface CardReaderConnectionListener {

    public void onPaymentReaderConnected(CardReaderListener.ReaderTypes readerType,
                                         CardReaderListener.ReaderConnectionTypes connectionType);

    public void onPaymentReaderDisconnected(CardReaderListener.ReaderTypes readerType);

    /**
     * @param optional false when the reader can't be used before the update.
     */
    public void onConnectedReaderNeedsSoftwareUpdate(boolean optional);

    public void onConnectedReaderSoftwareUpdateComplete();

    public void onMultipleCardReadersConnected(List<CardReaderListener.ReaderTypes> connectedReaders);

    public void onActiveReaderChanged(CardReaderListener.ReaderTypes readerType);
}
