package com.paypal.merchant.sdk.internal.ui.receipts;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionManager.SendReceiptErrors;
import com.paypal.merchant.sdk.TransactionManager.SendReceiptTransactionType;
import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.ReceiptDetails;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.TransactionRecordImpl;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.ui.Presenter;
import com.paypal.merchant.sdk.internal.ui.SDKUITransactionController;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.internal.util.PlatformUtils;

import java.util.Date;
import java.util.Locale;

/**
 * This is the base class for the ReceiptPresenter
 *
 */
public abstract class BaseReceiptPresenter extends Presenter {
    /**
     * Fixed tag for this class; mLogTag instead names the concrete activity passed to the
     * constructor.
     */
    private static final String LOG_TAG = BaseReceiptPresenter.class.getSimpleName();

    protected TransactionManager mTransactionManager;
    protected TransactionSession mTransactionSession;
    protected BuyerInfo mBuyerInfo;
    private String mLogTag;
    protected SDKUITransactionController mSDKUITransactionController;
    private BaseReceiptActivity mReceiptActivity;
    /**
     * Static, so it is shared by every presenter instance. The token-expiry retry resends to
     * whatever value was stored here last.
     */
    protected static String mEmailOrMobile;

    public BaseReceiptPresenter(BaseReceiptActivity parent, SDKUITransactionController sdkController) {
        mReceiptActivity = parent;
        mLogTag = parent.getClass().getSimpleName();
        this.mSDKUITransactionController = sdkController;
    }

    private enum ReceiptOperationStepType {
        SendReceipt,
        UpdateInvoice;
    }

    /**
     * Must run before sendReceipt or setupBuyerInfo, because it sets the manager, session and
     * buyer info they read. The cast throws if the SDK's manager is not a TransactionManagerImpl.
     */
    public void initComponents() {
        mTransactionManager = PayPalHereSDK.getTransactionManager();
        mTransactionSession = ((TransactionManagerImpl) mTransactionManager).getTransactionSession();
        // Starts with an empty buyer so mBuyerInfo is never null, even when the record has no
        // buyer info.
        mBuyerInfo = new BuyerInfoImpl.Builder().build();

        TransactionRecord record = mTransactionSession.getTransactionRecord();
        if (record != null && record.getBuyerInfo() != null) {
            mBuyerInfo = record.getBuyerInfo();
        }

        Logging.d(mLogTag, "[EMV] receipt options presented");
    }

    private SendReceiptTransactionType getTransactionType() {
        SendReceiptTransactionType tType;
        // Order matters. Cancelled or failed is checked first, so a failed or cancelled refund is
        // sent as CancelledTransaction, not RefundTransaction.
        if (mTransactionSession.isTransactionCancelled() || mTransactionSession.isTransactionFailed()) {
            tType = SendReceiptTransactionType.CancelledTransaction;
        } else if (mTransactionSession.isTransactionDeclined()) {
            tType = SendReceiptTransactionType.DeclinedTransaction;
        } else if (mTransactionSession.isRefund()) {
            tType = SendReceiptTransactionType.RefundTransaction;
        } else {
        // Anything else is treated as a SaleTransaction
            tType = SendReceiptTransactionType.SaleTransaction;
        }

        return tType;
    }

    protected BuyerInfo getBuyerInfo(){
        // Prefers the invoice's buyer over the record's. May still return null when the chosen
        // source has no buyer info.
        if (mTransactionSession.getInvoice() != null) {
            return mTransactionSession.getInvoice().getBuyerInfo();
        }else if (mTransactionSession.getTransactionRecord() != null){
            return mTransactionSession.getTransactionRecord().getBuyerInfo();
        }else{
            return null;
        }
    }

    /**
     * Copies the receipt customer id and preference token into the given builder and uses the
     * built result as the buyer info.
     */
    protected void setupBuyerInfo(BuyerInfoImpl.Builder buyerInfo) {
        // Carries the existing id and token into the new builder so rebuilding mBuyerInfo does not
        // drop them.
        buyerInfo.setReceiptCustomerId(mBuyerInfo.getReceiptCustomerId());
        buyerInfo.setReceiptPreferenceToken(mBuyerInfo.getReceiptPreferenceToken());
        mBuyerInfo = buyerInfo.build();
    }

