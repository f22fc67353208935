/*
 * Declares the fixed set of page objects that tracking calls such as TrackingService.logPageView
 * receive, grouped into nested holder classes by flow. Each constant comes from
 * PageImpl.createPage, built either from a name alone or from a name plus an earlier page. The
 * same name string is reused with different second pages, so constants such as
 * Transaction.PaymentCanceled and Transaction.RefundCanceled differ only in that second argument.
 * Each nested holder is initialized on its first use, and its fields are set in declaration order.
 */
package com.paypal.merchant.sdk.internal.tracking;

public class TrackingPages {
    /**
     * Built from a name alone, with no second page, and it sits outside every nested holder.
     */
    public static PageImpl Unknown = PageImpl.createPage("unknown");

    public static class Payment {
        /**
         * Inside Payment the simple name Transaction means this field, not the nested Transaction
         * class, because Java resolves a variable before a type. It must stay declared above Emv
         * and Swipe, or they would be created while it is still null.
         */
        public static PageImpl Transaction = PageImpl.createPage("transaction");
        public static PageImpl Emv = PageImpl.createPage("emv", Transaction);
        public static PageImpl Swipe = PageImpl.createPage("swipe", Transaction);
    }

    public static class Transaction {
        /**
         * Within this class the names Payment and Refund used below refer to these two fields,
         * which must come before the six pages built from them.
         */
        public static PageImpl Payment = PageImpl.createPage("payment");
        public static PageImpl Refund = PageImpl.createPage("refund");
        public static PageImpl PaymentCanceled = PageImpl.createPage("transaction_canceled", Payment);
        public static PageImpl PaymentComplete = PageImpl.createPage("transaction_complete", Payment);
        public static PageImpl PaymentDecline = PageImpl.createPage("transaction_decline", Payment);
        public static PageImpl RefundCanceled = PageImpl.createPage("transaction_canceled", Refund);
        public static PageImpl RefundComplete = PageImpl.createPage("transaction_complete", Refund);
        public static PageImpl RefundDecline = PageImpl.createPage("transaction_decline", Refund);
    }

    public static class Receipt {
        /**
         * Kept private because they serve only as second arguments. "text" and "email" each appear
         * twice, told apart by whether Receipt or ReceiptRefund is passed.
         */
        private static PageImpl Receipt = PageImpl.createPage("receipt");
        private static PageImpl ReceiptRefund = PageImpl.createPage("refund", Receipt);
        public static PageImpl Text = PageImpl.createPage("text", Receipt);
        public static PageImpl Email = PageImpl.createPage("email", Receipt);
        public static PageImpl ReceiptRefundText = PageImpl.createPage("text", ReceiptRefund);
        public static PageImpl ReceiptRefundEmail = PageImpl.createPage("email", ReceiptRefund);
    }

    public static class Signature {
        private static PageImpl Payment = PageImpl.createPage("payment");
        public static PageImpl Signature = PageImpl.createPage("signature", Payment);
    }

    public static class SoftwareUpdate {
        /**
         * Settings and CardReaders are private anchors, and every public update page below is
         * created with CardReaders as its second argument, covering the pending, finished, failed,
         * retried and reboot states.
         */
        private static PageImpl Settings = PageImpl.createPage("settings");
        private static PageImpl CardReaders = PageImpl.createPage("cardreaders", Settings);
        public static PageImpl UpdatesCardReaderUninitialized = PageImpl.createPage("updates_requires_rki", CardReaders);
        public static PageImpl UpdatesDownloading = PageImpl.createPage("updates_downloading", CardReaders);
        public static PageImpl UpdatesRequireOSMPIConfig = PageImpl.createPage("updates_requires_os_mpi_config", CardReaders);
        public static PageImpl UpdatesRequireOSMPI = PageImpl.createPage("updates_requires_os_mpi", CardReaders);
        public static PageImpl UpdatesRequireMPIConfig = PageImpl.createPage("updates_requires_mpi_config", CardReaders);
        public static PageImpl UpdatesRequireOSConfig = PageImpl.createPage("updates_requires_os_config", CardReaders);
        public static PageImpl UpdatesRequireOnlyOS = PageImpl.createPage("updates_requires_only_os", CardReaders);
        public static PageImpl UpdatesRequireOnlyMPI = PageImpl.createPage("updates_requires_only_mpi", CardReaders);
        public static PageImpl UpdatesRequireOnlyConfig = PageImpl.createPage("updates_requires_only_config", CardReaders);
        public static PageImpl UpdatesOS = PageImpl.createPage("updates_os_complete", CardReaders);
        public static PageImpl UpdatesMPI = PageImpl.createPage("updates_mpi_complete", CardReaders);
        public static PageImpl UpdatesConfig = PageImpl.createPage("updates_config_complete", CardReaders);
        public static PageImpl UpdatesRKI = PageImpl.createPage("updates_rki_complete", CardReaders);
        public static PageImpl UpdatesComplete = PageImpl.createPage("updates_complete", CardReaders);
        public static PageImpl UpdatesOSFailed = PageImpl.createPage("updates_os_failed", CardReaders);
        public static PageImpl UpdatesMPIFailed = PageImpl.createPage("updates_mpi_failed", CardReaders);
        public static PageImpl UpdatesConfigFailed = PageImpl.createPage("updates_config_failed", CardReaders);
        public static PageImpl UpdatesRKIFailed = PageImpl.createPage("updates_rki_failed", CardReaders);
        public static PageImpl UpdatesFailed = PageImpl.createPage("updates_failed", CardReaders);
        public static PageImpl UpdatesRetried = PageImpl.createPage("updates_retried", CardReaders);
        public static PageImpl UpdatesReboot = PageImpl.createPage("updates_reboot", CardReaders);
    }
}
