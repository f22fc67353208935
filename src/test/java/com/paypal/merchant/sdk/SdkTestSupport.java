package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Credentials;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.ManualEntryCardData;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SDKReceiptScreenOptions;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.service.ServiceInterfaceVolleyImpl;
import com.paypal.merchant.sdk.stubs.ChipReader;
import com.paypal.merchant.sdk.stubs.MerchantBackend;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared start for the tests: the SDK inits once per process, so every test class uses one
 * back-end stand-in and one signed-in merchant. Also the app's and the customer's parts the
 * job tests share.
 */
public final class SdkTestSupport {
    /** The swiped card's tracks: a Visa card of JOHN DOE. */
    public static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000?";
    public static final String TRACK2 = ";4111111111111111=2512101000000?";

    private static MerchantBackend backend;
    private static Merchant merchant;

    private SdkTestSupport() {}

    /** Starts the back-end stand-in and inits the SDK against it, once. */
    public static synchronized MerchantBackend init() throws Exception {
        finishDroppedDeliveries();
        if (backend == null) {
            backend = new MerchantBackend();
            backend.start();
            PayPalHereSDK.setOptionalServerList("{\"Local\":\"" + backend.baseUrl() + "\"}");
            PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "Local");
            // init runs once per process: when another host part inited first, select our server here
            PayPalHereSDK.setServerName("Local");
        }
        return backend;
    }

    /** init() plus OAuth credentials, once; returns the merchant active now. */
    public static synchronized Merchant signIn() throws Exception {
        init();
        if (merchant == null) {
            merchant = setOAuthCredentials();
        }
        return PayPalHereSDK.getMerchantManager().getActiveMerchant();
    }

    /** Sets the merchant's OAuth credentials and returns the merchant the SDK made active with them. */
    public static Merchant setOAuthCredentials() {
        Result<Merchant, PPError<MerchantManager.MerchantErrors>> r = new Result<>();
        PayPalHereSDK.setCredentials(new Credentials("test-access-token", (Credentials.ExpiredAccessTokenHandler) token -> { }), r);
        return r.await().value;
    }

    /** Switches to session (Hybrid) credentials; the SDK calls no handler for these. */
    public static void setHybridCredentials() {
        PayPalHereSDK.setCredentials(new Credentials("test-session-id", (Credentials.ExpiredPrivateTokenHandler) token -> { }), null);
    }

    /**
     * Waits until every request the SDK gave its Volley queue is answered and delivered. Robolectric drops
     * the main looper's pending messages when a test ends, which a device's main thread never does; a
     * dropped delivery would leave Volley parking later requests to the same URL for good. Each test class
     * calls this after each test.
     */
    public static void awaitRequestsAnswered() throws Exception {
        Set<?> inFlight = finishDroppedDeliveries();
        if (inFlight == null) {
            return;
        }
        for (int quietChecks = 0; quietChecks < 2; quietChecks++) {
            waitFor(() -> {
                synchronized (inFlight) {
                    return inFlight.isEmpty();
                }
            });
            Thread.sleep(50);
        }
    }

    /**
     * The SDK's own timer and reader threads can still send a request (e.g. the remote event log) after a
     * test's last wait, and Robolectric then drops its answer with the main looper. Volley marks a request
     * delivered before it posts the answer, so one still in flight once the looper has run twice lost its
     * answer: it is finished as Volley's delivery would have, so later requests to its URL are not parked.
     * Returns the requests in flight, or null before the SDK has a request queue.
     */
    private static Set<?> finishDroppedDeliveries() throws Exception {
        Field queueField = ServiceInterfaceVolleyImpl.class.getDeclaredField("mVolleyRequestQueue");
        queueField.setAccessible(true);
        Object queue = queueField.get(ServiceInterfaceVolleyImpl.getInstance());
        if (queue == null) {
            return null;
        }
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> inFlight = (Set<?>) current.get(queue);
        shadowOf(Looper.getMainLooper()).idle();
        List<Request<?>> delivered = new ArrayList<>();
        synchronized (inFlight) {
            for (Object r : inFlight) {
                if (((Request<?>) r).hasHadResponseDelivered()) {
                    delivered.add((Request<?>) r);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Request<?> r : delivered) {
            boolean lost;
            synchronized (inFlight) {
                lost = inFlight.contains(r);
            }
            if (lost) {
                ReflectionHelpers.callInstanceMethod(r, "finish", ClassParameter.from(String.class, "answer dropped with the looper"));
            }
        }
        return inFlight;
    }

    /** Runs the main looper until the condition holds, as the host app's main thread would. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        waitFor(done, 15000);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void waitFor(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    /** A card the merchant keys in, with CVV 123 and an expiry three years ahead. */
    public static ManualEntryCardData keyedCard(String number) {
        String expiry = String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);
        return DomainFactory.newManualEntryCardData(number, "123", expiry);
    }

    /** Takes a keyed card payment of the invoice; the back-end's record carries the invoice's id. */
    public static PaymentResponse keyedPayment(Invoice invoice) {
        TransactionManager tm = PayPalHereSDK.getTransactionManager();
        AppController controller = new AppController();
        tm.beginPayment(invoice, controller);
        Result<PaymentResponse, PPError<PaymentErrors>> paid = new Result<>();
        tm.processPayment(keyedCard("4111111111111111"), controller, paid);
        assertNull(paid.await().error);
        TransactionRecord record = paid.value.getTransactionRecord();
        assertNotNull(record.getTransactionId());
        assertEquals(invoice.getId(), record.getPayPalInvoiceId());
        return paid.value;
    }

    /**
     * The customer inserts a chip card once the reader is armed for the payment begun, and types PIN 1234
     * when it asks; returns once the SDK holds the card's data.
     */
    public static void insertChipCardAndEnterPin(ChipReader reader, BigDecimal amount, HostController controller) throws Exception {
        TransactionManager tm = PayPalHereSDK.getTransactionManager();
        tm.activateReaderForPayment();
        reader.insertCard();
        waitFor(() -> controller.option == TransactionController.PaymentOption.EMV_Chip);
        tm.initiateEMVTransaction(amount, com.paypal.merchant.sdk.domain.Currency.toCurrency(PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantCurrency()),
                TransactionManager.InitiateTransactionEnum.Sale, false);
        waitFor(reader::askingForPin);
        reader.enterPin("1234");
        waitFor(tm::hasCardData);
    }

    /**
     * Puts the device at 37.3382, -121.8863 (on the location manager of the context the SDK was
     * inited with) and checks the merchant in there; returns the location checked in at.
     */
    public static CheckedInMerchantLocation checkinAtDeviceLocation(String message) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.3382);
        here.setLongitude(-121.8863);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) SDKCore.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Result<Merchant, PPError<MerchantManager.MerchantErrors>> in = new Result<>();
        PayPalHereSDK.getMerchantManager().checkinMerchant(message, in);
        assertNull(in.await().error);
        return in.value.getCheckedInMerchant();
    }

    /** A customer's app opens a tab at the location (the back-end's CustomerCheckin call); returns the tab's id. */
    public static String customerOpensTab(String locationId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(init().baseUrl() + "/CustomerCheckin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-PAYPAL-DEVICE-AUTH-TOKEN", "customer-token");
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"merchantId\":\"" + locationId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(answer).getString("checkinId");
    }

    /**
     * Checks the merchant in at the device's location unless checked in already, and has a customer open
     * a tab there; returns that customer as the SDK's list of checked-in clients gives it.
     */
    public static CheckedInClient customerWithOpenTab() throws Exception {
        MerchantManager mm = PayPalHereSDK.getMerchantManager();
        if (mm.getActiveMerchant().getCheckedInMerchant() == null) {
            checkinAtDeviceLocation("Open for tabs");
        }
        String tabId = customerOpensTab(mm.getActiveMerchant().getCheckedInMerchant().getLocationId());
        Result<List<CheckedInClient>, PPError<MerchantManager.MerchantErrors>> clients = new Result<>();
        mm.getCheckedInClientsList(clients);
        CheckedInClient client = null;
        for (CheckedInClient c : clients.await().value) {
            client = tabId.equals(c.getCheckInId()) ? c : client;
        }
        assertNotNull(client);
        return client;
    }

    /** The invoice as the back-end holds it (merchant API, read directly). */
    public static JSONObject backendInvoice(String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(init().baseUrl() + "/webapps/hereapi/merchant/v1/invoices/" + id).openConnection();
        c.setRequestProperty("Authorization", "Bearer test-access-token");
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The headset jack's sticky broadcast for a plug with a microphone line (the swiper), or for the unplug,
     * delivered before it returns. Robolectric gives every test a new instrumentation, while the SDK's
     * receivers stay registered on the one of the test that inited it (init runs once per process): the
     * broadcast goes out there.
     */
    public static void plugHeadset(boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", plugged ? 1 : 0);
        intent.putExtra("microphone", plugged ? 1 : 0);
        Context sdkContext = SDKCore.getContext();
        Object mainThread = ReflectionHelpers.getField(((ContextWrapper) sdkContext).getBaseContext(), "mMainThread");
        Instrumentation registry = ReflectionHelpers.callInstanceMethod(mainThread, "getInstrumentation");
        ReflectionHelpers.callInstanceMethod(Shadow.extract(registry), "sendStickyBroadcast",
                ClassParameter.from(Intent.class, intent), ClassParameter.from(Context.class, sdkContext));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's part of a payment: no screens of its own, lets every payment go ahead. */
    public static class AppController implements TransactionController {
        @Override public Activity getCurrentActivity() { return null; }
        @Override public TransactionControlAction onPreAuthorize(Invoice invoice, String paymentPayload) { return TransactionControlAction.CONTINUE; }
        @Override public void onPostAuthorize(boolean didAuthFail) { }
        @Override public TipPromptOptions shouldPromptForTips() { return TipPromptOptions.NONE; }
        @Override public void onUserPaymentOptionSelected(PaymentOption option) { }
        @Override public void onUserRefundOptionSelected(PaymentOption option) { }
        @Override public void onReadyToCancelTransaction(CancelTransactionReason reason) { }
        @Override public void onContactlessReaderTimeout(Activity activity, ContactlessReaderTimeoutOptionsHandler handler) { }
        @Override public void onTokenExpired(Activity activity, TokenExpirationHandler handler) { }
        @Override public Bitmap provideSignatureBitmap() { return null; }
        @Override public SDKReceiptScreenOptions getReceiptScreenOptions() { return null; }
        @Override public void onReaderDisplayUpdated(PresentedReaderDisplay display) { }
    }

    /**
     * The app's part for the SDK's screens and the reader: they are started from the app's current activity.
     * Keeps the payment option and the reader display the SDK reports.
     */
    public static class HostController extends AppController {
        private final Activity mActivity;
        public volatile PaymentOption option;
        public volatile PresentedReaderDisplay display;

        public HostController(Activity activity) {
            mActivity = activity;
        }

        @Override public Activity getCurrentActivity() { return mActivity; }

        @Override public void onUserPaymentOptionSelected(PaymentOption selected) { option = selected; }

        @Override public void onReaderDisplayUpdated(PresentedReaderDisplay shown) { display = shown; }
    }

    /** A response handler that keeps what it was called with. */
    public static class Result<T, E> implements DefaultResponseHandler<T, E> {
        public volatile T value;
        public volatile E error;
        private final AtomicReference<Boolean> called = new AtomicReference<>(false);

        @Override public void onSuccess(T response) { value = response; called.set(true); }
        @Override public void onError(E err) { error = err; called.set(true); }

        public Result<T, E> await() {
            waitFor(called::get);
            return this;
        }
    }
}
