/*
 * Picks and supplies the tracking descriptor for the send-receipt screen: one of four variants,
 * chosen by delivery method and by whether the transaction is a refund. Each variant names its
 * tracking page and logs its back and next links through the tracking service it was given. The
 * presenter in this package builds one in initComponents and logs the page view at once. Later it
 * calls logBackLink or logNextLink on that same instance as the user leaves or submits.
 */
package com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt;

import com.paypal.merchant.sdk.internal.tracking.PageImpl;
import com.paypal.merchant.sdk.internal.tracking.ReportingDescriptor;
import com.paypal.merchant.sdk.internal.tracking.TrackingLinks;
import com.paypal.merchant.sdk.internal.tracking.TrackingPages;
import com.paypal.merchant.sdk.internal.tracking.TrackingService;

public class SendReceiptReportingDescriptor {

    /**
     * Based on the receipt type and whether or not a refund, return the appropriate descriptor.
     *
     * @param trackingService
     * @param receiptType Email or SMS
     * @param isRefund    true if this is a refund, false for a regular payment transaction
     * @return Descriptor to use to track the current experience
     */
    public static Descriptor getDescriptor(TrackingService trackingService, SendReceiptActivity.SendMethod receiptType,
                                           boolean isRefund) {
        // Only EMAIL takes the e-mail branch, so PHONE and a null method both fall through to the
        // text variants. For example, EMAIL with isRefund true yields
        // RefundEmailReceiptReportingDescriptor.
        if (SendReceiptActivity.SendMethod.EMAIL.equals(receiptType)) {
            if (isRefund) {
                return new RefundEmailReceiptReportingDescriptor(trackingService);
            } else {
                return new EmailReceiptReportingDescriptor(trackingService);
            }
        } else {
            if (isRefund) {
                return new RefundTextReceiptReportingDescriptor(trackingService);
            } else {
                return new TextReceiptReportingDescriptor(trackingService);
            }
        }
    }

    protected static abstract class Descriptor extends ReportingDescriptor {

        /**
         * The private constructor lets only the classes nested in this file extend Descriptor, so
         * getDescriptor's four variants are the complete set.
         */
        private Descriptor(TrackingService trackingService) {
            super(trackingService);
        }

        /**
         * handleBackClick logs this just before the activity finishes with no receipt sent.
         */
        abstract void logBackLink();

        /**
         * The e-mail presenter calls this before it validates the address, so rejected attempts
         * are logged as well.
         */
        abstract void logNextLink();

    }

    private static class EmailReceiptReportingDescriptor extends Descriptor {

        private EmailReceiptReportingDescriptor(TrackingService trackingService) {
            super(trackingService);
        }

        /**
         * Each variant pairs one page name with its own link constants: a payment e-mail receipt
         * uses Email, EmailBack and EmailNext.
         */
        @Override
        public PageImpl getPageName() {
            return TrackingPages.Receipt.Email;
        }

        @Override
        void logBackLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.EmailBack);
        }

        @Override
        void logNextLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.EmailNext);
        }
    }

    private static class TextReceiptReportingDescriptor extends Descriptor {

        private TextReceiptReportingDescriptor(TrackingService trackingService) {
            super(trackingService);
        }

        @Override
        public PageImpl getPageName() {
            return TrackingPages.Receipt.Text;
        }

        @Override
        void logBackLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.TextBack);
        }

        @Override
        void logNextLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.TextNext);
        }

    }

    /**
     * Refund variants use separate page and link constants, so refund receipts are tracked apart
     * from payment receipts.
     */
    private static class RefundEmailReceiptReportingDescriptor extends Descriptor {

        private RefundEmailReceiptReportingDescriptor(TrackingService trackingService) {
            super(trackingService);
        }

        @Override
        public PageImpl getPageName() {
            return TrackingPages.Receipt.ReceiptRefundEmail;
        }

        @Override
        void logBackLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundReceiptEmailBack);
        }

        @Override
        void logNextLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundReceiptEmailNext);
        }

    }

    /**
     * This variant is chosen for any non-EMAIL method on a refund, including a null method.
     */
    private static class RefundTextReceiptReportingDescriptor extends Descriptor {

        private RefundTextReceiptReportingDescriptor(TrackingService trackingService) {
            super(trackingService);
        }

        @Override
        public PageImpl getPageName() {
            return TrackingPages.Receipt.ReceiptRefundText;
        }

        @Override
        void logBackLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundReceiptTextBack);
        }

        @Override
        void logNextLink() {
            mTrackingService.logLink(TrackingLinks.Receipt.RefundReceiptTextNext);
        }
    }

}
