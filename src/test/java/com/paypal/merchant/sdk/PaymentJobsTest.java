/*
 * Runs payments through TransactionManager against a MerchantBackend whose stored invoices and
 * last request bodies the tests read back: a keyed card payment with signature finalization, cash
 * and cheque, serialization of transaction records, listener events, and refused payments. setUp
 * initializes and signs in before each test and keeps the back-end and transaction manager in
 * fields. One AppController serves as the controller for every beginPayment and processPayment
 * call. Asynchronous results go into a Result whose await() returns it once answered.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.backendInvoice;
import static com.paypal.merchant.sdk.SdkTestSupport.dec;
import static com.paypal.merchant.sdk.SdkTestSupport.keyedCard;
import static com.paypal.merchant.sdk.SdkTestSupport.keyedPayment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.paypal.merchant.sdk.SdkTestSupport.AppController;
import com.paypal.merchant.sdk.SdkTestSupport.Result;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentType;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.stubs.MerchantBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Keyed card, cash and check payments, records, payment events. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }
    private MerchantBackend backend;
    private TransactionManager tm;

    private final AppController controller = new AppController();

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The back-end returned by init is kept so tests can read the
        // request bodies it received.
        backend = SdkTestSupport.init();
        SdkTestSupport.signIn();
        tm = PayPalHereSDK.getTransactionManager();
    }

    /** A 28.00 coffee order with a 2.00 tip: paid by card, above the 25.00 signature limit. */
    private static Invoice coffeeOrder() {
        // The fixed-amount item makes the cart 28.00, and the 2.00 amount tip brings the total to
        // 30.00. That is the figure checked on the back-end's invoice and on the restored record.
        Invoice inv = DomainFactory.newInvoiceWithFixedAmountItem(dec("28.00"));
        inv.setTip(new Tip(Tip.Type.AMOUNT, dec("2.00")));
        return inv;
    }

    // Keyed card payment, then finalize with the customer's signature.
    @Test
    public void keyedCardPaymentWithSignature() throws Exception {
        Invoice inv = coffeeOrder();
        // keyedPayment runs the whole keyed card payment and returns its response. The record ties
        // the transaction to this invoice's PayPal invoice ID.
        PaymentResponse paid = keyedPayment(inv);
        TransactionRecord record = paid.getTransactionRecord();
        assertNotNull(record.getTransactionId());
        assertEquals(inv.getId(), record.getPayPalInvoiceId());
        assertTrue(paid.getIsSignatureRequiredToFinalize());
        JSONObject held = backendInvoice(inv.getId());
        assertEquals("PAID", held.getString("status"));
        assertEquals(0, dec("30.00").compareTo(new BigDecimal(held.getString("total"))));

        // Any bitmap will do as the signature. The body sent to /payment/<transactionId> must
        // carry a non-empty signature field.
        Bitmap signature = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Result<PaymentResponse, PPError<PaymentErrors>> finalized = new Result<>();
        tm.finalizePayment(record, signature, finalized);
        assertNull(finalized.await().error);
        assertEquals(record.getTransactionId(), finalized.value.getTransactionRecord().getTransactionId());
        String sent = backend.lastBody("/payment/" + record.getTransactionId());
        assertFalse(new JSONObject(sent).getString("signature").isEmpty());
    }

    // Cash and check payments of an amount.
    @Test
    public void cashAndCheckPayments() throws Exception {
        // The same flow runs for both types. The back-end's paymentType field spells them CASH and
        // CHECK, as the assertion maps them.
        for (PaymentType type : new PaymentType[] {PaymentType.Cash, PaymentType.Cheque}) {
            // beginPayment with an amount creates the invoice that processPayment then pays; each
            // pass of the loop starts a new one.
            Invoice inv = tm.beginPayment(dec("12.00"), controller);
            Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
            tm.processPayment(type, controller, paid);
            assertNull(paid.await().error);
            assertNotNull(paid.value.getTransactionRecord().getTransactionId());
            assertEquals(type == PaymentType.Cash ? "CASH" : "CHECK", new JSONObject(backend.lastBody("/pay")).getString("paymentType"));
            JSONObject held = backendInvoice(inv.getId());
            assertEquals("PAID", held.getString("status"));
            assertEquals(0, dec("12.00").compareTo(new BigDecimal(held.getString("total"))));
        }
    }

    // A record survives serialization, with its invoice.
    @Test
    public void serializeAndRestoreRecord() {
        TransactionRecord record = keyedPayment(coffeeOrder()).getTransactionRecord();
        // The serialized String brings back a record with the same IDs, the 30.00 invoice total
        // and the card's last four digits.
        String saved = tm.serializeTransactionRecord(record);
        TransactionRecord restored = tm.reconstructTransactionRecord(saved);
        assertNotNull(restored);
        assertEquals(record.getTransactionId(), restored.getTransactionId());
        assertEquals(record.getTransactionHandle(), restored.getTransactionHandle());
        assertEquals(record.getPayPalInvoiceId(), restored.getPayPalInvoiceId());
        assertEquals(0, dec("30.00").compareTo(restored.getInvoice().getGrandTotal()));
        assertEquals("1111", restored.getSecureCreditCard().getLastFourDigits());
        assertNull(tm.reconstructTransactionRecord("x")); // not Base64
        // Null input yields null rather than an exception.
        assertNull(tm.reconstructTransactionRecord(null));
    }

    // A registered listener hears the payment's events on the main looper.
    @Test
    public void paymentEventsReachListener() {
        List<TransactionListener.PaymentEventType> events = new ArrayList<>();
        List<Looper> loopers = new ArrayList<>();
        // Callbacks fill both lists, so the assertions wait until Idle has been heard.
        TransactionListener listener = e -> {
            events.add(e.getEventType());
            loopers.add(Looper.myLooper());
        };
        tm.registerListener(listener);
        try {
            keyedPayment(coffeeOrder());
            SdkTestSupport.waitFor(() -> events.contains(TransactionListener.PaymentEventType.Idle));
            // Only the first event's position is fixed; the other events need only appear
            // somewhere in the list.
            assertEquals(TransactionListener.PaymentEventType.GettingPaymentInfo, events.get(0));
            assertTrue(events.toString(), events.contains(TransactionListener.PaymentEventType.ProcessingPayment));
            assertTrue(events.toString(), events.contains(TransactionListener.PaymentEventType.WaitingForSignature));
            for (Looper looper : loopers) {
                assertEquals(Looper.getMainLooper(), looper);
            }
        } finally {
            // Unregistered in finally so that the listener, kept by the shared transaction
            // manager, does not hear payments from later tests.
            tm.unregisterListener(listener);
        }
    }

    // Error paths: an empty invoice, a card amount under the merchant's minimum (1.00), a card the back-end declines.
    @Test
    public void refusedPayments() {
        tm.beginPayment(DomainFactory.newEmptyInvoice(), controller);
        Result<PaymentResponse, PPError<PaymentErrors>> empty = new Result<>();
        tm.processPayment(PaymentType.Cash, controller, empty);
        // An empty invoice can be begun, but processPayment refuses it with EmptyShoppingCart.
        assertEquals(PaymentErrors.EmptyShoppingCart, empty.await().error.getErrorCode());

        Invoice small = tm.beginPayment(dec("0.50"), controller);
        Result<PaymentResponse, PPError<PaymentErrors>> low = new Result<>();
        tm.processPayment(keyedCard("4111111111111111"), controller, low);
        // 0.50 is below the 1.00 minimum, so the card payment is refused as BadConfiguration
        // before any request is sent. That is why the invoice never gets an ID.
        assertEquals(PaymentErrors.BadConfiguration, low.await().error.getErrorCode());
        assertNull(small.getId()); // nothing reached the back-end

        Invoice declined = tm.beginPayment(dec("10.00"), controller);
        Result<PaymentResponse, PPError<PaymentErrors>> bad = new Result<>();
        // This number differs from the first only in its last digit. The back-end declines it, and
        // the refusal also sets the invoice's status to FAILURE.
        tm.processPayment(keyedCard("4111111111111112"), controller, bad);
        assertEquals(PaymentErrors.PaymentDeclined, bad.await().error.getErrorCode());
        assertEquals(Invoice.Status.FAILURE, declined.getStatus());

        tm.cancelPayment(); // the SDK screens are refused with no payment under way
        Result<PaymentResponse, PPError<PaymentErrors>> none = new Result<>();
        tm.processPaymentWithSDKUI(PaymentType.CardReader, none);
        // With no payment under way, the SDK-UI path reports EmptyShoppingCart as well.
        assertEquals(PaymentErrors.EmptyShoppingCart, none.await().error.getErrorCode());
    }
}