    /**
     * If there is an invoice in the current TransactionSession, then add receipt details into the
     * invoice so the backend receipt can be formatted properly.
     *
     * @param txnRecord The transaction record that is part of our current session. May be null.
     * @return Invoice object or null if there is none.
     */
    protected Invoice getInvoiceWithReceiptDetails(TransactionRecord txnRecord) {
        ReceiptDetails.Builder builder = new ReceiptDetails.Builder();

        // Set Country Code
        if (PayPalHereSDK.getMerchantManager().getActiveMerchant().getCurrentAddress() != null) {
            String countryCode = PayPalHereSDK.getMerchantManager().getActiveMerchant()
                .getCurrentAddress()
                .getCountryCode();

            Locale currentLocale = PlatformUtils.getApplicatonDefaultLocale();
            builder.setLocale(currentLocale)
                .setCountryCode(countryCode);
        }

        //Default transaction type to SALE
        ReceiptDetails.TransactionType transactionType = ReceiptDetails.TransactionType.SALE;

        //Send refund total if it's a refund
        if (mTransactionSession.isRefund()) {
            // A refund that is not successful, declined or cancelled keeps the SALE default.
            if (mTransactionSession.isTransactionSuccess()) {
                transactionType = ReceiptDetails.TransactionType.REFUND;
                builder.setRefundTotal(mTransactionSession.getAmount());
            } else if (mTransactionSession.isTransactionDeclined()) {
                transactionType = ReceiptDetails.TransactionType.DECLINE;
            } else if (mTransactionSession.isTransactionCancelled()) {
                transactionType = ReceiptDetails.TransactionType.VOID;
            }
        }

        builder.setTransactionType(transactionType);
        builder.setDate(new Date());

        // See if there is an invoice. If there isn't, then possibly create a new one.
        Invoice invoice = mTransactionSession.getInvoice();
        // Without a session invoice, a minimal invoice holding only the record's PayPal invoice id
        // is built so the receipt details have somewhere to go.
        if (invoice == null && txnRecord != null && txnRecord.getPayPalInvoiceId() != null) {
        // If there is a transaction record with an invoice id then create an invoice to pass forward.
            InvoiceImpl invoiceImpl = new InvoiceImpl();
            invoiceImpl.setInvoiceID(txnRecord.getPayPalInvoiceId());
            invoice = invoiceImpl;
        }

        // If we had an invoice, then attach the receipt detail.
        if (invoice != null) {
        // If the invoice state is PAID then this must actually be a Sale transaction
        // regardless of the value used when we started the transaction.
            if (invoice.getStatus() == Invoice.Status.PAID) {
                // Invoice status overrides the type worked out from the session above. Other
                // statuses keep that type.
                builder.setTransactionType(ReceiptDetails.TransactionType.SALE)
                    .setDate(new Date());
            } else if (invoice.getStatus() == Invoice.Status.FAILURE) {
                builder.setTransactionType(ReceiptDetails.TransactionType.DECLINE)
                    .setDate(new Date());
            } else if (invoice.getStatus() == Invoice.Status.CANCELED) {
                builder.setTransactionType(ReceiptDetails.TransactionType.VOID)
                    .setDate(new Date());
            }

            invoice.addReceiptDetails(builder.build());
        }

        return invoice;
    }

