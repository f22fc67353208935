/*
 * Robolectric tests that sign in before each test and drive TransactionManager, using Result
 * objects from SdkTestSupport to collect each asynchronous callback. await() blocks until the
 * callback arrives and returns the Result, whose error and value fields are read afterwards. One
 * test pays a checked-in customer's tab and then checks that a second payment for the same client
 * fails. The other authorizes keyed card payments, captures one, voids another and checks that the
 * voided one can't be captured.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.keyedCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.paypal.merchant.sdk.SdkTestSupport.AppController;
import com.paypal.merchant.sdk.SdkTestSupport.Result;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** A tab payment from a checked-in customer, and authorize / capture / void. */
@RunWith(RobolectricTestRunner.class)
public class CheckinAuthJobsTest {

    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }

    /**
     * Fetched again in each setUp, after signing in.
     */
    private TransactionManager tm;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.signIn();
        tm = PayPalHereSDK.getTransactionManager();
    }

    @Test
    public void tabPaymentClosesTheCustomersTab() throws Exception {
        CheckedInClient client = SdkTestSupport.customerWithOpenTab();

        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("14.25"));
        AppController controller = new AppController();
        // beginPayment sets the invoice that the following processPayment pays; the same
        // controller goes to both calls.
        tm.beginPayment(invoice, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
        tm.processPayment(client, controller, paid);
        // A null error counts as success, and only then is value read.
        assertNull(paid.await().error);
        assertNotNull(paid.value.getTransactionRecord().getTransactionId());
        assertEquals(invoice.getId(), paid.value.getTransactionRecord().getPayPalInvoiceId());

        // The tab is closed by the payment, so it can be paid only once.
        tm.beginPayment(DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("1.00")), controller);
        Result<PaymentResponse, PPError<PaymentErrors>> twice = new Result<>();
        tm.processPayment(client, controller, twice);
        // This payment goes to the same client whose tab the first payment closed, so an error
        // with detail code 600010 is expected.
        assertNotNull(twice.await().error);
        assertEquals("600010", twice.error.getDetailErrorCode());
    }

    @Test
    public void authorizationIsCapturedOrVoided() {
        TransactionRecord auth = authorize("18.00");
        Result<PaymentResponse, PPError<PaymentErrors>> capture = new Result<>();
        tm.capturePayment(auth, capture);
        assertNull(capture.await().error);
        TransactionRecord captured = capture.value.getTransactionRecord();
        assertNotNull(captured.getTransactionId());
        // Capturing creates a new transaction whose id differs from the authorization id.
        assertNotEquals(auth.getAuthorizationId(), captured.getTransactionId());
        // The status is read through auth's own invoice; authorize() checks with assertSame that
        // the record holds the very invoice that was paid.
        assertEquals(Invoice.Status.PAID, auth.getInvoice().getStatus());

        TransactionRecord other = authorize("6.00");
        Result<PaymentResponse, PPError<PaymentErrors>> voided = new Result<>();
        tm.voidAuthorization(other, voided);
        assertNull(voided.await().error);
        // A void returns a record whose transaction id is the authorization id, not a new id.
        assertEquals(other.getAuthorizationId(), voided.value.getTransactionRecord().getTransactionId());
        assertEquals(Invoice.Status.CANCELED, other.getInvoice().getStatus());

        // A voided authorization can no longer be captured.
        Result<PaymentResponse, PPError<PaymentErrors>> late = new Result<>();
        tm.capturePayment(other, late);
        assertNotNull(late.await().error);
        // Capturing after a void fails with InvalidInvoiceDetail.
        assertEquals(PaymentErrors.InvalidInvoiceDetail, late.error.getErrorCode());
    }

    /** Authorizes (does not take) a keyed card payment of the given amount. */
    private TransactionRecord authorize(String amount) {
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal(amount));
        tm.beginPayment(invoice, new AppController());
        // The card data is set after beginPayment, so it applies to this invoice.
        tm.setCardData(keyedCard("4111111111111111"));
        Result<PaymentResponse, PPError<PaymentErrors>> auth = new Result<>();
        // authorizePayment is used instead of processPayment, so the record carries an
        // authorization id that can later be captured or voided.
        tm.authorizePayment(TransactionManager.PaymentType.UnencryptedCreditCard, auth);
        assertNull(auth.await().error);
        TransactionRecord record = auth.value.getTransactionRecord();
        assertNotNull(record.getAuthorizationId());
        assertSame(invoice, record.getInvoice());
        return record;
    }
}
