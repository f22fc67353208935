package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.TRACK1;
import static com.paypal.merchant.sdk.SdkTestSupport.TRACK2;
import static com.paypal.merchant.sdk.SdkTestSupport.plugHeadset;
import static com.paypal.merchant.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.SDKFeatureMap;
import com.paypal.merchant.sdk.internal.compatibility.DefaultCompatibility;
import com.paypal.merchant.sdk.internal.compatibility.DeviceCompatibilityFactory;
import com.paypal.merchant.sdk.internal.compatibility.DeviceCompatibilityPrivate;
import com.paypal.merchant.sdk.internal.compatibility.DeviceCompatibilityServiceImpl;
import com.paypal.merchant.sdk.internal.compatibility.UKCompatibility;
import com.paypal.merchant.sdk.internal.compatibility.USCompatibility;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.stubs.BluetoothPrinter;
import com.paypal.merchant.sdk.stubs.MerchantBackend;
import com.syvivia.mobile.android.scra.AudioJackSwiper;
import com.zenrato.bt.ZenratoPrinter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Audio-jack swiper, compatibility and feature map, remote event log, older reader API, printer. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralJobsTest {

    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }

    /** Plugging the swiper connects it as the active audio-jack reader; a swiped card reaches the listener. */
    @Test
    public void audioJackSwiperDetectAndSwipe() throws Exception {
        withSwiperConnected((readers, events) -> {
            assertEquals(CardReaderListener.ReaderTypes.MagneticCardReader, readers.getActiveReaderType());
            assertEquals(CardReaderListener.ReaderConnectionTypes.AudioJack, readers.getActiveConnectedPort());

            readers.waitForAuthorization();
            AudioJackSwiper.swipe(TRACK1, TRACK2);
            waitFor(() -> !events.cards.isEmpty());
            SecureCreditCard card = events.cards.get(0);
            assertEquals("1111", card.getLastFourDigits());
            assertEquals("4111", card.getFirstFourDigits());
            assertEquals(CardIssuer.VISA, card.getCardIssuer());
            assertEquals("JOHN DOE", card.getCardHoldersName());
            assertEquals(SecureCreditCard.DataSourceType.SYVIVIA, card.getDataSourceType());
            assertTrue(card.getSecureData().getString("ksn").matches("[0-9A-F]{20}"));

            // a name field with neither "/" nor space is the last name whole
            readers.waitForAuthorization();
            AudioJackSwiper.swipe("%B4111111111111111^JOHNDOE^2512101000000?", TRACK2);
            waitFor(() -> events.cards.size() > 1 || !events.failures.isEmpty());
            assertTrue(events.failures.isEmpty());
            assertEquals("JOHNDOE", events.cards.get(1).getCardHoldersName().trim());

            plugHeadset(false);
            waitFor(() -> events.disconnected.contains(CardReaderListener.ReaderTypes.MagneticCardReader));
            assertEquals(CardReaderListener.ReaderTypes.NoReader, readers.getActiveReaderType());
        });
    }

    /** A swipe whose track 1 is cut short gives no card: the listener hears DecodingFailed. */
    @Test
    public void damagedSwipeFailsToDecode() throws Exception {
        withSwiperConnected((readers, events) -> {
            readers.waitForAuthorization();
            AudioJackSwiper.swipe("%B4111111111111111^DOE/JOHN", TRACK2);
            waitFor(() -> !events.failures.isEmpty());
            assertEquals(CardReaderListener.CardErrors.DecodingFailed, events.failures.get(0).getErrorCode());
            assertTrue(events.cards.isEmpty());
        });
    }

    /** The older PeripheralsManager hears the same reader connect, swipe and removal. */
    @Test
    public void peripheralsManagerHearsReaderEvents() throws Exception {
        SdkTestSupport.signIn();
        PeripheralsManager peripherals = PayPalHereSDK.getPeripheralsManager();
        Peripherals events = new Peripherals();
        peripherals.registerPeripheralsListener(events);
        try {
            plugHeadset(true);
            waitFor(() -> events.connected.contains(PeripheralsListener.ReaderTypes.MagneticCardReader));
            assertEquals(PeripheralsListener.ReaderConnectionTypes.AudioJack, events.connectionType);
            assertTrue(peripherals.availableReaders().contains(PeripheralsListener.ReaderTypes.MagneticCardReader));

            peripherals.waitForAuthorization();
            AudioJackSwiper.swipe(TRACK1, TRACK2);
            waitFor(() -> !events.cards.isEmpty());
            assertEquals("1111", events.cards.get(0).getLastFourDigits());

            plugHeadset(false);
            waitFor(() -> events.disconnected.contains(PeripheralsListener.ReaderTypes.MagneticCardReader));
            assertTrue(peripherals.availableReaders().isEmpty());
        } finally {
            plugHeadset(false);
            peripherals.unregisterPeripheralsListener(events);
        }
    }

    /**
     * The feature map and phone list downloads go to hosts this machine can't reach; the shipped
     * feature map answers, the rules are those of the active merchant's country, and the SDK's own
     * timer still ends the compatibility check.
     */
    @Test
    public void compatibilityAndFeatureMapAtInit() throws Exception {
        Merchant merchant = SdkTestSupport.signIn();
        SDKFeatureMap featureMap = SDKFeatureMap.getInstance();
        assertEquals("115", featureMap.getCaptureToleranceByMccCode("5812"));
        assertTrue(MerchantUtil.isMinSDKVersionCheckSatisfied());
        Country country = merchant.getUserCountry();
        try {
            // A phone missing from the list defaults, for a US merchant, to the G4X swiper; the US
            // contactless limit "*" of the shipped map is the merchant's card limit.
            merchant.setUserCountry(new Country("US"));
            DeviceCompatibilityPrivate model = DeviceCompatibilityFactory.createDeviceCompatibility();
            assertTrue(model instanceof USCompatibility);
            assertTrue(model.isModelSupported());
            assertEquals("G4X", model.specifySwiperTypeToSend());
            assertEquals(merchant.getPaymentLimits().getMaxCardChargeAllowed(), featureMap.getContactlessLimit());
            merchant.setUserCountry(new Country("GB"));
            assertTrue(DeviceCompatibilityFactory.createDeviceCompatibility() instanceof UKCompatibility);
            assertEquals(new BigDecimal("30.00"), featureMap.getContactlessLimit());
            merchant.setUserCountry(new Country("BR"));
            assertTrue(DeviceCompatibilityFactory.createDeviceCompatibility() instanceof DefaultCompatibility);
        } finally {
            merchant.setUserCountry(country);
        }

        // init's own fetch timed out on the looper of the test that inited (Robolectric drops a test's
        // pending main-looper messages), so the fetch is started again here as init starts it.
        DeviceCompatibilityServiceImpl compatibility = DeviceCompatibilityServiceImpl.getInstance();
        AtomicBoolean finished = new AtomicBoolean();
        compatibility.registerCompatibilityListener(() -> finished.set(true));
        compatibility.fetchDeviceCompatibilityMap();
        assertFalse(compatibility.hasCompatibilityCheckFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(finished.get());
        assertTrue(compatibility.hasCompatibilityCheckFinished());
    }

    /**
     * The remote event log is on unless the app's package looks like a test app; with credentials
     * set, its timer (every 30 s from init) sends the queued events to the back-end.
     */
    @Test
    public void remoteEventLogReachesBackend() throws Exception {
        MerchantBackend backend = SdkTestSupport.init();
        SdkTestSupport.signIn();
        // Each service result is logged; with ten events queued the timer sends the oldest five.
        for (int i = 0; i < 10; i++) {
            PayPalHereSDK.getMerchantManager().getActiveMerchant().getMerchantPreferences(null);
        }
        waitFor(() -> backend.lastBody("/merchant/v1/cal") != null, 70000);
        JSONObject sent = new JSONObject(backend.lastBody("/merchant/v1/cal"));
        JSONArray events = sent.optJSONArray("events");
        assertNotNull(sent.toString(), events);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            assertEquals("BIZ", event.getString("type"));
            assertTrue(event.getString("name").endsWith(".CLIENT"));
            String action = event.getString("name").replace(".CLIENT", "");
            assertTrue(event.getString("data"), event.getString("data").contains("actionId=" + action));
        }
    }

    /** A receipt printed on a paired Bluetooth printer with the framed protocol. */
    @Test
    public void bluetoothPrinterPrintsReceipt() throws Exception {
        BluetoothDevice device = pairedPrinter();
        BluetoothPrinter printer = new BluetoothPrinter(device);
        ZenratoPrinter zenrato = new ZenratoPrinter();
        assertEquals(1, zenrato.BTConnection(device.getAddress(), true));
        try {
            assertEquals(1, zenrato.saveSpool("US-ASCII", "Sample Coffee Shop\n", 0x11, true));
            assertEquals(1, zenrato.saveSpool("US-ASCII", "Latte 4.50\nTotal 4.50\n", 0, false));
            assertEquals(1, zenrato.printSpool(true));
            waitFor(() -> printer.printedText().endsWith("Total 4.50\n"));
            assertEquals("Sample Coffee Shop\nLatte 4.50\nTotal 4.50\n", printer.printedText());
            assertEquals(0, printer.badFrames());
            // A picture converted from a bitmap goes into the spool whole.
            Bitmap logo = Bitmap.createBitmap(200, 8, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.BLACK);
            assertEquals(1, zenrato.printConvertedImage(2, logo, File.createTempFile("logo", ".png").getPath()));
        } finally {
            zenrato.BTDisConnection();
        }
    }

    /** No connection with Bluetooth off (-8), to an unpaired printer (-5), or when no printer answers the status request (-10). */
    @Test
    public void printerConnectionRefused() throws Exception {
        BluetoothDevice device = pairedPrinter();
        ZenratoPrinter zenrato = new ZenratoPrinter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-8, zenrato.BTConnection(device.getAddress(), true));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        assertEquals(-5, zenrato.BTConnection(device.getAddress(), true));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(-10, zenrato.BTConnection(device.getAddress(), true));
        assertEquals(-7, zenrato.printSpool(true));
    }

    private static BluetoothDevice pairedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /**
     * Plugs the swiper in with the app's reader listeners registered and runs the test's part once the
     * reader manager reports it connected; unplugs it and drops the listeners after.
     */
    private static void withSwiperConnected(SwiperTest test) throws Exception {
        SdkTestSupport.signIn();
        CardReaderManager readers = PayPalHereSDK.getCardReaderManager();
        Readers events = new Readers();
        readers.registerCardReaderConnectionListener(events);
        readers.registerCardReaderListener(events);
        try {
            plugHeadset(true);
            waitFor(() -> events.connected.contains(CardReaderListener.ReaderTypes.MagneticCardReader));
            test.run(readers, events);
        } finally {
            plugHeadset(false);
            readers.unregisterCardReaderConnectionListener(events);
            readers.unregisterCardReaderListener(events);
        }
    }

    /** A test's part while the swiper is connected. */
    private interface SwiperTest {
        void run(CardReaderManager readers, Readers events) throws Exception;
    }

    /** The app's reader listeners: records what the reader manager reports. */
    private static class Readers implements CardReaderListener, CardReaderConnectionListener {
        final List<ReaderTypes> connected = new ArrayList<>();
        final List<ReaderTypes> disconnected = new ArrayList<>();
        final List<SecureCreditCard> cards = new ArrayList<>();
        final List<PPError<CardErrors>> failures = new ArrayList<>();

        @Override public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes connectionType) { connected.add(readerType); }
        @Override public void onPaymentReaderDisconnected(ReaderTypes readerType) { disconnected.add(readerType); }
        @Override public void onConnectedReaderNeedsSoftwareUpdate(boolean optional) { }
        @Override public void onConnectedReaderSoftwareUpdateComplete() { }
        @Override public void onMultipleCardReadersConnected(List<ReaderTypes> connectedReaders) { }
        @Override public void onActiveReaderChanged(ReaderTypes readerType) { }
        @Override public void onCardReadSuccess(SecureCreditCard paymentCard) { cards.add(paymentCard); }
        @Override public void onCardReadFailed(PPError<CardErrors> reason) { failures.add(reason); }
        @Override public void onCardReaderEvent(PPError<CardReaderEvents> event) { }
        @Override public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> decisionEventList) { }
        @Override public void onInvalidListeningPort() { }
        @Override public void onIdleResponseReceived() { }
    }

    /** The app's listener on the older API. */
    private static class Peripherals implements PeripheralsListener {
        final List<ReaderTypes> connected = new ArrayList<>();
        final List<ReaderTypes> disconnected = new ArrayList<>();
        final List<SecureCreditCard> cards = new ArrayList<>();
        ReaderConnectionTypes connectionType;

        @Override public void onPaymentReaderConnected(ReaderTypes readerType, ReaderConnectionTypes type) { connected.add(readerType); connectionType = type; }
        @Override public void onPaymentReaderDisconnected(ReaderTypes readerType) { disconnected.add(readerType); }
        @Override public void onCardReadSuccess(SecureCreditCard paymentCard) { cards.add(paymentCard); }
        @Override public void onCardReadFailed(PPError<CardErrors> reason) { }
        @Override public void onPeripheralEvent(PeripheralEvent event) { }
    }
}
