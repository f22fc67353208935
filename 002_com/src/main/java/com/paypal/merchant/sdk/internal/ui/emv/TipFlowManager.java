/*
 * Runs the tip prompt on the card reader as a chain of keyboard listeners: prompt, then entry,
 * then confirm. Only one listener is registered on the card reader manager at a time, and each
 * step unregisters the current one before registering the next. Building a listener is what enters
 * its step, because each constructor updates the reader and reports the new display state to the
 * transaction controller. The flow begins only when startTippingFlow is called. Cancelling or
 * confirming ends in endTippingFlow, and a confirmed tip is left on the session invoice.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.internal.CardReaderKeyboardListenerAdapter;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;

import java.math.BigDecimal;

public class TipFlowManager {
    private EMVUITransactionController mEMVUITransactionController;
    private TransactionSession mTransactionSession;
    private TransactionController mTransactionController;
    private TipFlowListener mListener;
    private CardReaderManagerImpl mCardReaderMgrImpl;
    /**
     * Decides whether entered digits become an AMOUNT or a PERCENT tip, and is passed to the
     * reader when tip entry starts.
     */
    private boolean mIsAmountBasedTipping;

    public TipFlowManager(EMVUITransactionController emvUITransactionController,
    TransactionSession transactionSession, boolean isAmountBasedTipping, TipFlowListener listener) {
        mEMVUITransactionController = emvUITransactionController;
        mTransactionSession = transactionSession;
        mListener = listener;
        mIsAmountBasedTipping = isAmountBasedTipping;
        mTransactionController = transactionSession.getTransactionController();

        // The cast assumes the singleton returned is the CardReaderManagerImpl implementation; any
        // other type would throw ClassCastException here.
        mCardReaderMgrImpl = (CardReaderManagerImpl) CardReaderManagerImpl.getInstance();
    }

    public void startTippingFlow() {
        // Clearing whatever listener is registered first means only the prompt step reacts to
        // reader keys from now on.
        mCardReaderMgrImpl.unregisterKeyboardListener();
        mCardReaderMgrImpl.registerKeyboardListener(new PromptForTipListener());
    }

    /**
     * Shared exit for cancel at the prompt or entry step and for confirm; it unregisters the last
     * listener before notifying the owner.
     */
    private void endTippingFlow() {
        mCardReaderMgrImpl.unregisterKeyboardListener();
        mListener.onTipActionCompleted();
    }

    public class PromptForTipListener extends CardReaderKeyboardListenerAdapter {
        private PromptForTipListener() {
            // The constructor shows the add-tip dialog on the reader, so creating this listener is
            // what moves the flow into the prompt step.
            mEMVUITransactionController.showAddTipDialogOnReader();
            mTransactionController.onReaderDisplayUpdated(TransactionController.PresentedReaderDisplay.PROMPTING_FOR_TIP);
        }

        @Override
        public void onConfirmPressed() {
            mCardReaderMgrImpl.unregisterKeyboardListener();
            mCardReaderMgrImpl.registerKeyboardListener(new ReceiveTipListener());
        }

        @Override
        public void onCancelPressed() {
            mTransactionController.onReaderDisplayUpdated(TransactionController.PresentedReaderDisplay.NO_TIP);
            endTippingFlow();
        }
    }

    public class ReceiveTipListener extends CardReaderKeyboardListenerAdapter {
        private BigDecimal mTipInput;

        private ReceiveTipListener() {
            // Each new entry step starts from a zero input, including when cancel at the confirm
            // step brings the flow back here.
            mCardReaderMgrImpl.listenForTipEntry(mIsAmountBasedTipping);
            mTipInput = BigDecimal.ZERO;
            mTransactionController.onReaderDisplayUpdated(TransactionController.PresentedReaderDisplay.ENTER_TIP);
        }

        @Override
        public void onCancelPressed() {
            mTransactionController.onReaderDisplayUpdated(TransactionController.PresentedReaderDisplay.NO_TIP);
            endTippingFlow();
        }

        @Override
        public void onNumericDataReceived(String numericData) {
            // The reader's string is parsed as is; for example "250" becomes 250, and a
            // non-numeric string makes BigDecimal throw NumberFormatException before any listener
            // change.
            mTipInput = new BigDecimal(numericData);

            proceedToConfirmTip();
        }

        private void proceedToConfirmTip() {
            mCardReaderMgrImpl.unregisterKeyboardListener();

            // A zero or negative input leaves tip null, so the confirm step clears any tip on the
            // invoice instead of setting one.
            Tip tip = null;
            if (isTipInputGreaterThanZero()) {
                tip = new Tip((mIsAmountBasedTipping ? Tip.Type.AMOUNT : Tip.Type.PERCENT), mTipInput);
            }

            mCardReaderMgrImpl.registerKeyboardListener(new ConfirmTipListener(tip));
        }

        private boolean isTipInputGreaterThanZero() {
            // compareTo yields 1 only when the input is strictly greater; "0.00" compares equal to
            // ZERO regardless of scale, so it counts as no tip.
            return (mTipInput.compareTo(BigDecimal.ZERO) == 1);
        }
    }

    public class ConfirmTipListener extends CardReaderKeyboardListenerAdapter {
        private ConfirmTipListener(Tip tip) {
            // The tip, possibly null, is written to the invoice before the user confirms, and
            // cancelling reverses it.
            mTransactionSession.getInvoice().setTip(tip);
            mTransactionController.onReaderDisplayUpdated(TransactionController.PresentedReaderDisplay.TIP_ENTERED);
            mEMVUITransactionController.showConfirmTipDialogOnReader();
        }

        @Override
        public void onConfirmPressed() {
            mTransactionController.onReaderDisplayUpdated(TransactionController.PresentedReaderDisplay.AMOUNT_CONFIRMED);
            endTippingFlow();
        }

        @Override
        public void onCancelPressed() {
            // Removes the tip recorded on entering this step, then restarts entry with a fresh
            // listener whose input is reset to zero.
            mTransactionSession.getInvoice().setTip(null);

            mCardReaderMgrImpl.unregisterKeyboardListener();
            mCardReaderMgrImpl.registerKeyboardListener(new ReceiveTipListener());
        }
    }
}
