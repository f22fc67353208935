/*
 * Drives payments, refunds, receipts and reader setup through the SDK's own activities under
 * Robolectric. The test acts as cashier and customer on the screens, with a simulated audio-jack
 * swiper and simulated chip readers, and checks results on a stubbed merchant back-end. Each flow
 * starts from a plain host activity: a transaction manager call starts an SDK screen, and next()
 * picks up each started intent in turn, asserts its class and builds that screen so the flow can
 * continue. Dialogs are found by polling for a title, and every flow passes a Result that is
 * awaited for the value or error the SDK reports. Readers are switched on or connected inside try
 * blocks and disconnected in finally, so the next reader starts with none connected.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.TRACK1;
import static com.paypal.merchant.sdk.SdkTestSupport.TRACK2;
import static com.paypal.merchant.sdk.SdkTestSupport.backendInvoice;
import static com.paypal.merchant.sdk.SdkTestSupport.dec;
import static com.paypal.merchant.sdk.SdkTestSupport.plugHeadset;
import static com.paypal.merchant.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinConnectionStatus;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinSoftwareUpdateStatus;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinStatusResponse;
import com.paypal.merchant.sdk.SdkTestSupport.HostController;
import com.paypal.merchant.sdk.SdkTestSupport.Result;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentType;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.ui.SDKRefundActivity;
import com.paypal.merchant.sdk.internal.ui.checkin.CheckinPaymentActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVDeviceConnectActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVDeviceUpdateActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVPaymentActivity;
import com.paypal.merchant.sdk.internal.ui.emv.EMVRefundActivity;
import com.paypal.merchant.sdk.internal.ui.receipts.receiptoptions.ReceiptOptionsActivity;
import com.paypal.merchant.sdk.internal.ui.receipts.sendreceipt.SendReceiptActivity;
import com.paypal.merchant.sdk.internal.ui.signature.SignatureActivity;
import com.paypal.merchant.sdk.internal.ui.swipe.SwipePaymentActivity;
import com.paypal.merchant.sdk.stubs.ChipReader;
import com.paypal.merchant.sdk.stubs.MerchantBackend;
import com.syvivia.mobile.android.scra.AudioJackSwiper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Payments and refunds through the SDK's own screens, as a cashier and customer use them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Runs after every test, passed or failed, through the shared support code.
     */
    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }

    private MerchantBackend backend;
    private TransactionManager tm;
    private Activity host;
    private HostController controller;

    @Before
    public void setUp() throws Exception {
        backend = SdkTestSupport.init();
        SdkTestSupport.signIn();
        tm = PayPalHereSDK.getTransactionManager();
        // A bare activity that the SDK screens start from; the controller built around it is
        // passed to beginPayment and beginRefund.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new HostController(host);
    }

    // Swipe -> payment -> signature -> receipt options -> e-mail receipt.
    @Test
    public void swipePaymentWithSdkScreens() throws Exception {
        // 28.00 is above the 25.00 signature limit named further down, so this swipe goes through
        // the signature screen before the receipt options.
        Invoice invoice = beginPayment(dec("28.00"));
        Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
        // Plugs the headset in for the swiper and unplugs it in finally, so later tests start
        // unplugged even if this one fails.
        plugHeadset(true);
        try {
            tm.processPaymentWithSDKUI(PaymentType.CardReader, paid);
            SwipePaymentActivity swipe = next(host, SwipePaymentActivity.class);

            AudioJackSwiper.swipe(TRACK1, TRACK2);
            // A readable swipe at this amount leads to the signature screen, whose Done button
            // stays disabled until something is drawn.
            SignatureActivity sign = next(swipe, SignatureActivity.class);
            View done = sign.findViewById(R.id.ab_right_button);
            assertFalse(done.isEnabled());
            View canvas = sign.findViewById(R.id.signature);
            // Down, move and up on the canvas make one stroke, which is enough to enable Done.
            touch(canvas, MotionEvent.ACTION_DOWN, 20, 40);
            touch(canvas, MotionEvent.ACTION_MOVE, 120, 60);
            touch(canvas, MotionEvent.ACTION_UP, 200, 30);
            assertTrue(done.isEnabled());
            done.performClick();

            ReceiptOptionsActivity options = next(sign, ReceiptOptionsActivity.class);
            options.findViewById(R.id.id_email_button).performClick();
            // The e-mail option starts the send screen for a result. Robolectric records the start
            // but does not launch the screen, so the test builds it from that intent and later
            // passes its result back to the options screen with receiveResult.
            Intent sendIntent = shadowOf(options).getNextStartedActivityForResult().intent;
            SendReceiptActivity send = Robolectric.buildActivity(SendReceiptActivity.class, sendIntent).setup().get();
            EditText sendTo = send.findViewById(R.id.send_location);
            assertEquals("", sendTo.getText().toString()); // the invoice's placeholder buyer is not offered
            sendTo.setText("pat@customer.example");
            send.findViewById(R.id.ab_right_button).performClick();
            waitFor(send::isFinishing);
            assertEquals("pat@customer.example", backend.lastReceiptTo());
            // The payment handler is awaited only after the options screen has this result; at
            // that point it reports the receipt as sent.
            shadowOf(options).receiveResult(sendIntent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

            assertNull(paid.await().error);
            assertTrue(paid.value.isReceiptSent());
            String paymentId = paid.value.getTransactionRecord().getTransactionId();
            assertNotNull(paymentId);
            assertTrue(options.isFinishing());
            JSONObject held = backendInvoice(invoice.getId());
            assertEquals("PAID", held.getString("status"));
            // compareTo ignores scale, so a back-end total written as 28 or 28.0 still matches
            // 28.00.
            assertEquals(0, dec("28.00").compareTo(new BigDecimal(held.getString("total"))));
            // The payment request body kept by the stub must carry a non-empty signature, the
            // stroke drawn above.
            assertFalse(new JSONObject(backend.lastBody("/payment/" + paymentId)).getString("signature").isEmpty());
        } finally {
            plugHeadset(false);
        }
    }

    // The swipe screen's refusals: an amount under the merchant's card minimum (1.00) is refused on a
    // dialog; a swipe that cannot be read leaves the screen waiting for the next swipe. Under the
    // merchant's signature limit (25.00) the paid swipe goes straight to the receipt options.
    @Test
    public void swipeScreenRefusals() throws Exception {
        // 0.50 is below the 1.00 card minimum, so the swipe screen shows the amount-too-low
        // dialog, and its positive button ends the payment with AmountTooLow. No headset is needed
        // for this case.
        Invoice small = beginPayment(dec("0.50"));
        Result<PaymentResponse, PPError<PaymentErrors>> refused = new Result<>();
        tm.processPaymentWithSDKUI(PaymentType.CardReader, refused);
        SwipePaymentActivity tooLow = next(host, SwipePaymentActivity.class);
        dialog(tooLow.getString(R.string.sdk_dlg_title_amount_too_low), 5000).findViewById(R.id.sdk_dialog_positive_button).performClick();
        assertEquals(PaymentErrors.AmountTooLow, refused.await().error.getErrorCode());
        assertTrue(tooLow.isFinishing());
        // The refused invoice is marked FAILURE and still has no id.
        assertEquals(Invoice.Status.FAILURE, small.getStatus());
        assertNull(small.getId());

        Invoice invoice = beginPayment(dec("12.40"));
        Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
        plugHeadset(true);
        try {
            tm.processPaymentWithSDKUI(PaymentType.CardReader, paid);
            SwipePaymentActivity swipe = next(host, SwipePaymentActivity.class);
            // This first track lacks the rest of TRACK1 and cannot be read. After the main looper
            // is idled, no screen has been started, the swipe screen stays open and the invoice
            // still has no id.
            AudioJackSwiper.swipe("%B4111111111111111^DOE/JOHN", TRACK2);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(swipe).peekNextStartedActivity());
            assertFalse(swipe.isFinishing());
            assertNull(invoice.getId());

            AudioJackSwiper.swipe(TRACK1, TRACK2);
            // 12.40 is under the 25.00 signature limit, so the good swipe leads straight to the
            // receipt options with no signature screen.
            assertFalse(next(swipe, ReceiptOptionsActivity.class).isFinishing());
            assertEquals("PAID", backendInvoice(invoice.getId()).getString("status"));
        } finally {
            plugHeadset(false);
        }
    }

    // Chip-and-PIN through the SDK's screens for this US merchant: a chip card with online PIN,
    // a contactless tap, and a tip keyed on the reader before a card with two applications.
    @Test
    public void chipPaymentsWithSdkScreens() throws Exception {
        // A reader with config version 2 connects ConnectedAndReady, so payments can start at
        // once; finally disconnects it whatever happens.
        ChipReader reader = connectReader("PayPal 4B06", "2", ChipAndPinConnectionStatus.ConnectedAndReady);
        try {
            Invoice chip = beginPayment(dec("64.00"));
            Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
            tm.processPaymentWithSDKUI(PaymentType.CardReader, paid);
            EMVPaymentActivity screen = next(host, EMVPaymentActivity.class);
            // Each reader step waits until the simulated reader shows the expected prompt, then
            // acts.
            waitFor(reader::waitingForTap);
            reader.insertCard();
            waitFor(reader::askingForPin);
            reader.enterPin("1234");
            waitFor(() -> "APPROVED".equals(reader.outcome()));
            reader.removeCard();
            noReceipt(next(screen, ReceiptOptionsActivity.class));
            assertNull(paid.await().error);
            assertEquals("PAID", backendInvoice(chip.getId()).getString("status"));

            Invoice tap = beginPayment(dec("12.00"));
            Result<PaymentResponse, PPError<PaymentErrors>> tapped = new Result<>();
            tm.processPaymentWithSDKUI(PaymentType.CardReader, tapped);
            screen = next(host, EMVPaymentActivity.class);
            waitFor(reader::waitingForTap);
            // A contactless tap at 12.00 is not asked for a PIN here; the reader's outcome is
            // checked as APPROVED once the handler completes.
            reader.tapCard();
            noReceipt(next(screen, ReceiptOptionsActivity.class));
            assertNull(tapped.await().error);
            assertEquals("APPROVED", reader.outcome());
            assertEquals("PAID", backendInvoice(tap.getId()).getString("status"));

            // The customer keys a 5.00 tip on the reader, then inserts a card with two applications and takes the second.
            HostController tipping = new HostController(host) {
                @Override public TipPromptOptions shouldPromptForTips() { return TipPromptOptions.AMOUNT; }
            };
            Invoice tipped = DomainFactory.newInvoiceWithFixedAmountItem(dec("20.00"));
            tm.beginPayment(tipped, tipping);
            Result<PaymentResponse, PPError<PaymentErrors>> withTip = new Result<>();
            tm.processPaymentWithSDKUI(PaymentType.CardReader, withTip);
            screen = next(host, EMVPaymentActivity.class);
            waitFor(() -> tipping.display == TransactionController.PresentedReaderDisplay.PROMPTING_FOR_TIP);
            // Enter at the tip prompt opens number entry. Then 5 is keyed and confirmed, the SDK
            // reports TIP_ENTERED, and a last Enter moves on to waiting for the card.
            reader.pressEnter();
            waitFor(reader::askingForNumber);
            reader.pressKeys("5");
            reader.pressEnter();
            waitFor(() -> tipping.display == TransactionController.PresentedReaderDisplay.TIP_ENTERED);
            reader.pressEnter();
            waitFor(reader::waitingForTap);
            // A card with two applications makes the SDK show a list dialog. Index 1 is the second
            // item, so VISA DEBIT is taken, as the reader confirms before the PIN.
            reader.insertCard("VISA CREDIT", "VISA DEBIT");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            waitFor(reader::askingForPin);
            assertEquals("VISA DEBIT", reader.application());
            reader.enterPin("1234");
            waitFor(() -> "APPROVED".equals(reader.outcome()));
            reader.removeCard();
            noReceipt(next(screen, ReceiptOptionsActivity.class));
            assertNull(withTip.await().error);
            // The 20.00 invoice plus the 5.00 tip gives the 25.00 total the back-end holds.
            assertEquals(0, dec("25.00").compareTo(new BigDecimal(backendInvoice(tipped.getId()).getString("total"))));
        } finally {
            disconnect(reader);
        }
    }

    // A card refund through the refund screen; the customer wants no receipt.
    @Test
    public void cardRefundWithSdkScreens() throws Exception {
        // Pays 16.00 by keyed card so there is a payment to refund through the screen.
        TransactionRecord payment = SdkTestSupport.keyedPayment(DomainFactory.newInvoiceWithFixedAmountItem(dec("16.00"))).getTransactionRecord();
        tm.beginRefund(payment, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> refunded = new Result<>();
        tm.processRefund(dec("6.00"), refunded);
        SDKRefundActivity refund = next(host, SDKRefundActivity.class);

        // For a card refund, the refund screen goes on to the receipt options without input, and
        // the title reads as a successful refund.
        ReceiptOptionsActivity options = next(refund, ReceiptOptionsActivity.class);
        assertEquals(options.getString(R.string.sdk_actvy_receipt_title_refund_success),
                ((TextView) options.findViewById(R.id.payment_complete_title)).getText().toString());
        noReceipt(options);
        assertNull(refunded.await().error);
        assertFalse(refunded.value.isReceiptSent());
        String refundId = refunded.value.getTransactionRecord().getTransactionId();
        assertNotNull(refundId);
        assertFalse(payment.getTransactionId().equals(refundId));

        // 10.00 is left to refund, so the back-end refuses 10.01.
        Result<TransactionRecord, PPError<PaymentErrors>> over = new Result<>();
        tm.doRefund(payment, dec("10.01"), over);
        assertEquals("600002", over.await().error.getDetailErrorCode());
    }

    // Chip refund: a chip-and-PIN payment refunded through the EMV refund screen, the customer's card not at hand.
    @Test
    public void chipRefundWithSdkScreens() throws Exception {
        // The sale runs on this reader, which is disconnected before the refund is taken.
        ChipReader reader = connectReader("PayPal 4B03", "2", ChipAndPinConnectionStatus.ConnectedAndReady);
        TransactionRecord payment;
        try {
            payment = chipSale(reader, dec("42.00"));
        } finally {
            disconnect(reader);
        }
        // The card stays in that reader after the sale; the refund is taken on another one, its slot empty.
        reader = connectReader("PayPal 4B04", "2", ChipAndPinConnectionStatus.ConnectedAndReady);
        try {
            tm.beginRefund(payment, controller);
            Result<PaymentResponse, PPError<PaymentErrors>> refunded = new Result<>();
            tm.processRefund(dec("42.00"), refunded);
            EMVRefundActivity refund = next(host, EMVRefundActivity.class);
            // The refund screen asks how to refund. Its negative button is the without-card
            // option, checked by its label before it is pressed.
            AlertDialog options = dialog(refund.getString(R.string.sdk_alert_dialog_refund_options_title), 5000);
            Button withoutCard = options.findViewById(R.id.sdk_dialog_negative_button);
            assertEquals(refund.getString(R.string.sdk_alert_dialog_refund_option_with_out_card), withoutCard.getText().toString());
            withoutCard.performClick();

            noReceipt(next(refund, ReceiptOptionsActivity.class));
            assertNull(refunded.await().error);
            assertNotNull(refunded.value.getTransactionRecord().getTransactionId());
            Result<TransactionRecord, PPError<PaymentErrors>> again = new Result<>();
            // The full 42.00 was refunded, so even 0.01 more is refused.
            tm.doRefund(payment, dec("0.01"), again);
            assertEquals("600002", again.await().error.getDetailErrorCode());
        } finally {
            disconnect(reader);
        }
    }

    // Cash refund: a cash payment refunded through the refund screen (session credentials: the
    // OAuth back-end refuses cash refunds).
    @Test
    public void cashRefundWithSdkScreens() throws Exception {
        Invoice invoice = beginPayment(dec("8.00"));
        Result<PaymentResponse, PPError<PaymentErrors>> cash = new Result<>();
        // The cash payment is taken under OAuth; only the refund below needs the hybrid
        // credentials.
        tm.processPayment(PaymentType.Cash, controller, cash);
        TransactionRecord payment = cash.await().value.getTransactionRecord();
        SdkTestSupport.setHybridCredentials();
        try {
            tm.beginRefund(payment, controller);
            Result<InvoiceStatus, PPError<PaymentErrors>> refunded = new Result<>();
            // Works on the refund begun just above and reports an InvoiceStatus rather than a
            // PaymentResponse.
            tm.processCashOrCheckRefund(dec("8.00"), refunded);
            noReceipt(next(next(host, SDKRefundActivity.class), ReceiptOptionsActivity.class));
            assertNull(refunded.await().error);
            assertEquals(invoice.getId(), refunded.value.getInvoiceId());

            tm.beginRefund(payment, controller);
            Result<InvoiceStatus, PPError<PaymentErrors>> zero = new Result<>();
            // A zero amount is refused by the refund screen: it closes at once and the handler
            // gets InvalidRefundAmount.
            tm.processCashOrCheckRefund(BigDecimal.ZERO, zero);
            assertTrue(next(host, SDKRefundActivity.class).isFinishing());
            assertEquals(PaymentErrors.InvalidRefundAmount, zero.await().error.getErrorCode());
        } finally {
            // Switches back to OAuth credentials even if the test fails, and requires the switch
            // to return a value.
            assertNotNull(SdkTestSupport.setOAuthCredentials());
        }
    }

    // The refund screen's checks: nothing to refund, no payment to refund, more than is left.
    @Test
    public void refundScreenRefusals() throws Exception {
        TransactionRecord payment = SdkTestSupport.keyedPayment(DomainFactory.newInvoiceWithFixedAmountItem(dec("9.00"))).getTransactionRecord();
        tm.beginRefund(payment, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> zero = new Result<>();
        tm.processRefund(BigDecimal.ZERO, zero);
        // Each refusal starts the refund screen, which closes at once and reports its reason to
        // the handler.
        assertTrue(next(host, SDKRefundActivity.class).isFinishing());
        assertEquals(PaymentErrors.InvalidRefundAmount, zero.await().error.getErrorCode());

        // A null payment record is reported as InvalidTransactionRecord; it does not throw.
        tm.beginRefund(null, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> none = new Result<>();
        tm.processRefund(dec("1.00"), none);
        assertTrue(next(host, SDKRefundActivity.class).isFinishing());
        assertEquals(PaymentErrors.InvalidTransactionRecord, none.await().error.getErrorCode());

        tm.beginRefund(payment, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> over = new Result<>();
        // 9.01 is 0.01 more than the 9.00 paid, so the back-end refuses it and the screen offers
        // to try again.
        tm.processRefund(dec("9.01"), over);
        SDKRefundActivity refund = next(host, SDKRefundActivity.class);
        // "Try again" sends the refund once more; refused again, the cashier gives up.
        dialog(refund.getString(R.string.sdk_try_again), 5000).findViewById(R.id.sdk_dialog_positive_button).performClick();
        // The negative button on the second dialog ends the refund. The handler then gets the
        // back-end's detail code and the screen closes.
        dialog(refund.getString(R.string.sdk_try_again), 5000).findViewById(R.id.sdk_dialog_negative_button).performClick();
        assertEquals("600002", over.await().error.getDetailErrorCode());
        assertTrue(refund.isFinishing());

        // Opened again with no payment or refund under way, the screen closes at once.
        tm.cancelPayment();
        assertTrue(Robolectric.buildActivity(SDKRefundActivity.class).setup().get().isFinishing());
    }

    // The receipt screens: leaving the send screen keeps the options open; no Send for a malformed
    // e-mail address; a text receipt goes to the country code and number.
    @Test
    public void receiptScreens() throws Exception {
        TransactionRecord payment = SdkTestSupport.keyedPayment(DomainFactory.newInvoiceWithFixedAmountItem(dec("7.00"))).getTransactionRecord();
        tm.beginRefund(payment, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> refunded = new Result<>();
        // A full 7.00 refund is used here only to reach the receipt options screen.
        tm.processRefund(dec("7.00"), refunded);
        ReceiptOptionsActivity options = next(next(host, SDKRefundActivity.class), ReceiptOptionsActivity.class);

        options.findViewById(R.id.id_email_button).performClick();
        Intent emailIntent = shadowOf(options).getNextStartedActivityForResult().intent;
        SendReceiptActivity email = Robolectric.buildActivity(SendReceiptActivity.class, emailIntent).setup().get();
        ((EditText) email.findViewById(R.id.send_location)).setText("pat@customer");
        assertFalse(email.findViewById(R.id.ab_right_button).isEnabled());
        // The back button closes the send screen. When its result is passed back, the options
        // screen stays open for another choice.
        email.findViewById(R.id.ab_left_image).performClick();
        assertTrue(email.isFinishing());
        shadowOf(options).receiveResult(emailIntent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertFalse(options.isFinishing());

        options.findViewById(R.id.id_text_button).performClick();
        Intent textIntent = shadowOf(options).getNextStartedActivityForResult().intent;
        SendReceiptActivity text = Robolectric.buildActivity(SendReceiptActivity.class, textIntent).setup().get();
        // The text screen starts with country code +1. The back-end receives the code and number
        // joined by a hyphen, as in +1-4085550199.
        assertEquals("+1", ((EditText) text.findViewById(R.id.country_code)).getText().toString());
        ((EditText) text.findViewById(R.id.send_location)).setText("4085550199");
        text.findViewById(R.id.ab_right_button).performClick();
        waitFor(text::isFinishing);
        assertEquals("+1-4085550199", backend.lastReceiptTo());
        shadowOf(options).receiveResult(textIntent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        // After the text receipt is sent, the refund handler completes with receiptSent true and
        // the options screen closes.
        assertTrue(refunded.await().value.isReceiptSent());
        assertTrue(options.isFinishing());
    }

    // A checked-in customer's tab paid through the check-in payment screen.
    @Test
    public void checkinPaymentWithSdkScreens() throws Exception {
        // A checked-in customer with an open tab, made by the support code, is who the check-in
        // payment charges.
        CheckedInClient client = SdkTestSupport.customerWithOpenTab();

        Invoice invoice = beginPayment(dec("11.75"));
        Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
        // The check-in screen takes the payment with no cashier input and goes on to the receipt
        // options.
        tm.processCheckinPaymentWithSDKUI(client, controller, paid);
        CheckinPaymentActivity checkin = next(host, CheckinPaymentActivity.class);

        ReceiptOptionsActivity options = next(checkin, ReceiptOptionsActivity.class);
        noReceipt(options);
        assertNull(paid.await().error);
        assertNotNull(paid.value.getTransactionRecord().getTransactionId());
        // The record's invoice id must equal the id the invoice itself now has.
        assertEquals(invoice.getId(), paid.value.getTransactionRecord().getPayPalInvoiceId());
        assertEquals("PAID", backendInvoice(invoice.getId()).getString("status"));
    }

    // The connect screen connects a reader with old config files and goes on to the software
    // update screen, and once closed no longer hears the reader; a device that is no reader ends
    // the connect screen with ErrorUnknownCardReader.
    @Test
    public void readerConnectAndSoftwareUpdateScreens() throws Exception {
        // The reader is switched on but not connected, with config version 1, so the connect
        // through the screen below leads to an update to version 2.
        ChipReader reader = switchOnReader("PayPal 4B01", "1");
        Result<BluetoothDevice, PPError<ChipAndPinConnectionStatus>> connected = new Result<>();
        try {
            // Given the host activity, this overload starts the connect screen from the host. The
            // test builds that screen itself and keeps its ActivityController so it can destroy
            // the screen later.
            PayPalHereSDK.getCardReaderManager().connectToDevice(host, reader.device(), connected);
            waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
            ActivityController<EMVDeviceConnectActivity> connecting = Robolectric.buildActivity(
                    EMVDeviceConnectActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            EMVDeviceConnectActivity connect = connecting.get();
            EMVDeviceUpdateActivity screen = next(connect, EMVDeviceUpdateActivity.class);
            // The success dialog is given up to 60 seconds to appear.
            AlertDialog done = dialog(screen.getString(R.string.sdk_actvy_sw_upd_title_successful), 60000);
            done.findViewById(R.id.sdk_dialog_positive_button).performClick();
            assertEquals(reader.device(), connected.await().value);
            assertTrue(screen.isFinishing());
            assertTrue(connect.isFinishing());
            // Pauses, stops and destroys the connect screen, so it is gone before the reader is
            // switched off below.
            connecting.pause().stop().destroy();
            // Every config file on the reader must now be at version 2; the key names the file if
            // the assertion fails.
            for (Map.Entry<String, String> config : reader.configs().entrySet()) {
                assertEquals(config.getKey(), "2", config.getValue());
            }
            assertEquals(CardReaderManager.CardReaderSoftwareUpdateStatus.NoUpdateRequired,
                    ((CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager()).getCardReaderSoftwareUpdateStatus());
        } finally {
            disconnect(reader);
        }
        // the closed connect screen no longer hears the reader go
        shadowOf(Looper.getMainLooper()).idle();
        // The handler's error stays null after the reader goes.
        assertNull(connected.error);

        // A device that the connect screen does not accept as a card reader.
        ChipReader speaker = switchOnReader("Speaker 4B07", "2");
        try {
            Result<BluetoothDevice, PPError<ChipAndPinConnectionStatus>> refused = new Result<>();
            PayPalHereSDK.getCardReaderManager().connectToDevice(host, speaker.device(), refused);
            EMVDeviceConnectActivity connect = next(host, EMVDeviceConnectActivity.class);
            assertEquals(ChipAndPinConnectionStatus.ErrorUnknownCardReader, refused.await().error.getErrorCode());
            assertTrue(connect.isFinishing());
        } finally {
            // Switched off without the wait that disconnect adds.
            speaker.switchOff();
        }
    }

    // The update screen's refusals: a reader on battery below 20%, and no reader connected.
    @Test
    public void softwareUpdateScreenRefusals() throws Exception {
        // Config version 1 leaves the connection at ErrorSoftwareUpdateRequired, so an update can
        // be requested.
        ChipReader reader = connectReader("PayPal 4B05", "1", ChipAndPinConnectionStatus.ErrorSoftwareUpdateRequired);
        try {
            // 12% is below the 20% battery floor for updates.
            reader.setBattery(12, true);
            Result<Boolean, PPError<ChipAndPinSoftwareUpdateStatus>> low = new Result<>();
            PayPalHereSDK.getCardReaderManager().initiateSoftwareUpdate(host, reader.device(), low);
            EMVDeviceUpdateActivity screen = next(host, EMVDeviceUpdateActivity.class);
            // The failure dialog is given up to 15 seconds and must carry the low-battery message.
            AlertDialog refused = dialog(screen.getString(R.string.sdk_actvy_sw_upd_title_failure), 15000);
            assertEquals(screen.getString(R.string.sdk_actvy_sw_upd_msg_low_battery),
                    ((TextView) refused.findViewById(R.id.sdk_dialog_message)).getText().toString());
            refused.findViewById(R.id.sdk_dialog_positive_button).performClick();
            assertEquals(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedLowBattery, low.await().error.getErrorCode());
            // contact.cfg is still at version 1, so the refused update changed nothing on the
            // reader.
            assertEquals("1", reader.configs().get("contact.cfg"));
        } finally {
            disconnect(reader);
        }

        Result<Boolean, PPError<ChipAndPinSoftwareUpdateStatus>> gone = new Result<>();
        // Asked again with the same device object after the disconnect, the update screen reports
        // the reader as disconnected and closes.
        PayPalHereSDK.getCardReaderManager().initiateSoftwareUpdate(host, reader.device(), gone);
        EMVDeviceUpdateActivity screen = next(host, EMVDeviceUpdateActivity.class);
        assertEquals(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedReaderDisconnected, gone.await().error.getErrorCode());
        assertTrue(screen.isFinishing());
    }

    /** A new invoice of one item at the amount, its payment begun with the host's controller. */
    private Invoice beginPayment(BigDecimal amount) {
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(amount);
        // Returns the invoice so tests can read the id and status it gets once paid.
        tm.beginPayment(invoice, controller);
        return invoice;
    }

    /** A chip-and-PIN sale with the app's own screen: the card goes in, PIN 1234, online approval, finalize. */
    private TransactionRecord chipSale(ChipReader reader, BigDecimal amount) throws Exception {
        // The invoice is not kept; the returned record carries what the refund needs.
        beginPayment(amount);
        // The card goes in and the PIN is entered first. Then processPayment runs with the test's
        // controller, with no SDK screen.
        SdkTestSupport.insertChipCardAndEnterPin(reader, amount, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
        tm.processPayment(PaymentType.CardReader, controller, paid);
        assertNull(paid.await().error);
        waitFor(() -> "APPROVED".equals(reader.outcome()));
        Result<PaymentResponse, PPError<PaymentErrors>> done = new Result<>();
        // finalizePayment is called with a null second argument. The finalized record must show
        // the card as read from the chip.
        tm.finalizePayment(paid.value.getTransactionRecord(), null, done);
        assertNull(done.await().error);
        assertEquals(SecureCreditCard.DataSourceType.MIURA_CHIP, done.value.getTransactionRecord().getSecureCreditCard().getDataSourceType());
        return done.value.getTransactionRecord();
    }

    /** Switches on a chip-and-PIN reader with up-to-date OS and MPI, Bluetooth on. */
    private static ChipReader switchOnReader(String name, String configVersion) throws Exception {
        // Bluetooth is switched on for the connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowBluetoothDevice.reset(); // Robolectric keeps one socket for all devices: a fresh one for this reader
        // The serial is PP000000 plus the last four characters of the name, so PayPal 4B06 gives
        // PP0000004B06.
        ChipReader reader = new ChipReader(name, "PP000000" + name.substring(name.length() - 4), "7-10", "1-60", configVersion);
        reader.switchOn();
        return reader;
    }

    /** Switches on a chip-and-PIN reader with up-to-date OS and MPI and connects it; the connection ends as given. */
    private static ChipReader connectReader(String name, String configVersion, ChipAndPinConnectionStatus expected) throws Exception {
        ChipReader reader = switchOnReader(name, configVersion);
        // onCompleted stores the error object, which carries the final status even for
        // ConnectedAndReady. The wait needs it to be non-null and ignores the other callbacks.
        AtomicReference<PPError<ChipAndPinConnectionStatus>> done = new AtomicReference<>();
        PayPalHereSDK.getCardReaderManager().connectToDevice(reader.device(),
                new ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<ChipAndPinConnectionStatus>>() {
                    @Override public void onInitiated(ChipAndPinStatusResponse r, PPError<ChipAndPinConnectionStatus> e) { }
                    @Override public void onStatusUpdated(ChipAndPinStatusResponse r, PPError<ChipAndPinConnectionStatus> e) { }
                    @Override public void onCompleted(ChipAndPinStatusResponse r, PPError<ChipAndPinConnectionStatus> e) { done.set(e); }
                });
        waitFor(() -> done.get() != null);
        assertEquals(expected, done.get().getErrorCode());
        return reader;
    }

    private static void disconnect(ChipReader reader) throws Exception {
        reader.switchOff();
        // Waits until the manager no longer reports a reader connected, so the next connect starts
        // with none.
        waitFor(() -> !((CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager()).isMiuraReaderConnected());
    }

    /** The SDK dialog on screen with this title, waited for up to the given time. */
    private static AlertDialog dialog(String title, long millis) throws InterruptedException {
        // Polls every 5 ms, idling the main looper so the dialog can appear, until the latest
        // dialog shows the title or time runs out. The assert then names the missing title.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !hasTitle(ShadowAlertDialog.getLatestAlertDialog(), title)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog " + title, hasTitle(shown, title));
        return shown;
    }

    private static boolean hasTitle(AlertDialog dialog, String title) {
        // A missing or hidden dialog never matches, so an earlier dialog that was dismissed with
        // the same title is not returned.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView shown = dialog.findViewById(R.id.sdk_dialog_title);
        return shown != null && title.equals(shown.getText().toString());
    }

    /** Taps "No receipt", the last of the receipt screen's option rows. */
    private static void noReceipt(ReceiptOptionsActivity options) {
        ViewGroup rows = options.findViewById(R.id.id_options_layout);
        // The last row must be labelled as the no-receipt option before it is pressed, and
        // pressing it must close the options screen.
        TextView last = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.id_receipt_options_button);
        assertEquals(options.getString(R.string.sdk_actvy_receipt_option_no_receipt), last.getText().toString());
        last.performClick();
        assertTrue(options.isFinishing());
    }

    /** The activity the given one started next, of the expected class, built and shown. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits for the start, takes the intent, checks the class it targets and runs the new
        // activity through setup, because Robolectric records started activities without launching
        // them.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A finger on the view at (x, y). */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; recycle returns the event to
        // the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
