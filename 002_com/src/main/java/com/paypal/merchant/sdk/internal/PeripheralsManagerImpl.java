/*
 * Routes events from a single card-reader object to any number of public PeripheralsListener
 * observers, and forwards this manager's public calls straight to that reader. The reader calls
 * back into one inner listener, which wraps each interesting callback in a Runnable and posts it
 * to mHandler, so observers are notified later on the handler's thread rather than inside the
 * reader callback. Only detection, disconnection, swipe success, swipe failure and chip-and-PIN
 * events reach observers; the other reader callbacks do nothing. The manager is a lazily created
 * singleton whose constructor wires itself to the reader once.
 */
package com.paypal.merchant.sdk.internal;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.paypal.merchant.sdk.PeripheralsListener;
import com.paypal.merchant.sdk.PeripheralsManager;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;

public class PeripheralsManagerImpl implements PeripheralsManager {

    private static final String LOG_TAG = "PeripheralsManagerImpl";

    /**
     * A Handler built with no Looper argument binds to the looper of the constructing thread,
     * which is whichever thread first calls getInstance; all observer callbacks run there, and
     * that thread must have a Looper or construction throws.
     */
    final Handler mHandler = new Handler();
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PeripheralsManagerImpl sPeripheralsManager;
    private PayPalReader mCreditCardsReader;
    private CreditCardReaderListener mUnifiedReaderObserver;
    /**
     * Kept in registration order, with null and duplicates refused. Callbacks other than card-read
     * success iterate this list directly with for-each, so a listener that registers or
     * unregisters from inside one of them gets a ConcurrentModificationException.
     */
    private ArrayList<PeripheralsListener> mPeripheralsObserver;

    /**
     * The only listener this manager registers with the reader; each non-empty method translates
     * one reader callback into a posted message.
     */
    private class CreditCardReaderListener implements PayPalReader.Listener {

        @Override
        public void didStartReaderDetection(PeripheralsListener.ReaderConnectionTypes connectionTypes) {

        }

        @Override
        public void didDetectReaderDevice(PeripheralsListener.ReaderTypes type) {
            // The connection type is fixed to AudioJack here whatever the reader reports; the
            // types passed to didStartReaderDetection are not used.
            emitPeripheralEventOnUIThread(new DetectReaderDevice(type, PeripheralsListener.ReaderConnectionTypes.AudioJack));
        }

        @Override
        public void didDisconnectReaderDevice(PeripheralsListener.ReaderTypes readerTypes) {
            emitPeripheralEventOnUIThread(new DisconnectReaderDeviceMessage(readerTypes));
        }

        @Override
        public void didDetectCardSwipeAttempt() {

        }

        @Override
        public void didCompleteCardSwipe(SecureCreditCard cardData) {

            Logging.e(LOG_TAG, "detected successful card swipe");
            // The null check guards only the log line; a null card is still posted and delivered
            // to observers.
            if(null != cardData){
                Logging.e(LOG_TAG, "Successful swipe: last four = " +cardData.getLastFourDigits() );
            }
            emitPeripheralEventOnUIThread(new CardReadSuccessMessage(cardData));
        }

        @Override
        public void didFailCardSwipe(PPError<PeripheralsListener.CardErrors> reason) {
            CardReadFailedMessage m = new CardReadFailedMessage(reason);
            emitPeripheralEventOnUIThread(m);

        }

        @Override
        public void didDetectChangedReaderDeviceStatus(Constants.ReaderConnectionStatus readerStatus) {

        }

        @Override
        public void didDetectUpgradeableReader(boolean isUpgradeable) {

        }

        @Override
        public void didCompleteUpgradePreparations() {

        }

        @Override
        public void didReceiveReaderUpgradeStatusWithMessage() {

        }

        @Override
        public void didReceiveChipAndPinEvent(PeripheralsListener.PeripheralEvents type) {
            emitPeripheralEventOnUIThread(new PeripheralEventMessage(type));

        }
    };

    /**
     * Each of these public calls delegates directly to the reader with no state kept here.
     */
    @Override
    public ArrayList<PeripheralsListener.ReaderTypes> availableReaders(){
        return mCreditCardsReader.availableReaders();
    }

    @Override
    public void waitForAuthorization(){
        Logging.d("PPHSDK", "waitForAuthorization");
        mCreditCardsReader.waitForAuthorization();
    }

    @Override
    public void cancelWaitForAuthorization() {
        Logging.d("PPHSDK", "cancelWaitForAuthorization");
        mCreditCardsReader.cancelWaitForAuthorization();
    }

    @Override
    public void registerPeripheralsListener(PeripheralsListener observer){
        Logging.d("PPHSDK", "registerPeripheralsListener");
        // contains uses equals, so an observer equal to one already listed is not added a second
        // time.
        if(!mPeripheralsObserver.contains(observer) && null != observer) {
            mPeripheralsObserver.add(observer);
        }
    }

    @Override
    public void registerBluetoothPeripheral(BluetoothDevice device) {
        Logging.d("PPHSDK", "registerBluetoothPeripheral");
        mCreditCardsReader.connectToBluetoothReader(device);
    }

    @Override
    public void unregisterPeripheralsListener(PeripheralsListener observer){
        Logging.d("PPHSDK", "unregisterPeripheralsListener");
        // remove deletes only the first equal entry, which is enough because registration keeps
        // entries unique.
        if(mPeripheralsObserver.contains(observer) && null != observer){
            mPeripheralsObserver.remove(observer);
        }
    }

