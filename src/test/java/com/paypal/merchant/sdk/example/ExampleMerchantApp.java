package com.paypal.merchant.sdk.example;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.domain.Credentials;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SDKReceiptScreenOptions;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.stubs.MerchantBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/**
 * The host's part: a merchant app that signs in, rings up a sale, takes a keyed card payment with a
 * signature, e-mails the receipt and refunds the sale. Robolectric plays the device; the back-end
 * stand-in plays the merchant server. Run it with: mvn -q test -Dtest=ExampleMerchantApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMerchantApp {

    @Test
    public void run() throws Exception {
        MerchantBackend backend = new MerchantBackend();
        backend.start();
        String previousServer = PayPalHereSDK.getCurrentServer();
        try {
            PayPalHereSDK.setOptionalServerList("{\"Example\":\"" + backend.baseUrl() + "\"}");
            PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "Example");
            PayPalHereSDK.setServerName("Example");
            System.out.println("Server: " + PayPalHereSDK.getCurrentServer() + " " + backend.baseUrl());

            // The Reply is the credentials callback; await returns the merchant the SDK made
            // active, or fails the test if sign-in reported an error.
            Reply<Merchant, PPError<MerchantManager.MerchantErrors>> signIn = new Reply<>("Sign-in");
            PayPalHereSDK.setCredentials(new Credentials("example-access-token", (Credentials.ExpiredAccessTokenHandler) t -> { }), signIn);
            Merchant merchant = signIn.await();
            System.out.println("Merchant: " + merchant.getEmail() + ", status " + merchant.getMerchantStatus());

            TaxRate tax = DomainFactory.newTaxRate("Sales tax", new BigDecimal("0.0825"));
            Invoice invoice = DomainFactory.newEmptyInvoice();
            // The last argument is the quantity, so this line counts two lattes at 4.50 against
            // the single muffin below; both items carry the same 0.0825 rate.
            invoice.addItem(DomainFactory.newInvoiceItem("Latte", "12 oz", new BigDecimal("4.50"), tax), new BigDecimal("2"));
            invoice.addItem(DomainFactory.newInvoiceItem("Muffin", "Blueberry", new BigDecimal("3.25"), tax), BigDecimal.ONE);
            System.out.println("Invoice: subtotal " + invoice.getSubTotal() + ", tax " + invoice.getTaxAmount()
                    + ", total " + invoice.getGrandTotal());

            TransactionManager tm = PayPalHereSDK.getTransactionManager();
            Controller controller = new Controller();
            tm.beginPayment(invoice, controller);
            Reply<PaymentResponse, PPError<PaymentErrors>> paid = new Reply<>("Payment");
            tm.processPayment(DomainFactory.newManualEntryCardData("4111111111111111", "123", "122030"), controller, paid);
            // The record is the handle the later steps need: finalize, receipt and refund all take
            // it rather than the invoice.
            TransactionRecord record = paid.await().getTransactionRecord();
            System.out.println("Paid: transaction " + record.getTransactionId() + ", invoice " + record.getPayPalInvoiceId()
                    + ", auth code " + record.getAuthCode());

            Reply<PaymentResponse, PPError<PaymentErrors>> finalized = new Reply<>("Signature");
            // The signature is attached after authorization, to the record just paid, using the
            // bitmap the controller draws.
            tm.finalizePayment(record, controller.provideSignatureBitmap(), finalized);
            System.out.println("Finalized: transaction " + finalized.await().getTransactionRecord().getTransactionId());

            Reply<Boolean, PPError<TransactionManager.SendReceiptErrors>> receipt = new Reply<>("Receipt");
            tm.sendReceipt(record, "pat@customer.example", TransactionManager.SendReceiptTransactionType.SaleTransaction, receipt);
            System.out.println("Receipt e-mailed: " + receipt.await() + " (server sent it to " + backend.lastReceiptTo() + ")");

            Reply<TransactionRecord, PPError<PaymentErrors>> refund = new Reply<>("Refund");
            // Refunds the grand total, not the subtotal, so the tax is returned as well.
            tm.doRefund(record, invoice.getGrandTotal(), refund);
            System.out.println("Refunded " + invoice.getGrandTotal() + ": refund " + refund.await().getTransactionId());
        } finally {
            PayPalHereSDK.setServerName(previousServer);
            backend.stop();
        }
    }

    /** The app's own transaction controller: no SDK screens, no tips, a signature drawn by the customer. */
    static class Controller implements TransactionController {
        @Override public Activity getCurrentActivity() { return null; }
        @Override public TransactionControlAction onPreAuthorize(Invoice invoice, String paymentPayload) { return TransactionControlAction.CONTINUE; }
        @Override public void onPostAuthorize(boolean didAuthFail) { }
        @Override public TipPromptOptions shouldPromptForTips() { return TipPromptOptions.NONE; }
        @Override public void onUserPaymentOptionSelected(PaymentOption option) { }
        @Override public void onUserRefundOptionSelected(PaymentOption option) { }
        @Override public void onReadyToCancelTransaction(CancelTransactionReason reason) { }
        @Override public void onContactlessReaderTimeout(Activity activity, ContactlessReaderTimeoutOptionsHandler handler) { }
        /**
         * Ends the payment rather than supplying a new token when the SDK reports the token
         * expired.
         */
        @Override public void onTokenExpired(Activity activity, TokenExpirationHandler handler) { handler.abortTransaction(); }
        @Override public SDKReceiptScreenOptions getReceiptScreenOptions() { return null; }
        @Override public void onReaderDisplayUpdated(PresentedReaderDisplay display) { }

        @Override
        public Bitmap provideSignatureBitmap() {
            // A 160 by 60 image, filled white, with one 3-pixel line from (10,45) to (150,15) in
            // the paint's default colour, so the signature is not blank.
            Bitmap signature = Bitmap.createBitmap(160, 60, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(signature);
            canvas.drawColor(Color.WHITE);
            Paint pen = new Paint();
            pen.setStrokeWidth(3);
            canvas.drawLine(10, 45, 150, 15, pen);
            return signature;
        }
    }

    /** Waits for the SDK's answer, running the main looper as the app's main thread would. */
    static class Reply<T, E> implements DefaultResponseHandler<T, E> {
        private final String mWhat;
        private T mValue;
        private E mError;
        /**
         * Set by either callback; await polls it to tell an answer from silence, because value and
         * error may both be null.
         */
        private boolean mDone;

        Reply(String what) {
            mWhat = what;
        }

        @Override public void onSuccess(T value) { mValue = value; mDone = true; }
        @Override public void onError(E error) { mError = error; mDone = true; }

        /**
         * Polls for up to 15 seconds, idling the main looper every 5 ms so callbacks posted there
         * can run. An error answer is printed with its code and message and fails the assertNull
         * first; the "no answer" AssertionError fires only when nothing arrived before the
         * deadline. On success it returns the value as the SDK passed it.
         */
        T await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (!mDone && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            if (mError instanceof PPError) {
                System.out.println(mWhat + " failed: " + ((PPError<?>) mError).getErrorCode() + " " + ((PPError<?>) mError).getDetailedMessage());
            }
            assertNull(mWhat + " failed", mError);
            if (!mDone) {
                throw new AssertionError(mWhat + ": no answer");
            }
            return mValue;
        }
    }
}
