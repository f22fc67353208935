/*
 * Selects the tracking descriptor for the receipt-options screen from the session's refund flag
 * and its cancel or decline state. The presenter then uses it to report the page view and which
 * receipt link was tapped. The base Descriptor's link methods do nothing. Payment and refund
 * subclasses override them to log payment or refund link names, and the cancel and decline
 * subclasses change only the page reported. The plain payment descriptor also attaches the
 * transaction id to its page when the record has one.
 */
package com.paypal.merchant.sdk.internal.ui.receipts.receiptoptions;

import com.paypal.merchant.sdk.TransactionSession;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.tracking.PageImpl;
import com.paypal.merchant.sdk.internal.tracking.ReportingDescriptor;
import com.paypal.merchant.sdk.internal.tracking.TrackingLinks;
import com.paypal.merchant.sdk.internal.tracking.TrackingPages;
import com.paypal.merchant.sdk.internal.tracking.TrackingService;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ReceiptOptionsReportingDescriptor {

    /**
     * Cancel is checked before decline, and any other state, success or failure, falls through to
     * the complete descriptor; so a failed refund is reported on the refund-complete page.
     */
    public static Descriptor getDescriptor(final TrackingService trackingService, final TransactionSession transactionSession) {
        Descriptor transactionCompleteDescriptor;

        if (transactionSession.isRefund()) {
            if (transactionSession.isTransactionCancelled()) {
                transactionCompleteDescriptor = new CancelRefundReceiptDeliveryReportingDescriptor(trackingService);
            } else if (transactionSession.isTransactionDeclined()) {
                transactionCompleteDescriptor = new DeclineRefundReceiptDeliveryReportingDescriptor(trackingService);
            } else {
                transactionCompleteDescriptor = new RefundReceiptDeliveryReportingDescriptor(trackingService);
            }
        } else { // payment
            if (transactionSession.isTransactionCancelled()) {
                // Payment descriptors receive the transaction record, which may be null when the
                // session has only an invoice.
                transactionCompleteDescriptor = new CancelPaymentReceiptDeliveryReportingDescriptor(trackingService, transactionSession.getTransactionRecord());
            } else if (transactionSession.isTransactionDeclined()) {
                transactionCompleteDescriptor = new DeclinePaymentReceiptDeliveryReportingDescriptor(trackingService, transactionSession.getTransactionRecord());
            } else {
                transactionCompleteDescriptor = new PaymentReceiptDeliveryReportingDescriptor(trackingService, transactionSession.getTransactionRecord());
            }
        }

        return transactionCompleteDescriptor;
    }

    /**
     * Every descriptor returned by getDescriptor extends either the payment or the refund
     * descriptor, both of which override all four link methods.
     */
    protected static class Descriptor extends ReportingDescriptor {

        public Descriptor(final TrackingService trackingService) {
            super(trackingService);
        }

        void logEmailLink() {
        }

        void logTextLink() {
        }

        void logNoneLink() {
        }

        void logPrintLink() {
        }
    }

    private static class PaymentReceiptDeliveryReportingDescriptor extends Descriptor {
        private TransactionRecord mTransactionRecord;

        public PaymentReceiptDeliveryReportingDescriptor(final TrackingService trackingService, final TransactionRecord transactionRecord) {
            super(trackingService);
            mTransactionRecord = transactionRecord;
        }

        /**
         * Builds a new page that copies the name and parent of PaymentComplete, so the extra info
         * is attached to the copy and not to the shared constant.
         */
        @Override
        public PageImpl getPageName() {
            PageImpl pageWithInfo;
            final PageImpl defaultPaymentCompletePage = TrackingPages.Transaction.PaymentComplete;
            pageWithInfo = PageImpl.createPage(defaultPaymentCompletePage.getPageName(), defaultPaymentCompletePage.getParent());
            pageWithInfo.withAdditionalInfo(buildAdditionalInfo());

            return pageWithInfo;
        }

        @Override
        void logEmailLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.EmailReceiptOptions);
        }

        @Override
        void logTextLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.TextReceiptOptions);
        }

        @Override
        void logNoneLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.NoneReceiptOptions);
        }

        @Override
        void logPrintLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.PrintReceiptOptions);
        }

        /**
         * Returns an empty map when there is no record or its id is empty, so the page is then
         * reported without a transaction id.
         */
        private Map<String, String> buildAdditionalInfo() {
            final Map<String, String> transactionAdditionalInfo = new HashMap<String, String>();

            if (mTransactionRecord == null) {
                return transactionAdditionalInfo;
            }

            final String transactionId = mTransactionRecord.getTransactionId();
            if (StringUtil.isNotEmpty(transactionId)) {
                transactionAdditionalInfo.put(TrackingService.TrackingAttributes.TRANSACTION_ID.getAttrName(), transactionId);
            }

            return transactionAdditionalInfo;
        }
    }

    private static class DeclinePaymentReceiptDeliveryReportingDescriptor extends PaymentReceiptDeliveryReportingDescriptor {

        private DeclinePaymentReceiptDeliveryReportingDescriptor(final TrackingService trackingService, final TransactionRecord transactionRecord) {
            super(trackingService, transactionRecord);
        }

        @Override
        public PageImpl getPageName() {
            // Returns the shared page with no additional info. Link logging is inherited from the
            // payment descriptor.
            return TrackingPages.Transaction.PaymentDecline;
        }
    }

    private static class CancelPaymentReceiptDeliveryReportingDescriptor extends PaymentReceiptDeliveryReportingDescriptor {

        private CancelPaymentReceiptDeliveryReportingDescriptor(final TrackingService trackingService, final TransactionRecord transactionRecord) {
            super(trackingService, transactionRecord);
        }

        @Override
        public PageImpl getPageName() {
            // Like the decline case, this reports a fixed page with no transaction id and keeps
            // the payment link names.
            return TrackingPages.Transaction.PaymentCanceled;
        }
    }

    /**
     * Takes no transaction record, so refund pages carry no transaction id.
     */
    private static class RefundReceiptDeliveryReportingDescriptor extends Descriptor {

        public RefundReceiptDeliveryReportingDescriptor(final TrackingService trackingService) {
            super(trackingService);
        }

        @Override
        public PageImpl getPageName() {
            // Also used for failed refunds, because getDescriptor only separates out cancel and
            // decline.
            return TrackingPages.Transaction.RefundComplete;
        }

        @Override
        void logEmailLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundEmailReceiptOptions);
        }

        @Override
        void logTextLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundTextReceiptOptions);
        }

        @Override
        void logNoneLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundNoneReceiptOptions);
        }

        @Override
        void logPrintLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundPrintReceiptOptions);
        }
    }

    private static class CancelRefundReceiptDeliveryReportingDescriptor extends RefundReceiptDeliveryReportingDescriptor {

        private CancelRefundReceiptDeliveryReportingDescriptor(final TrackingService trackingService) {
            super(trackingService);
        }

        @Override
        public PageImpl getPageName() {
            // Only the page differs; link logging uses the refund link names.
            return TrackingPages.Transaction.RefundCanceled;
        }
    }

    private static class DeclineRefundReceiptDeliveryReportingDescriptor extends RefundReceiptDeliveryReportingDescriptor {

        private DeclineRefundReceiptDeliveryReportingDescriptor(final TrackingService trackingService) {
            super(trackingService);
        }

        @Override
        public PageImpl getPageName() {
            // Inherits the refund link names and reports the refund-decline page.
            return TrackingPages.Transaction.RefundDecline;
        }
    }

}