    /**
     * The first call runs the constructor, which also registers with the reader and creates the
     * Handler on the calling thread.
     */
    public static PeripheralsManager getInstance() {
        if(null == sPeripheralsManager ) {
            sPeripheralsManager = new PeripheralsManagerImpl();
        }
        return sPeripheralsManager;
    }

    private void initPeripherals() {

    }

    private PeripheralsManagerImpl() {
        if(null != mCreditCardsReader ){}
        // The reader manager's instance must implement PayPalReader, otherwise this cast throws
        // ClassCastException.
        mCreditCardsReader = (PayPalReader) CardReaderManagerImpl.getInstance();
        mUnifiedReaderObserver = new CreditCardReaderListener();
        // The reader may call back as soon as this returns; that is harmless before the next line
        // because callbacks only post messages and the list is read when they run.
        mCreditCardsReader.registerCardReaderObserver(mUnifiedReaderObserver);
        mPeripheralsObserver = new ArrayList<PeripheralsListener>();
    }

    /**
     * post only queues msg, so run reads the observer list as it stands when the message is
     * handled, not when the reader event happened.
     */
    private void emitPeripheralEventOnUIThread(UIThreadCall msg) {
        Logging.d("PPHSDK", LOG_TAG + " emitting event on ui thread : " + msg.toString());
        mHandler.post(msg);
    }




    /**
     * Base message with an empty run; each subclass captures its event data at construction on the
     * reader's thread and overrides run to notify observers.
     */
    private class UIThreadCall implements Runnable {

        @Override
        public void run() {

        }
    }

    private class DetectReaderDevice extends UIThreadCall {
        PeripheralsListener.ReaderTypes mType;
        PeripheralsListener.ReaderConnectionTypes mConnectionTypes;

        public DetectReaderDevice(PeripheralsListener.ReaderTypes type, PeripheralsListener.ReaderConnectionTypes connectionTypes) {
            // connectionTypes must be non-null or this throws on the reader's thread before
            // anything is posted; the only caller passes AudioJack.
            Logging.d("PPHSDK", LOG_TAG + "::DetectReaderDevice  connectionTypes: " + connectionTypes.toString());
            this.mType = type;
            this.mConnectionTypes = connectionTypes;
        }

        @Override
        public void run() {
            for (PeripheralsListener observer : mPeripheralsObserver) {
                observer.onPaymentReaderConnected(mType, mConnectionTypes);
            }
        }
    }

    private class DisconnectReaderDeviceMessage extends UIThreadCall {
        PeripheralsListener.ReaderTypes mType;

        public DisconnectReaderDeviceMessage(PeripheralsListener.ReaderTypes type) {
            // A null reader type makes this toString throw, so the disconnect is never posted.
            Logging.d("PPHSDK", LOG_TAG + "::DisconnectReaderDeviceMessage  ReaderType: " + type.toString());
            mType = type;
        }

        @Override
        public void run() {
            for (PeripheralsListener observer : mPeripheralsObserver) {
                observer.onPaymentReaderDisconnected(mType);
            }
        }
    }


    private class CardReadSuccessMessage extends UIThreadCall {
        PeripheralsListener.PeripheralEvents mType;

        SecureCreditCard mCardData;

        public CardReadSuccessMessage(SecureCreditCard cardData) {
            Logging.d("PPHSDK", LOG_TAG + "::CardReadSuccessMessage");
            this.mCardData = cardData;
        }

        @Override
        public void run() {
            // Iterating over a copy lets an observer register or unregister from inside
            // onCardReadSuccess without breaking the loop; later changes only affect future
            // messages.
            for (PeripheralsListener observer : new ArrayList<PeripheralsListener>(mPeripheralsObserver)) {
                observer.onCardReadSuccess(mCardData);
            }
        }
    }

    private class CardReadFailedMessage extends UIThreadCall {
        PPError< PeripheralsListener.CardErrors > mReason;

        public CardReadFailedMessage(PPError< PeripheralsListener.CardErrors > reason) {
            // reason must be non-null, since getErrorCode is called on it before the message is
            // posted.
            Logging.d("PPHSDK", LOG_TAG + "::CardReadFailedMessage  reason errorCode: " + reason.getErrorCode());
            this.mReason = reason;
        }

        @Override
        public void run() {
            for (PeripheralsListener observer : mPeripheralsObserver) {
                observer.onCardReadFailed(mReason);
            }
        }
    }

    private class PeripheralEventMessage extends UIThreadCall {
        PeripheralsListener.PeripheralEvents mType;

        public PeripheralEventMessage(PeripheralsListener.PeripheralEvents type) {
            Logging.d("PPHSDK", LOG_TAG+ "::PeripheralEventMessage  reason errorCode: " + type);
            this.mType = type;
        }

        @Override
        public void run() {
            // One event object is built per message and the same instance is passed to every
            // listener.
            PeripheralsListener.PeripheralEvent event  = new MyPeripheralEvent( mType);
            for (PeripheralsListener listener: mPeripheralsObserver) {
                listener.onPeripheralEvent(event);

            }

        }
    }

    /**
     * Holds just the event type and exposes it read-only.
     */
    private class MyPeripheralEvent implements PeripheralsListener.PeripheralEvent{
        PeripheralsListener.PeripheralEvents mEventType;

        public MyPeripheralEvent( PeripheralsListener.PeripheralEvents eventType){
            Logging.d("PPHSDK",LOG_TAG +"::MyPeripheralEvent  eventType: "+eventType);
            mEventType = eventType;
        }

        @Override
        public PeripheralsListener.PeripheralEvents getEventType() {

            return mEventType;
        }


    }
}
