package com.paypal.merchant.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.paypal.merchant.sdk.domain.Credentials;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.stubs.MerchantBackend;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared start for the tests: the SDK inits once per process, so every test class uses one
 * back-end stand-in and one signed-in merchant.
 */
public final class SdkTestSupport {
    private static MerchantBackend backend;
    private static Merchant merchant;

    private SdkTestSupport() {}

    /** Starts the back-end stand-in and inits the SDK against it, once. */
    public static synchronized MerchantBackend init() throws Exception {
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
            Result<Merchant, PPError<MerchantManager.MerchantErrors>> r = new Result<>();
            PayPalHereSDK.setCredentials(new Credentials("test-access-token", (Credentials.ExpiredAccessTokenHandler) token -> { }), r);
            merchant = r.await().value;
        }
        return PayPalHereSDK.getMerchantManager().getActiveMerchant();
    }

    /** Runs the main looper until the condition holds, as the host app's main thread would. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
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
