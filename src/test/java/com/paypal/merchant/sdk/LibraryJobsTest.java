/*
 * Tests three embedded libraries against a small HTTP server on a loopback port, started once for
 * the whole class. startServer binds a free port, and serve records each request's method and path
 * in a shared list. It answers the login path and the risk configuration path with fixed SOAP or
 * JSON bodies, and every other path with 404. base() builds URLs from the bound port, so it works
 * only after startServer has run. The login test posts and parses a SOAP answer, the device-id
 * test needs no server, and the risk test enqueues four loads and checks both the handler messages
 * and the recorded requests.
 */
package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Xml;

import com.ebay.redlasersdk.utils.MD5;
import com.ebay.redlasersdk.utils.eBayDeviceID;
import com.lanlazo.paypal.LoginUserTransactionListResult;
import com.lanlazo.paypal.TransactionListResult.TransactionStatusItem;
import com.lanlazo.paypal.UpdateEulaVersionResult;
import com.lanlazo.paypal.util.HttpUtil;
import com.lanlazo.paypal.util.ResponseParser;
import com.renbero.risk.Configuration;
import com.renbero.risk.network.LoadConfigurationRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The embedded libraries' public calls. The BBPOS swiper library has none: ResponseDecoder and
 * SwiperAudioReader are package-private and nothing in the SDK reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Shared by every test in the class; it stays null until startServer runs.
     */
    private static HttpServer server;
    /**
     * Server threads append to this list and the test thread reads it, so each access synchronizes
     * on the list itself.
     */
    private static final List<String> requests = new ArrayList<>();

    /**
     * A small service on a loopback port: the deposit service's login with transaction list (a token for
     * the user named in the request, and two deposits), and a risk configuration file.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base() reads it back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root sends every path to serve, which then chooses an answer by exact
        // path.
        server.createContext("/", LibraryJobsTest::serve);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The request body is read in full before any answer; only the login path looks at it.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + path);
        }
        String answer = null;
        if (path.equals("/MobileDeposit.asmx")) {
            // The lazy group takes the text of the first UserName element, so merchant7 yields
            // token-merchant7. With no UserName, answer stays null and the reply is a 404.
            Matcher user = Pattern.compile("<UserName>(.*?)</UserName>").matcher(body);
            // The first RequestResult is padded with spaces, so the parser must trim it before the
            // test can read 0.
            answer = user.find() ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><Envelope><Body><LoginUserTransactionListResponse>"
                    + "<LoginUserPayPal><RequestResult> 0 </RequestResult><PayPalToken>token-" + user.group(1) + "</PayPalToken>"
                    + "<EulaVersion>3</EulaVersion></LoginUserPayPal>"
                    + "<TransactionList><RequestResult>0</RequestResult><TransactionStatusList>"
                    + "<TransactionStatusItemPayPal><TransactionID>101</TransactionID><EnteredAmountInCents>1250</EnteredAmountInCents>"
                    + "<IQAPassed>true</IQAPassed><SummaryStatus>Accepted</SummaryStatus></TransactionStatusItemPayPal>"
                    + "<TransactionStatusItemPayPal><TransactionID>102</TransactionID><EnteredAmountInCents>99</EnteredAmountInCents>"
                    + "<IQAPassed>false</IQAPassed><SummaryStatus>Rejected</SummaryStatus></TransactionStatusItemPayPal>"
                    + "</TransactionStatusList></TransactionList></LoginUserTransactionListResponse></Body></Envelope>" : null;
        } else if (path.equals("/risk/config.json")) {
            answer = "{\"conf_version\":\"3.0\",\"android_apps_to_check\":[]}";
        }
        // A null answer covers unknown paths such as risk/missing.json and a login body with no
        // user; these reply with "not found" and status 404.
        byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        // The length is the exact byte count of the UTF-8 body, and closing the stream ends the
        // exchange.
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The deposit service's SOAP login is posted, and its answer parsed into the login and the transaction list. */
    @Test
    public void lanlazoLoginAndTransactionList() throws Exception {
        HttpUtil http = new HttpUtil();
        http.setServer(base());
        LoginUserTransactionListResult result;
        // The path is relative to a base that ends in "/", so the request reaches
        // /MobileDeposit.asmx on the server.
        try (InputStream answer = http.post("MobileDeposit.asmx", "<Envelope><Body><LoginUserTransactionList>"
                + "<UserName>merchant7</UserName></LoginUserTransactionList></Body></Envelope>")) {
            result = new ResponseParser().parseLoginUserTransactionListResult(answer, Xml.newPullParser(), null);
        }
        assertEquals(0, result.requestResult);
        assertEquals("token-merchant7", result.loginResult.paypalToken);
        assertEquals("3", result.loginResult.eulaVersion);
        assertEquals(0, result.transactionListResult.requestResult);
        List<TransactionStatusItem> deposits = result.transactionListResult.allTransactions;
        assertEquals(2, deposits.size());
        // Item 101 carries 1250 cents with IQA passed; item 102 carries 99 cents and was rejected.
        assertEquals(101, deposits.get(0).transactionID);
        assertEquals(1250, deposits.get(0).enteredAmountInCents);
        assertTrue(deposits.get(0).IQAPassed);
        assertEquals("Rejected", deposits.get(1).summaryStatus);

        // The EULA update's answer may pad its result too.
        UpdateEulaVersionResult eula = new ResponseParser().parseUpdateEulaVersion(new ByteArrayInputStream(
                "<Envelope><Body><RequestResult>\n0\n</RequestResult><PayPalToken>t2</PayPalToken></Body></Envelope>"
                        .getBytes(StandardCharsets.UTF_8)), Xml.newPullParser(), null);
        assertEquals(0, eula.requestResult);
        assertEquals("t2", eula.paypalToken);
    }

    /** The device id is a name-based (version 5) UUID of the device's ANDROID_ID, stable per device; MD5 hex is lower case. */
    @Test
    public void redlaserDeviceIdAndMd5() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Init reads ANDROID_ID when it is called, so each change to the setting is followed by
        // another Init before the id is read again.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        eBayDeviceID.Init(resolver);
        String id = eBayDeviceID.get_device_id();
        // The id has the form "<UUID>,1,0", so the text before the first comma is the UUID.
        assertTrue(id, id.endsWith(",1,0"));
        String uuid = id.substring(0, id.indexOf(','));
        assertEquals(uuid.toUpperCase(), uuid);
        assertEquals(5, UUID.fromString(uuid).version());
        // Variant 2 is the standard UUID layout, which holds together with version 5.
        assertEquals(2, UUID.fromString(uuid).variant());
        eBayDeviceID.Init(resolver);
        assertEquals(id, eBayDeviceID.get_device_id());
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        eBayDeviceID.Init(resolver);
        // A different ANDROID_ID must give a different id, which shows the id depends on that
        // setting.
        assertNotEquals(id, eBayDeviceID.get_device_id());

        byte[] digest = MessageDigest.getInstance("MD5").digest("abc".getBytes(StandardCharsets.UTF_8));
        // The digest of "abc" contains a byte below 0x10, so a match also shows each byte is
        // written as two digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.toHexString(digest));
    }

    /** The risk configuration loads on a worker thread; a missing file is reported as an error and frees its slot. */
    @Test
    public void renberoConfigurationRequest() {
        List<Message> seen = new ArrayList<>();
        // The handler keeps a copy of each message, because the original is recycled after it is
        // dispatched.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            seen.add(Message.obtain(msg));
            return true;
        });
        // The server answers each of these three loads with a 404, so each should end in
        // REQUEST_ERROR carrying an IOException.
        for (int i = 0; i < 3; i++) {
            new LoadConfigurationRequest(RuntimeEnvironment.getApplication(), base() + "risk/missing.json", handler).enqueue();
        }
        new LoadConfigurationRequest(RuntimeEnvironment.getApplication(), base() + "risk/config.json", handler).enqueue();
        // Four loads give four end messages (three errors and one success); the start messages are
        // filtered out because each load also sends one.
        waitFor(() -> seen.stream().filter(m -> m.what != LoadConfigurationRequest.REQUEST_STARTED).count() == 4);
        assertEquals(3, seen.stream().filter(m -> m.what == LoadConfigurationRequest.REQUEST_ERROR && m.obj instanceof IOException).count());
        // A start message carries its URL in obj, so this finds the start of the one load that
        // succeeds.
        assertTrue(seen.stream().anyMatch(m -> m.what == LoadConfigurationRequest.REQUEST_STARTED && (base() + "risk/config.json").equals(m.obj)));
        assertTrue(seen.stream().anyMatch(m -> m.what == LoadConfigurationRequest.REQUEST_SUCCEEDED && m.obj instanceof Configuration));
        // The server recorded this request on its own thread, so the list is read under the same
        // lock.
        synchronized (requests) {
            assertTrue(requests.contains("GET /risk/config.json"));
        }
    }
}
