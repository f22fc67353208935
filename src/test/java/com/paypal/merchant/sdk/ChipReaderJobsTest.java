package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinConnectionStatus;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinSoftwareUpdateStatus;
import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinStatusResponse;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.stubs.ChipReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth chip-and-PIN reader's connect, setup, display, battery, software
 * update and keys; and the reader's part of a chip-and-PIN sale with the app's own controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipReaderJobsTest {
    private CardReaderManagerImpl readers;
    private ChipReader reader;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        readers = (CardReaderManagerImpl) PayPalHereSDK.getCardReaderManager();
    }

    @After
    public void switchOff() throws Exception {
        if (reader != null) {
            reader.switchOff();
            waitFor(() -> !readers.isMiuraReaderConnected(), 5000);
        }
        SdkTestSupport.awaitRequestsAnswered();
    }

    /** A reader with the given name, up-to-date OS and MPI, and the given config version; connect() switches it on. */
    private ChipReader newReader(String name, String serial, String configVersion) {
        reader = new ChipReader(name, serial, "7-10", "1-60", configVersion);
        return reader;
    }

    private Statuses<ChipAndPinConnectionStatus> connect() throws Exception {
        reader.switchOn();
        Statuses<ChipAndPinConnectionStatus> connecting = new Statuses<>();
        readers.connectToDevice(reader.device(), connecting);
        connecting.await(15000);
        return connecting;
    }

    // Connect, set up and register the reader, then show text on it and ask its battery.
    @Test
    public void connectSetUpRegisterDisplayAndBattery() throws Exception {
        newReader("PayPal 4A01", "PP0000004A01", "2");
        Statuses<ChipAndPinConnectionStatus> connecting = connect();
        assertEquals(ChipAndPinConnectionStatus.ConnectedAndReady, connecting.done.getErrorCode());
        assertTrue(connecting.seen.contains(ChipAndPinConnectionStatus.ConnectedAndConfiguring));
        assertEquals(CardReaderListener.ReaderTypes.ChipAndPinReader, readers.getActiveReaderType());
        assertEquals(CardReaderListener.ReaderConnectionTypes.Bluetooth, readers.getActiveConnectedPort());
        assertEquals("PP0000004A01", readers.getEMVDeviceData().getSerialNumber());
        assertTrue(readers.doesTheReaderHaveADisplay());

        readers.displayTextOnTerminal("Insert or swipe card", true);
        waitFor(() -> reader.shown().contains("Insert or swipe card"), 5000);

        List<PPError<CardReaderBatteryListener.CardReaderBatteryEvents>> battery = new CopyOnWriteArrayList<>();
        CardReaderBatteryListener listener = battery::add;
        readers.registerCardReaderBatteryListener(listener);
        reader.setBattery(57, true);
        readers.getBatteryLevel();
        waitFor(() -> battery.stream().anyMatch(e -> "57".equals(e.getDetailedMessage())), 5000);
        readers.unregisterCardReaderBatteryListener(listener);
        PPError<CardReaderBatteryListener.CardReaderBatteryEvents> event = battery.get(battery.size() - 1);
        assertEquals(CardReaderBatteryListener.CardReaderBatteryEvents.OnBattery, event.getErrorCode());
    }

    // Connect refusals: Bluetooth switched off, and a device whose name marks no card reader.
    @Test
    public void connectRefusesWithBluetoothOffAndUnknownDevice() throws Exception {
        newReader("Headset 300", "PP0000004A03", "2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Statuses<ChipAndPinConnectionStatus> off = new Statuses<>();
        readers.connectToDevice(reader.device(), off);
        off.await(5000);
        assertEquals(ChipAndPinConnectionStatus.ErrorBluetoothNotActiveListeningPort, off.done.getErrorCode());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Statuses<ChipAndPinConnectionStatus> unknown = connect();
        assertEquals(ChipAndPinConnectionStatus.ErrorUnknownCardReader, unknown.done.getErrorCode());
        assertFalse(unknown.seen.contains(ChipAndPinConnectionStatus.ConnectedAndConfiguring));
    }

    // Old config files and no keys: the update installs the files, restarts the reader,
    // injects keys from the back-end and leaves it ready.
    @Test
    public void softwareUpdateInstallsFilesAndInjectsKeys() throws Exception {
        newReader("PayPal 4A02", "PP0000004A02", "1").removeKeys();
        assertEquals(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRequired, connect().done.getErrorCode());

        Statuses<ChipAndPinSoftwareUpdateStatus> update = new Statuses<>();
        readers.initiateSoftwareUpdate(reader.device(), update);
        update.await(60000);
        assertEquals(ChipAndPinSoftwareUpdateStatus.UpdatedAndReady, update.done.getErrorCode());
        assertTrue(update.seen.contains(ChipAndPinSoftwareUpdateStatus.RestartingTerminal));
        assertTrue(update.seen.contains(ChipAndPinSoftwareUpdateStatus.KeyInjectionInProgress));
        for (Map.Entry<String, String> config : reader.configs().entrySet()) {
            assertEquals(config.getKey(), "2", config.getValue());
        }
        assertEquals(1, reader.boots());
        assertEquals(6, reader.p2peStatus()); // keys for card data and, for this US merchant, online PIN
        assertEquals(CardReaderManager.CardReaderSoftwareUpdateStatus.NoUpdateRequired, readers.getCardReaderSoftwareUpdateStatus());
    }

    // Update refusal: a reader on battery at 15% is not updated.
    @Test
    public void softwareUpdateRefusedAtLowBattery() throws Exception {
        newReader("PayPal 4A04", "PP0000004A04", "1").setBattery(15, true);
        assertEquals(ChipAndPinConnectionStatus.ErrorSoftwareUpdateRequired, connect().done.getErrorCode());

        Statuses<ChipAndPinSoftwareUpdateStatus> update = new Statuses<>();
        readers.initiateSoftwareUpdate(reader.device(), update);
        update.await(15000);
        assertEquals(ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedLowBattery, update.done.getErrorCode());
        assertEquals("15", update.done.getDetailedMessage());
        assertEquals("1", reader.configs().get("contact.cfg"));
        assertEquals(0, reader.boots());
    }

    // A chip-and-PIN sale, the reader's part, with the app's own controller: arm the reader, insert a chip card,
    // PIN, online authorisation with the back-end, the reader approves, finalize.
    @Test
    public void chipAndPinSale() throws Exception {
        TransactionManager tm = PayPalHereSDK.getTransactionManager();
        Invoice inv = DomainFactory.newInvoiceWithFixedAmountItem(SdkTestSupport.dec("64.00"));
        SdkTestSupport.HostController app = connectReaderAndInsertCard("PayPal 4A05", "PP0000004A05", tm, inv);
        assertEquals(SecureCreditCard.DataSourceType.MIURA_CHIP, tm.getCardData().getDataSourceType());

        SdkTestSupport.Result<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> paid = new SdkTestSupport.Result<>();
        tm.processPayment(TransactionManager.PaymentType.CardReader, app, paid);
        assertNull(paid.await().error);
        waitFor(() -> "APPROVED".equals(reader.outcome()), 5000);
        SdkTestSupport.Result<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> done = new SdkTestSupport.Result<>();
        tm.finalizePayment(paid.value.getTransactionRecord(), null, done);
        assertNull(done.await().error);
        assertEquals("PAID", SdkTestSupport.backendInvoice(inv.getId()).getString("status"));
    }

    // A refused chip sale: a chip payment above the merchant's card limit (3000.00) is refused, and the
    // reader, waiting for the online answer, is told to decline.
    @Test
    public void refusedChipPaymentIsDeclinedOnReader() throws Exception {
        TransactionManager tm = PayPalHereSDK.getTransactionManager();
        Invoice inv = DomainFactory.newInvoiceWithFixedAmountItem(SdkTestSupport.dec("3100.00"));
        SdkTestSupport.HostController app = connectReaderAndInsertCard("PayPal 4A06", "PP0000004A06", tm, inv);

        SdkTestSupport.Result<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>> paid = new SdkTestSupport.Result<>();
        tm.processPayment(TransactionManager.PaymentType.CardReader, app, paid);
        assertEquals(TransactionManager.PaymentErrors.BadConfiguration, paid.await().error.getErrorCode());
        waitFor(() -> "DECLINED".equals(reader.outcome()), 5000);
    }

    /**
     * Connects a reader with up-to-date config files, ready; the customer inserts a chip card once the
     * reader is armed, and types the PIN when it asks.
     */
    private SdkTestSupport.HostController connectReaderAndInsertCard(String name, String serial, TransactionManager tm, Invoice inv) throws Exception {
        newReader(name, serial, "2");
        assertEquals(ChipAndPinConnectionStatus.ConnectedAndReady, connect().done.getErrorCode());
        SdkTestSupport.HostController app = new SdkTestSupport.HostController(Robolectric.buildActivity(Activity.class).setup().get());
        tm.beginPayment(inv, app);
        SdkTestSupport.insertChipCardAndEnterPin(reader, inv.getGrandTotal(), app);
        return app;
    }

    /** A status handler that keeps the statuses it hears and the one it completes with. */
    static class Statuses<S> implements ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<S>> {
        final List<S> seen = new CopyOnWriteArrayList<>();
        volatile PPError<S> done;

        @Override public void onInitiated(ChipAndPinStatusResponse r, PPError<S> e) { seen.add(e.getErrorCode()); }
        @Override public void onStatusUpdated(ChipAndPinStatusResponse r, PPError<S> e) { seen.add(e.getErrorCode()); }
        @Override public void onCompleted(ChipAndPinStatusResponse r, PPError<S> e) { done = e; }

        void await(long millis) {
            waitFor(() -> done != null, millis);
            assertNotNull(done);
        }
    }
}
