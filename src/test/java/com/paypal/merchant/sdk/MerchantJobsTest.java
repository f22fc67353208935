/*
 * Drives the SDK's merchant-side jobs against a MerchantBackend: init and server choice, OAuth
 * sign-in with its account checks, check-in and check-out at a location, and saving and reading
 * preferences. Each test gets the SDK ready through SdkTestSupport, then calls the managers that
 * PayPalHereSDK hands out. Callbacks report into a Result whose await() returns that same Result
 * once it is answered, so later lines read value or error straight off it. The SDK's state is
 * static and shared, so tests that switch servers put the saved name back in a finally block.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.paypal.merchant.sdk.SdkTestSupport.Result;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Credentials;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.Invoice;
import com.paypal.merchant.sdk.internal.InvoiceFactory;
import com.paypal.merchant.sdk.stubs.MerchantBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/** Init and server choice, sign-in, merchant check-in/out, merchant preferences. */
@RunWith(RobolectricTestRunner.class)
public class MerchantJobsTest {

    /**
     * Runs after each test so that requests a test started are answered before the next test
     * begins.
     */
    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }

    /** Init hands out the managers; the server list is extended, and the choice routes the requests. */
    @Test
    public void initAndServerChoice() throws Exception {
        SdkTestSupport.init();
        Merchant merchant = SdkTestSupport.signIn();
        assertNotNull(PayPalHereSDK.getTransactionManager());
        assertNotNull(PayPalHereSDK.getPeripheralsManager());
        assertNotNull(PayPalHereSDK.getMerchantManager());
        // Saved so that the finally block can put back the shared, static server choice for later
        // tests.
        String before = PayPalHereSDK.getCurrentServer();
        MerchantBackend other = new MerchantBackend();
        other.start();
        try {
            // The JSON maps a server name to its base URL. The map below returns the URL without
            // the slash added here, so the SDK stores the URL with that trailing slash removed.
            PayPalHereSDK.setOptionalServerList("{\"Other\":\"" + other.baseUrl() + "/\"}");
            // The optional list adds to the servers rather than replacing them: Live, Sandbox and
            // the server in use before all stay available next to Other.
            assertTrue(Arrays.asList(PayPalHereSDK.getAvailableServers()).containsAll(Arrays.asList("Live", "Sandbox", before, "Other")));
            assertEquals(other.baseUrl(), PayPalHereSDK.getAllConfiguredServersMap().get("Other"));
            // A second init is ignored, and an unknown name leaves the choice as it was.
            PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "Live");
            assertEquals(before, PayPalHereSDK.getCurrentServer());
            PayPalHereSDK.setServerName("Other");
            PayPalHereSDK.setServerName("NoSuchServer");
            assertEquals("Other", PayPalHereSDK.getCurrentServer());
            Result<Merchant.MerchantPreferences, PPError<PPError.BasicErrors>> r = new Result<>();
            merchant.getMerchantPreferences(r);
            assertNotNull(r.await().value);
            // The preferences request goes out through the current server, so its body showing up
            // at the second back-end proves that the choice routes requests.
            assertNotNull(other.lastBody("/profile/preferences"));
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests pointed at
            // a back-end that has been stopped.
            PayPalHereSDK.setServerName(before);
            other.stop();
        }
        assertEquals(before, PayPalHereSDK.getCurrentServer());
    }

    /**
     * Before init the getters are null and setCredentials throws. Its own looper mode gives this test a
     * sandbox of its own, with classes loaded afresh, so no init from another test has run there.
     */
    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void callsBeforeInit() {
        assertNull(PayPalHereSDK.getTransactionManager());
        assertNull(PayPalHereSDK.getMerchantManager());
        assertNull(PayPalHereSDK.getPeripheralsManager());
        try {
            // setOAuthCredentials goes through setCredentials, which must refuse to run before
            // init.
            SdkTestSupport.setOAuthCredentials();
            fail("setCredentials before init must throw");
        } catch (RuntimeException expected) {
            // Only the message is checked, so any RuntimeException subtype passes as long as its
            // message mentions initialization.
            assertTrue(expected.getMessage().contains("initialized"));
        }
    }

    /**
     * OAuth sign-in makes the back-end's merchant active, built from its user info, and the invoice
     * pool registers its draft, which a new invoice takes with its own amount and buyer; an account
     * whose status is not Ready, or whose user info can't be read, is refused.
     */
    @Test
    public void signInMakesActiveMerchantAndFillsInvoicePool() throws Exception {
        MerchantBackend backend = SdkTestSupport.init();
        // Read before sign-in so that the draft request the pool sends afterwards can be told
        // apart from any earlier body.
        String lastCreate = backend.lastBody("/invoices");
        Merchant merchant = SdkTestSupport.setOAuthCredentials();
        assertSame(merchant, PayPalHereSDK.getMerchantManager().getActiveMerchant());
        assertEquals("Ready", merchant.getMerchantStatus());
        assertEquals("merchant@coffee-shop.example", merchant.getEmail());
        assertEquals("Sample Coffee Shop", merchant.getBusinessName());
        assertEquals("1 Main Street", merchant.getCurrentAddress().getLine1());
        assertEquals("4085550100", merchant.getPhoneNumber());
        assertEquals("US", merchant.getUserCountry().getCode());
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 1.0 and 1.00 would not be equal.
        assertEquals(0, new BigDecimal("1.00").compareTo(merchant.getPaymentLimits().getMinCardChargeAllowed()));
        assertEquals(0, new BigDecimal("3000.00").compareTo(merchant.getPaymentLimits().getMaxCardChargeAllowed()));
        assertTrue(merchant.getAllowedPaymentTypes().containsAll(Arrays.asList(Merchant.AvailablePaymentTypes.Card,
                Merchant.AvailablePaymentTypes.Checkin, Merchant.AvailablePaymentTypes.Chip)));
        // the pool registers its draft from a thread of its own: take the draft once that request is out
        SdkTestSupport.waitFor(() -> backend.lastBody("/invoices") != lastCreate);
        Invoice draft = InvoiceFactory.getInstance().createNewInvoice(new BigDecimal("12.50"));
        // createNewInvoice returns at once, but the invoice ID is filled in asynchronously, so the
        // test polls until it is set.
        SdkTestSupport.waitFor(() -> draft.getInvoiceID() != null);
        assertNotNull(draft.getInvoiceNumber());
        assertEquals(0, new BigDecimal("12.50").compareTo(draft.getShoppingCart().getGrandTotal()));
        // With a buyer's email, the invoice carries that email as buyer info next to its amount.
        Invoice forBuyer = InvoiceFactory.getInstance().createNewInvoice("buyer@customer.example", new BigDecimal("8.00"));
        assertEquals("buyer@customer.example", forBuyer.getBuyerInfo().getEmail());
        assertEquals(0, new BigDecimal("8.00").compareTo(forBuyer.getShoppingCart().getGrandTotal()));

        // getCurrentServer returns a name that setServerName accepts, so finally can switch back
        // with it.
        String server = PayPalHereSDK.getCurrentServer();
        MerchantBackend restricted = new MerchantBackend();
        restricted.start();
        try {
            restricted.setMerchantStatus("Restricted");
            // The refusal cases run against a second back-end whose status and user info the test
            // controls, so the first back-end is left as it was.
            PayPalHereSDK.setOptionalServerList("{\"Restricted\":\"" + restricted.baseUrl() + "\"}");
            PayPalHereSDK.setServerName("Restricted");
            Result<Merchant, PPError<MerchantManager.MerchantErrors>> refused = new Result<>();
            PayPalHereSDK.setCredentials(new Credentials("test-access-token", (Credentials.ExpiredAccessTokenHandler) token -> { }), refused);
            assertEquals(MerchantManager.MerchantErrors.InvalidMerchant, refused.await().error.getErrorCode());
            // A refused sign-in leaves the merchant from the earlier sign-in active rather than
            // clearing it.
            assertSame(merchant, PayPalHereSDK.getMerchantManager().getActiveMerchant());

            restricted.setMerchantStatus("Ready");
            // The status is Ready again, so only the missing user info can cause this refusal. It
            // comes back as Unknown rather than InvalidMerchant, which lets the two failures be
            // told apart by code.
            restricted.setUserInfoAvailable(false);
            Result<Merchant, PPError<MerchantManager.MerchantErrors>> noUserInfo = new Result<>();
            PayPalHereSDK.setCredentials(new Credentials("test-access-token", (Credentials.ExpiredAccessTokenHandler) token -> { }), noUserInfo);
            assertEquals(MerchantManager.MerchantErrors.Unknown, noUserInfo.await().error.getErrorCode());
            assertSame(merchant, PayPalHereSDK.getMerchantManager().getActiveMerchant());
        } finally {
            PayPalHereSDK.setServerName(server);
            restricted.stop();
        }
    }

    /** Check in at the device's location, list locations and the customers' tabs there, check out. */
    @Test
    public void merchantCheckinClientsCheckout() throws Exception {
        SdkTestSupport.signIn();
        MerchantManager manager = PayPalHereSDK.getMerchantManager();
        // A check-in may remain from an earlier test, so it is undone first. Otherwise the first
        // check-in below would fail with MerchantAlreadyCheckedIn.
        if (manager.getActiveMerchant().getCheckedInMerchant() != null) {
            Result<Merchant, PPError<MerchantManager.MerchantErrors>> out = new Result<>();
            manager.checkoutMerchant(out);
            out.await();
        }

        CheckedInMerchantLocation location = SdkTestSupport.checkinAtDeviceLocation("Open today");
        assertNotNull(location.getLocationId());
        // The coordinates are doubles, so they are compared within a tolerance of 1e-6 degrees.
        assertEquals(37.3382, location.getLatitude(), 1e-6);
        assertEquals(-121.8863, location.getLongitude(), 1e-6);

        Result<Merchant, PPError<MerchantManager.MerchantErrors>> again = new Result<>();
        manager.checkinMerchant("Open today", again);
        // The first check-in stays in place, and the second attempt reports its error through the
        // callback rather than throwing.
        assertEquals(MerchantManager.MerchantErrors.MerchantAlreadyCheckedIn, again.await().error.getErrorCode());

        Result<List<CheckedInMerchantLocation>, PPError<MerchantManager.MerchantErrors>> locations = new Result<>();
        manager.getCheckedInMerchantLocationsList(locations);
        assertTrue(ids(locations.await().value).contains(location.getLocationId()));

        String tabId = SdkTestSupport.customerOpensTab(location.getLocationId());
        Result<List<CheckedInClient>, PPError<MerchantManager.MerchantErrors>> clients = new Result<>();
        manager.getCheckedInClientsList(clients);
        // Only the one tab opened above is at this location, so the client list has exactly one
        // entry, and its check-in ID is the tab's ID.
        assertEquals(1, clients.await().value.size());
        // clients has already been answered by await() above, so value is read here without
        // waiting again.
        assertEquals(tabId, clients.value.get(0).getCheckInId());

        Result<Merchant, PPError<MerchantManager.MerchantErrors>> out = new Result<>();
        manager.checkoutMerchant(out);
        assertNull(out.await().error);
        // Checkout clears the merchant's check-in, and the location then drops out of the list of
        // checked-in locations.
        assertNull(manager.getActiveMerchant().getCheckedInMerchant());
        Result<List<CheckedInMerchantLocation>, PPError<MerchantManager.MerchantErrors>> after = new Result<>();
        manager.getCheckedInMerchantLocationsList(after);
        assertFalse(ids(after.await().value).contains(location.getLocationId()));
    }

    /** Preferences are saved and read back from the back-end; with nothing to save no request is sent. */
    @Test
    public void merchantPreferences() throws Exception {
        MerchantBackend backend = SdkTestSupport.init();
        Merchant merchant = SdkTestSupport.signIn();
        Result<Boolean, PPError<PPError.BasicErrors>> saved = new Result<>();
        merchant.saveMerchantPreferences(preferences("SAMPLE*COFFEE", "VAT-4711"), saved);
        assertNull(saved.await().error);
        // Saving updates the merchant object as well: the new statement name is there before any
        // preferences are read back.
        assertEquals("SAMPLE*COFFEE", merchant.getCCStatementName());

        Result<Merchant.MerchantPreferences, PPError<PPError.BasicErrors>> read = new Result<>();
        merchant.getMerchantPreferences(read);
        assertEquals("SAMPLE*COFFEE", read.await().value.getCCStatementName());
        assertEquals("VAT-4711", read.value.getVATID());
        // After the read, the merchant's tax ID holds the VAT ID that was saved.
        assertEquals("VAT-4711", merchant.getTaxID());

        String lastSent = backend.lastBody("/profile/preferences");
        Result<Boolean, PPError<PPError.BasicErrors>> empty = new Result<>();
        // An empty statement name and a null VAT ID count as nothing to save. The callback reports
        // Failure, and assertSame shows that the back-end still holds the very same body object,
        // so no request was sent.
        merchant.saveMerchantPreferences(preferences("", null), empty);
        assertEquals(PPError.BasicErrors.Failure, empty.await().error.getErrorCode());
        assertSame(lastSent, backend.lastBody("/profile/preferences"));
    }

    /**
     * The anonymous class captures both values as given, including empty or null, so tests can
     * build the nothing-to-save case.
     */
    private static Merchant.MerchantPreferences preferences(final String statementName, final String vatId) {
        return new Merchant.MerchantPreferences() {
            @Override public String getCCStatementName() { return statementName; }
            @Override public String getVATID() { return vatId; }
        };
    }

    /**
     * Collects the location IDs in list order so that membership can be checked with contains; an
     * empty list gives an empty result.
     */
    private static List<String> ids(List<CheckedInMerchantLocation> locations) {
        String[] ids = new String[locations.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = locations.get(i).getLocationId();
        }
        return Arrays.asList(ids);
    }
}
