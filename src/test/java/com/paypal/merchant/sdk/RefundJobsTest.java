/*
 * Exercises the transaction manager's refund and receipt calls against a stubbed merchant
 * back-end, each test first taking a payment so there is something to refund. setUp signs in,
 * initialises the SDK and keeps the back-end stub and transaction manager. Each call is given a
 * Result handler, which the test awaits before reading its value or error. Card refunds are
 * checked for partial and excess amounts, refund eligibility turns false after a full refund, cash
 * refunds depend on which credentials are set, and receipts go to an e-mail address or a phone
 * number.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.keyedPayment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.SendReceiptErrors;
import com.paypal.merchant.sdk.TransactionManager.SendReceiptTransactionType;
import com.paypal.merchant.sdk.SdkTestSupport.AppController;
import com.paypal.merchant.sdk.SdkTestSupport.Result;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.stubs.MerchantBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** Refunds (card, eligibility, cash/check) and receipts, on payments taken in the test. */
@RunWith(RobolectricTestRunner.class)
public class RefundJobsTest {

    /**
     * Runs after every test, passed or failed, through the shared support code.
     */
    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }

    private MerchantBackend backend;
    private TransactionManager tm;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.signIn();
        backend = SdkTestSupport.init();
        tm = PayPalHereSDK.getTransactionManager();
    }

    @Test
    public void cardRefundIsPaidBackAndOverRefundIsRefused() {
        // Pays a 20.00 invoice first; its record is the target of both refunds below.
        TransactionRecord paid = keyedPayment(DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("20.00"))).getTransactionRecord();

        Result<TransactionRecord, PPError<PaymentErrors>> refund = new Result<>();
        tm.doRefund(paid, new BigDecimal("5.00"), refund);
        assertNull(refund.await().error);
        assertNotNull(refund.value.getTransactionId());
        // A refund gets its own transaction id, different from the payment it refunds.
        assertNotEquals(paid.getTransactionId(), refund.value.getTransactionId());

        // 15.00 is left on the payment, so 15.01 is refused by the back-end.
        Result<TransactionRecord, PPError<PaymentErrors>> over = new Result<>();
        tm.doRefund(paid, new BigDecimal("15.01"), over);
        assertNull(over.await().value);
        assertNotNull(over.error);
        // The refusal arrives as a PPError with no value; its detail code comes from the back-end
        // and is compared as a string.
        assertEquals("600002", over.error.getDetailErrorCode());
    }

    @Test
    public void refundEligibilityFollowsWhatIsLeftToRefund() throws Exception {
        TransactionRecord paid = keyedPayment(DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("12.00"))).getTransactionRecord();
        // One swiped card object is used for both checks, so only the refunded amount differs
        // between them.
        SecureCreditCard swiped = DomainFactory.newSecureCreditCard(new JSONObject()
                .put("track1", "B4111111111111111^RIVERA/PAT^3012").put("track2", "4111111111111111=3012")
                .put("serial", "READER01").put("type", "Miura"), SecureCreditCard.DataSourceType.MIURA_SWIPE, "Encrypted");

        Result<Boolean, PPError<PaymentErrors>> before = new Result<>();
        tm.checkRefundEligibility(swiped, paid, before);
        assertEquals(Boolean.TRUE, before.await().value);

        Result<TransactionRecord, PPError<PaymentErrors>> refund = new Result<>();
        // Refunds the whole 12.00, leaving 0.00, which turns the next eligibility answer from TRUE
        // to FALSE.
        tm.doRefund(paid, new BigDecimal("12.00"), refund);
        assertNull(refund.await().error);

        Result<Boolean, PPError<PaymentErrors>> after = new Result<>();
        tm.checkRefundEligibility(swiped, paid, after);
        assertEquals(Boolean.FALSE, after.await().value);
    }

    @Test
    public void cashRefundIsRefusedUnderOAuthAndMarksTheInvoiceRefundedUnderHybrid() throws Exception {
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("8.00"));
        // A cash payment needs no card: beginPayment, then processPayment with the Cash type. The
        // invoice id is read after the payment.
        tm.beginPayment(invoice, new AppController());
        Result<PaymentResponse, PPError<PaymentErrors>> cash = new Result<>();
        tm.processPayment(TransactionManager.PaymentType.Cash, new AppController(), cash);
        assertNull(cash.await().error);
        String invoiceId = invoice.getId();
        assertNotNull(invoiceId);

        Result<InvoiceStatus, PPError<PaymentErrors>> oauth = new Result<>();
        // Under the OAuth credentials from setUp, the cash refund is refused as NotYetImplemented
        // and has no value.
        tm.doCashOrCheckRefund(invoiceId, oauth);
        assertNull(oauth.await().value);
        assertEquals(PaymentErrors.NotYetImplemented, oauth.error.getErrorCode());

        // Switches to hybrid credentials for the rest of the test; the finally block switches
        // back, so later tests run under OAuth even if an assertion here fails.
        SdkTestSupport.setHybridCredentials();
        try {
            Result<InvoiceStatus, PPError<PaymentErrors>> hybrid = new Result<>();
            tm.doCashOrCheckRefund(invoiceId, hybrid);
            assertNull(hybrid.await().error);
            // The returned status names the refunded invoice, which is the one from the cash
            // payment.
            assertEquals(invoiceId, hybrid.value.getInvoiceId());

            // The invoice is refunded now, so a second refund is refused.
            Result<InvoiceStatus, PPError<PaymentErrors>> again = new Result<>();
            tm.doCashOrCheckRefund(invoiceId, again);
            assertNotNull(again.await().error);
            assertEquals("600018", again.error.getDetailErrorCode());
        } finally {
            assertNotNull(SdkTestSupport.setOAuthCredentials());
        }
    }

    // The receipt goes by e-mail or SMS; without a record or invoice the handler hears why.
    @Test
    public void receiptGoesToTheGivenEmailOrPhone() {
        TransactionRecord paid = keyedPayment(DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("9.50"))).getTransactionRecord();

        Result<Boolean, PPError<SendReceiptErrors>> email = new Result<>();
        // The same record gets two receipts, and the form of the destination picks the channel.
        // The stub keeps the last destination and request body for checking.
        tm.sendReceipt(paid, "pat@customer.example", SendReceiptTransactionType.SaleTransaction, email);
        assertNull(email.await().error);
        assertEquals("pat@customer.example", backend.lastReceiptTo());
        assertTrue(backend.lastBody("/sendReceipt").contains("\"email\""));

        Result<Boolean, PPError<SendReceiptErrors>> sms = new Result<>();
        tm.sendReceipt(paid, "4085550199", SendReceiptTransactionType.SaleTransaction, sms);
        assertNull(sms.await().error);
        assertEquals("4085550199", backend.lastReceiptTo());
        assertTrue(backend.lastBody("/sendReceipt").contains("\"phoneNumber\""));
        // A receipt sent to a phone number must not also carry an e-mail field.
        assertFalse(backend.lastBody("/sendReceipt").contains("\"email\""));

        Result<Boolean, PPError<SendReceiptErrors>> noRecord = new Result<>();
        // The casts pick between the record and invoice overloads of sendReceipt. Each null
        // reaches the handler as BadConfiguration; a throw would fail the test instead.
        tm.sendReceipt((TransactionRecord) null, "pat@customer.example", SendReceiptTransactionType.SaleTransaction, noRecord);
        assertEquals(SendReceiptErrors.BadConfiguration, noRecord.await().error.getErrorCode());
        Result<Boolean, PPError<SendReceiptErrors>> noInvoice = new Result<>();
        tm.sendReceipt((Invoice) null, "pat@customer.example", SendReceiptTransactionType.SaleTransaction, noInvoice);
        assertEquals(SendReceiptErrors.BadConfiguration, noInvoice.await().error.getErrorCode());
    }
}
