package com.paypal.merchant.sdk.internal;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.PeripheralsListener;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.ArrayList;

/**
 * Card reader back end. Reader events reach the app only through Listener instances registered
 * with registerCardReaderObserver.
 */
public interface PayPalReader {

    /**
     * PeripheralsManagerImpl registers one of these and forwards connect, disconnect, swipe result
     * and chip and PIN events to its own observers.
     */
    public interface Listener {
        void didStartReaderDetection(PeripheralsListener.ReaderConnectionTypes connectionTypes);

		/**
		 * Called when a payment reader is connected and some kind of
		 * transport exists.
		 *
		 * @param type The kind of reader.
		 */
		void didDetectReaderDevice(PeripheralsListener.ReaderTypes type);

        /**
		 * Returns the current peripheral device status.
		 *
		 * @param readerStatus the current status of the card reader
		 */
		void didDetectChangedReaderDeviceStatus(Constants.ReaderConnectionStatus readerStatus);


        void didDisconnectReaderDevice(PeripheralsListener.ReaderTypes readerTypes);

		/**
		 * Notification that a card swipe attempt was detected.
		 */
		void didDetectCardSwipeAttempt();

		/**
		 * Return successful card swipe information.
		 *
		 * @param cardData a securely held credit card data object
		 */
		void didCompleteCardSwipe(SecureCreditCard cardData);

		/**
		 * Returns information on a card swipe failure.
		 *
		 * @param reason
		 */
		void didFailCardSwipe(PPError< PeripheralsListener.CardErrors > reason);

		/**
		 * Indicates whether the detected reader is upgradeable.
		 *
		 * @param isUpgradeable true if the reader firmware is upgradeable
		 */
		void didDetectUpgradeableReader(boolean isUpgradeable);

		/**
		 * The card reader has been prepared for upgrade.
		 */
		void didCompleteUpgradePreparations();

		/**
		 * The result of the overall reader upgrade process.
		 */
		void didReceiveReaderUpgradeStatusWithMessage();

		/**
		 * A chip and PIN reader event.
		 * @param type
		 */
		void didReceiveChipAndPinEvent(com.paypal.merchant.sdk.PeripheralsListener.PeripheralEvents type);
	}

	/**
	 * Plain int reader codes, kept distinct from each other.
	 */
	int MAGNETIC_CARD_READER = 101;
	int CHIP_AND_PIN_READER = 102;
	int UNKNOWN_READER = 103;

    void registerCardReaderObserver(Listener observer);

    void unregisterCardReaderObserver(Listener observer);

    ArrayList<PeripheralsListener.ReaderTypes> availableReaders();

    // Notify the hardware that we are ready to take payment now.
    void waitForAuthorization();
	/**
	 * Counterpart of waitForAuthorization, called through
	 * PeripheralsManagerImpl.cancelWaitForAuthorization.
	 */
	void cancelWaitForAuthorization();

    /**
     * PeripheralsManagerImpl.registerBluetoothPeripheral passes its device here unchanged.
     */
    void connectToBluetoothReader(BluetoothDevice device);

}