    /**
     * Sends the receipt to the specified email address or mobile number. If there is a transaction
     * record, then send the receipt along with it. Otherwise, if there is an invoice, save the
     * invoice first and then send the receipt for the saved invoice.
     *
     * @param emailOrMobile The email address or mobile number.
     */
    protected void sendReceipt(String emailOrMobile) {
        Logging.d(LOG_TAG, "sendReceipt emailOrMobile: " + emailOrMobile);
        Logging.d(LOG_TAG, "sendReceipt showing progress dialog");
        mReceiptActivity.showProgressDialog();
        mEmailOrMobile = emailOrMobile;
        // Worked out once and captured as final, so the save callback below sends the same type
        // even if the session changes meanwhile.
        final SendReceiptTransactionType tType = getTransactionType();
        Logging.d(LOG_TAG, "sendReceipt transactionType: "+tType);

        // Prepare the invoice object with details from the current transaction that may or may not
        // have been created.
        TransactionRecordImpl newTransactionRecord;
        TransactionRecord transactionRecord = mTransactionSession.getTransactionRecord();
        final Invoice invoice = getInvoiceWithReceiptDetails(transactionRecord);

        // A transaction record takes precedence: the invoice is sent inside it and is not saved.
        // If there is neither a record nor an invoice, no request is made.
        if (null != transactionRecord) {
        //There is a transaction record, so send the record along with the receipt details. Once
        // the call is made, we're done and so no need to save the invoice.
            newTransactionRecord =
                new TransactionRecordImpl(transactionRecord.getTransactionId(),
                    transactionRecord.getTransactionHandle(), transactionRecord.getAuthCode(),
                    transactionRecord.getPayPalInvoiceId(), transactionRecord.getTransactionDate(),
                    invoice);
            // Attaches the buyer info, which may have been rebuilt by setupBuyerInfo, rather than
            // the one on the original record.
            newTransactionRecord.setBuyerInfo(mBuyerInfo);
            Logging.d(LOG_TAG, "sendReceipt calling TM-SendReceipt with transaction record");
            PayPalHereSDK.getTransactionManager()
                .sendReceipt(newTransactionRecord, emailOrMobile, tType, new SendReceiptHandler());
        } else if (null != invoice) {
        //There is an invoice, so save the invoice first to ensure there is an invoice id. Then
        // once saved, send the receipt.
            invoice.setBuyerInfo(mBuyerInfo);
            Logging.d(LOG_TAG, "sendReceipt saving invoice. tType: " + tType);
            // The receipt is only sent after a successful save, so the invoice has an id when
            // sendReceipt runs.
            invoice.save(new DefaultResponseHandler<Boolean, PPError<BasicErrors>>() {

                @Override
                public void onSuccess(Boolean responseObject) {
                    Logging.d(mLogTag, "Invoice Save onSuccess");
                    Logging.d(LOG_TAG, "sendReceipt calling TM-SendReceipt with saved invoice");
                    PayPalHereSDK.getTransactionManager()
                        .sendReceipt(invoice, emailOrMobile, tType, new SendReceiptHandler());
                }

                @Override
                public void onError(PPError<BasicErrors> error) {
                    Logging.d(mLogTag, "Invoice Save onError");
                    mReceiptActivity.cancelProgressDialog();


                    // A session timeout goes to the controller's token-expiry flow. Any other
                    // error only shows a toast and leaves the activity open.
                    if (MerchantUtil.isSessionTimeOutError(error.getDetailErrorCode())) {
                        TransactionController controller = mTransactionSession
                            .getTransactionController();
                        controller.onTokenExpired(mReceiptActivity,
                            onTokenExpired(ReceiptOperationStepType.UpdateInvoice));
                    } else {
                        mReceiptActivity.showSendErrorToast();
                    }
                }
            });
        } else {
            mReceiptActivity.cancelProgressDialog();
            mReceiptActivity.showSendErrorToast();
        }
    }

    /**
     * Handler for the send receipt web service call. If this completes, then the value of
     * responseObject should be true. If an error or exception occurs, then the onError handler will
     * be called.
     *
     */
    private class SendReceiptHandler implements
        DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> {

        @Override
        public void onSuccess(Boolean responseObject) {
            Logging.d(mLogTag, "SendReceiptHandler: onSuccess");
            Logging.d(LOG_TAG, "sendReceiptHandler onSuccess cancellingProgressDialog");
            // The dialog is dismissed before the activity is told to finish.
            mReceiptActivity.cancelProgressDialog();
            handleReceiptSuccess();
        }

        @Override
        public void onError(PPError<SendReceiptErrors> error) {
            Logging.e(mLogTag, "SendReceiptHandler: onError Error: "+error.getDetailedMessage());
            Logging.d(LOG_TAG, "sendReceiptHandler onError cancellingProgressDialog");

            // Dismissed before branching, so the dialog closes on both the timeout and the
            // other-error path.
            mReceiptActivity.cancelProgressDialog();

            if (MerchantUtil.isSessionTimeOutError(error.getDetailErrorCode())) {
                TransactionController controller = mTransactionSession.getTransactionController();
                controller.onTokenExpired(mReceiptActivity,
                    onTokenExpired(ReceiptOperationStepType.SendReceipt));
            } else {
                mReceiptActivity.showSendErrorToast();
            }
        }
    }

    public class TokenExpiration implements TransactionController.TokenExpirationHandler {
        private ReceiptOperationStepType mType;

        public TokenExpiration(ReceiptOperationStepType type) {
            mType = type;
        }

        /**
         * Both step types retry the whole sendReceipt, so an UpdateInvoice expiry saves the
         * invoice again before sending.
         */
        @Override
        public void continueTransaction() {
            // Retry sending the receipt
            sendReceipt(mEmailOrMobile);
        }

        @Override
        public void abortTransaction() {
            // Giving up closes the dialog and finishes the activity without a receipt.
            mReceiptActivity.cancelProgressDialog();
            handleReceiptFailure();
        }
    }

    private TransactionController.TokenExpirationHandler onTokenExpired(ReceiptOperationStepType type) {
        return new TokenExpiration(type);
    }


    /**
     * When a receipt is successfully sent, what should the Activity do.
     */
    protected void handleReceiptSuccess() {
        mReceiptActivity.finishReceiptSent();
    }

    /**
     * When a receipt fails to be sent, what should the Activity do.
     */
    protected void handleReceiptFailure() {
        mReceiptActivity.finishNoReceiptSent();
    }
}
