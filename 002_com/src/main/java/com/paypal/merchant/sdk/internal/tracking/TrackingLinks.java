/*
 * Holds the fixed set of tracking links, grouped into payment, signature and receipt classes. Each
 * link is created once during class initialization from a name and one of the TrackingPages pages,
 * and that one instance is shared by every caller. Names repeat across groups, such as back, next
 * or amount_too_high, so a link is told apart by its page as well as its name. The fields are
 * public, static and not final, so assigning one replaces it for the whole program.
 */
package com.paypal.merchant.sdk.internal.tracking;

@SuppressWarnings("unused")
public class TrackingLinks {

    /**
     * Card-swipe links attach to the swipe payment page and chip links to the EMV page, so a name
     * like processing_payment exists once for each.
     */
    public static class Payment {
        /**
         * Built when Payment is first loaded, which also loads the TrackingPages class that holds
         * the page it points to.
         */
        public static LinkImpl SwipeProcessing = LinkImpl.createLink("processing_payment",
                TrackingPages.Payment.Swipe);
        public static LinkImpl SwipeAmountTooLow = LinkImpl.createLink("amount_too_low",
                TrackingPages.Payment.Swipe);
        public static LinkImpl SwipeAmountTooHigh = LinkImpl.createLink("amount_too_high",
                TrackingPages.Payment.Swipe);

        public static LinkImpl EMVAmountTooHigh = LinkImpl.createLink("amount_too_high",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVAmountTooLow = LinkImpl.createLink("amount_too_low",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVProcessing = LinkImpl.createLink("processing_payment",
                TrackingPages.Payment.Emv);
        /**
         * Shares the EMV page with EMVProcessing and differs from it only by the name
         * do_not_remove_card.
         */
        public static LinkImpl EMVProcessingDNRCard = LinkImpl.createLink("do_not_remove_card",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVPinBlocked = LinkImpl.createLink("pin_blocked",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVEnterPin = LinkImpl.createLink("enter_pin",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVPinOk = LinkImpl.createLink("pin_ok",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVPinWrong = LinkImpl.createLink("pin_wrong",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVPinLastAttempt = LinkImpl.createLink("pin_lastattempt",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVTransactionCancel = LinkImpl.createLink("canceled",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVTransactionDecline = LinkImpl.createLink("declined",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVRemoveCard = LinkImpl.createLink("remove_card",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVTransactionFailed = LinkImpl.createLink("failed",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVLowBattery = LinkImpl.createLink("low_battery",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVTransactionRefundProcessing = LinkImpl.createLink("refund_processing",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVTransactionRefundSuccess = LinkImpl.createLink("refund_success",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVTransactionRefundFailed = LinkImpl.createLink("refund_failed",
                TrackingPages.Payment.Emv);
        /**
         * The contactless retry, timeout and fallback links differ only by name; all three hang
         * off the EMV page.
         */
        public static LinkImpl EMVContactlessTapRetry = LinkImpl.createLink("contactless_retry",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVBrokenChip = LinkImpl.createLink("broken_chip",
                TrackingPages.Payment.Emv);
        /**
         * Two prompt variants, insert_or_swipe without tap and insert_tap_or_swipe with it, both
         * on the EMV page.
         */
        public static LinkImpl EMVInsertOrSwipeCard = LinkImpl.createLink("insert_or_swipe",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVInsertTapOrSwipeCard = LinkImpl.createLink("insert_tap_or_swipe",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVContactlessTimeout = LinkImpl.createLink("contactless_timeout",
                TrackingPages.Payment.Emv);
        public static LinkImpl EMVContactlessFallback = LinkImpl.createLink("contactless_fallback",
                TrackingPages.Payment.Emv);
    }

    /**
     * Both signature links point at the one signature page, so clear and next are told apart by
     * name alone.
     */
    public static class Signature {
        public static LinkImpl SignatureClear = LinkImpl.createLink("clear",
                TrackingPages.Signature.Signature);
        public static LinkImpl SignatureNext = LinkImpl.createLink("next",
                TrackingPages.Signature.Signature);
    }

    /**
     * Back and next links exist for four receipt-entry pages, payment email and text and refund
     * email and text, with each pair sharing its page.
     */
    public static class Receipt {
        // Payment receipt opt in email and txt
        public static LinkImpl EmailBack = LinkImpl.createLink("back", TrackingPages.Receipt.Email);
        public static LinkImpl EmailNext = LinkImpl.createLink("next", TrackingPages.Receipt.Email);
        public static LinkImpl TextBack = LinkImpl.createLink("back", TrackingPages.Receipt.Text);
        public static LinkImpl TextNext = LinkImpl.createLink("next", TrackingPages.Receipt.Text);

        // Refund opt in email and txt
        public static LinkImpl RefundReceiptEmailBack = LinkImpl.createLink("back", TrackingPages.Receipt.ReceiptRefundEmail);
        /**
         * Same back and next names as the payment receipt links; only the refund page separates
         * them in reports.
         */
        public static LinkImpl RefundReceiptEmailNext = LinkImpl.createLink("next", TrackingPages.Receipt.ReceiptRefundEmail);
        public static LinkImpl RefundReceiptTextBack = LinkImpl.createLink("back", TrackingPages.Receipt.ReceiptRefundText);
        public static LinkImpl RefundReceiptTextNext = LinkImpl.createLink("next", TrackingPages.Receipt.ReceiptRefundText);

        // Payment Receipt Options
        public static LinkImpl TextReceiptOptions = LinkImpl.createLink("text", TrackingPages.Transaction.Payment);
        /**
         * Receipt-option links attach to the transaction pages, not the receipt pages, so the
         * choice is logged against the payment transaction page.
         */
        public static LinkImpl EmailReceiptOptions = LinkImpl.createLink("email", TrackingPages.Transaction.Payment);
        public static LinkImpl PrintReceiptOptions = LinkImpl.createLink("print", TrackingPages.Transaction.Payment);
        public static LinkImpl NoneReceiptOptions = LinkImpl.createLink("nothanks", TrackingPages.Transaction.Payment);

        // Refund Receipt Options
        public static LinkImpl RefundTextReceiptOptions = LinkImpl.createLink("text", TrackingPages.Transaction.Refund);
        /**
         * Mirrors the payment options with identical names, placed on the refund transaction page
         * instead.
         */
        public static LinkImpl RefundEmailReceiptOptions = LinkImpl.createLink("email", TrackingPages.Transaction.Refund);
        public static LinkImpl RefundPrintReceiptOptions = LinkImpl.createLink("print", TrackingPages.Transaction.Refund);
        public static LinkImpl RefundNoneReceiptOptions = LinkImpl.createLink("nothanks", TrackingPages.Transaction.Refund);
    }

}
