/*
 * Measures the time from a payment's start to its completion through one shared static timestamp:
 * successfulPaymentEntry records the current time in milliseconds, and mtpComplete reports the
 * elapsed time with the invoice, then clears the timestamp.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.internal.util.Logging;

public class TransactionTimeTracker {

    private static final String LOG_TAG = "PPHSDK+" + TransactionTimeTracker.class.getSimpleName();
    public static long timeOfTransactionStart = 0;

    public static void successfulPaymentEntry()
    {
        timeOfTransactionStart = System.currentTimeMillis();
        Logging.d(LOG_TAG, "In successfulPaymentEntry, timeOfTransactionStart:: " + timeOfTransactionStart);

    }

    public static void mtpComplete(Invoice invoice)
    {
        Logging.d(LOG_TAG, "mtpComplete entry, timeOfTransactionStart:: " + timeOfTransactionStart);
        // Zero means no start was recorded, so no timing report is made; a second mtpComplete
        // without a new start also ends here.
        if(timeOfTransactionStart == 0)
        {
            resetValues();
            return;
        }
        Logging.d(LOG_TAG, "Current Time::" + System.currentTimeMillis());
        // A start at 1000 and a call at 4500 give a duration of 3500 milliseconds.
        long duration = System.currentTimeMillis() - timeOfTransactionStart;
        Logging.d(LOG_TAG, "In mtpComplete, duration::" + duration);
        Logging.logTimingReportWithInvoice(invoice, duration);

        resetValues();
        Logging.d(LOG_TAG, "mtpComplete exit");

    }

    public static void resetValues()
    {
        timeOfTransactionStart = 0;
    }

}
