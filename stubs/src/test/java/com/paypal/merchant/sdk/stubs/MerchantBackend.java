/*
 * Stand-in for the merchant payment back-end the SDK talks to: the merchant API (status,
 * OpenID user info, preferences, locations and tabs, invoices, payments, receipts, card reader
 * update and keys, remote event log), the /v1/payments platform calls (capture, void, refunds),
 * the mobile-acquiring JSON APIs (POST base/ApiName) and the NVP calls (GET base/NVPCapture?...).
 * A plain HTTP server on 127.0.0.1 (JDK only). It keeps invoices, payments, authorizations,
 * refunds, locations and tabs in memory, issues ids, works amounts out from the invoices it holds
 * and refuses what its own state forbids, with an error in the shape each SDK parser reads.
 * It reads and writes JSON itself, so it runs inside or outside the Android sandbox.
 */
package com.paypal.merchant.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MerchantBackend {

    private static final String HERE = "/webapps/hereapi/merchant/v1/";
    private static final String USER_INFO = "/webapps/auth/protocol/openidconnect/v1/userinfo";
    private static final String PLATFORM = "/v1/payments/";
    /** The sample account: an active US merchant paid in USD. */
    private static final String MERCHANT_ID = "MERCHANT0000001";
    private static final String MERCHANT_EMAIL = "merchant@coffee-shop.example";
    private static final String BUSINESS = "Sample Coffee Shop";
    private static final BigDecimal MINIMUM = new BigDecimal("1.00");
    private static final BigDecimal MAXIMUM = new BigDecimal("3000.00");
    private static final BigDecimal CAPTURE_TOLERANCE = new BigDecimal("15");
    /** Latest reader software: Miura_OS, Miura_MPI and the version of every config file. */
    private static final Map<String, String> LATEST = Map.of("Miura_OS", "7-10", "Miura_MPI", "1-60", "Miura_CONFIG", "2");

    private enum Shape { HERE, PLATFORM, MAA, NVP }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Inv> mInvoices = new LinkedHashMap<>();
    private final Map<String, Pay> mPayments = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mLocations = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mTabs = new LinkedHashMap<>();
    private final Map<String, Object> mPreferences = new LinkedHashMap<>();
    private final Map<String, String> mLastBodies = new LinkedHashMap<>();
    private String mLastReceiptTo;
    private String mMerchantStatus = "Ready";
    private boolean mUserInfoAvailable = true;
    private int mSeq, mInvoiceNumber;
    private HttpServer mServer;

    private static class Inv {
        String id, number, status = "DRAFT", currency;
        Map<String, Object> body;
        BigDecimal total;
        Pay payment;
    }

    private static class Pay {
        String id, kind, handle, parent, method, customerId, state;
        boolean chip;
        Inv inv;
        BigDecimal amount, done = BigDecimal.ZERO;
    }

    private static class Refusal extends RuntimeException {
        final String code;
        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The account's status as the merchant API reports it, e.g. "Restricted"; "Ready" at start. */
    public synchronized void setMerchantStatus(String status) {
        mMerchantStatus = status;
    }

    /** Whether the OpenID user-info call answers; it does at start. */
    public synchronized void setUserInfoAvailable(boolean available) {
        mUserInfoAvailable = available;
    }

    /** The e-mail address or phone number the last receipt was sent to. */
    public synchronized String lastReceiptTo() {
        return mLastReceiptTo;
    }

    /** The last request body (NVP: query) whose path ends with the given text, e.g. "/sendReceipt". */
    public synchronized String lastBody(String pathEnd) {
        String found = null;
        for (Map.Entry<String, String> e : mLastBodies.entrySet()) {
            if (e.getKey().endsWith(pathEnd)) {
                found = e.getValue();
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- dispatcher

    private synchronized void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mLastBodies.remove(path);
        mLastBodies.put(path, path.startsWith("/NVP") ? query : body);
        Shape shape = path.startsWith(PLATFORM) ? (path.endsWith("/capture") ? Shape.PLATFORM : Shape.HERE)
                : path.startsWith("/NVP") ? Shape.NVP
                : path.startsWith("/webapps/") || path.startsWith("/files/") || path.startsWith("/deviceUpdate/")
                ? Shape.HERE : Shape.MAA;
        int status = 200;
        String out;
        try {
            Object answer;
            if (path.startsWith("/files/") || path.startsWith("/deviceUpdate/")) {
                answer = download(path);
            } else if (shape == Shape.NVP) {
                checkToken(query(query).get("AUTHTOKEN"));
                answer = nvp(path.substring(1), query(query));
            } else if (shape == Shape.MAA) {
                checkToken(ex.getRequestHeaders().getFirst("X-PAYPAL-DEVICE-AUTH-TOKEN"));
                answer = maa(path.substring(1), body.trim().length() == 0 ? new LinkedHashMap<>()
                        : asMap(parse(body)));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                checkToken(auth == null || !auth.startsWith("Bearer ") ? null : auth.substring(7).trim());
                Map<String, Object> in = body.trim().length() == 0 ? new LinkedHashMap<>()
                        : method.equals("POST") && path.endsWith("/logo") ? obj("logo", body) : asMap(parse(body));
                answer = path.startsWith(PLATFORM) ? platform(path.substring(PLATFORM.length()).split("/"), in)
                        : path.startsWith(USER_INFO) ? userInfo()
                        : here(method, path.substring(HERE.length()).split("/"), in);
            }
            out = answer instanceof String ? (String) answer : json(answer);
        } catch (RuntimeException e) {
            Refusal r = e instanceof Refusal ? (Refusal) e : new Refusal("600038", "Malformed request: " + e);
            String corr = newId(13), m = r.getMessage();
            status = shape == Shape.HERE || shape == Shape.PLATFORM ? (r.code.equals("520003") ? 401 : 400) : 200;
            if (shape == Shape.NVP) {
                // L_ERRORCODE0 10002 reads as an expired token to the SDK; other failures carry no code.
                m = URLEncoder.encode(m, StandardCharsets.UTF_8);
                out = "ACK=Failure&CORRELATIONID=" + corr + (r.code.equals("520003") ? "&L_ERRORCODE0=10002" : "")
                        + "&L_SHORTMESSAGE0=" + m + "&L_LONGMESSAGE0=" + m;
            } else if (shape == Shape.MAA) {
                out = json(obj("responseEnvelope", obj("ack", "Failure", "correlationId", corr),
                        "error", list(obj("errorId", r.code, "message", m, "severity", "Error"))));
            } else if (shape == Shape.PLATFORM) {
                out = json(obj("name", r.code, "message", m, "debugId", corr));
            } else {
                out = json(obj("errorCode", r.code, "errorType", "Error", "message", m, "developerMessage", m,
                        "correlationId", corr));
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", shape == Shape.NVP ? "text/plain" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Any token that is not blank and not the text null passes, so this stub checks only that a
     * token was sent; the real service rejects tokens it did not issue or that have expired.
     */
    private void checkToken(String token) {
        if (token == null || token.trim().length() == 0 || token.equals("null")) {
            throw new Refusal("520003", "Invalid Token: Authentication failed, no access token was sent");
        }
    }

    // ---------------------------------------------------------------- merchant API

    private Object here(String method, String[] p, Map<String, Object> in) {
        String what = p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
        String key = method + " " + what;
        if (key.equals("GET status")) {
            return obj("status", mMerchantStatus, "paymentTypes", list("card", "tab", "chip", "contactless_msd", "contactless_chip"),
                    "cardSettings", obj("minimum", MINIMUM.toPlainString(), "maximum", MAXIMUM.toPlainString(),
                            "signatureRequiredAbove", "25.00", "captureThresholdPercentage", CAPTURE_TOLERANCE.toPlainString()),
                    "categoryCode", "5814");
        } else if (key.equals("GET profile/*")) {
            return obj("preferences", new LinkedHashMap<>(mPreferences));
        } else if (key.equals("PUT profile/*")) {
            mPreferences.putAll(map(in, "preferences"));
            return obj("preferences", new LinkedHashMap<>(mPreferences));
        } else if (key.equals("POST locations")) {
            Map<String, Object> l = newLocation(in.get("latitude"), in.get("longitude"));
            l.putAll(obj("name", in.get("name"), "internalName", in.get("internalName"), "mobility", in.get("mobility"),
                    "availability", in.get("availability"), "phoneNumber", in.get("phoneNumber"), "tabType",
                    in.get("tabType"), "address", in.get("address"), "displayMessage", in.get("displayMessage")));
            return hereLocation(l);
        } else if (key.equals("GET locations")) {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> l : mLocations.values()) {
                if (!"CLOSED".equals(l.get("status"))) {
                    all.add(hereLocation(l));
                }
            }
            return obj("locations", all);
        } else if (key.equals("DELETE locations/*")) {
            location(p[1]).put("status", "CLOSED");
            return obj("id", p[1], "status", "CLOSED");
        } else if (key.equals("GET locations/*/tabs")) {
            location(p[1]);
            List<Object> tabs = new ArrayList<>();
            for (Map<String, Object> t : mTabs.values()) {
                if (p[1].equals(t.get("locationId")) && "ACTIVE".equals(t.get("status"))) {
                    tabs.add(t);
                }
            }
            return obj("tabs", tabs);
        } else if (what.equals("locations/*/logo")) {
            Map<String, Object> l = location(p[1]);
            if (method.equals("POST")) {
                l.put("logo", str(in, "logo").replaceAll("\\s", ""));
            } else if (method.equals("DELETE")) {
                l.remove("logo");
            } else if (l.get("logo") == null) {
                throw new Refusal("600028", "No logo is stored for location " + p[1]);
            }
            return obj("locationId", p[1], "logo", or((String) l.get("logo"), ""));
        } else if (key.equals("POST invoices")) {
            Inv inv = saveInvoice(null, in, false);
            return obj("invoiceID", inv.id, "number", inv.number, "total", inv.total);
        } else if (what.equals("invoices/*")) {
            Inv inv = invoice(p[1]);
            if (method.equals("GET")) {
                Map<String, Object> out = new LinkedHashMap<>(inv.body);
                out.put("items", stringQuantities(list(inv.body, "items")));
                out.put("payerEmail", or(str(inv.body, "payerEmail"), ""));
                out.putAll(obj("invoiceID", inv.id, "number", inv.number, "status", inv.status, "total", inv.total));
                return out;
            } else if (method.equals("DELETE")) {
                unpaid(inv);
                mInvoices.remove(inv.id);
                return obj("invoiceID", inv.id);
            }
            saveInvoice(inv, in, false);
            return obj("invoiceID", inv.id, "number", inv.number, "total", inv.total);
        } else if (key.equals("POST pay")) {
            Map<String, Object> card = map(in, "card");
            Pay pay = take(invoice(str(in, "invoiceId")), str(in, "paymentType"), card, str(in, "tabId"),
                    str(in, "payCode"), "authorization".equals(str(in, "paymentAction")), null);
            return obj("transactionNumber", pay.id, "transactionHandle", pay.handle, "authCode", authCode(pay),
                    "responseCode", "00", "payerInfo", obj("customerId", pay.customerId,
                            "receiptPreferenceToken", "RPT-" + pay.customerId));
        } else if (key.equals("PUT payment/*")) {
            return obj("transactionNumber", payment(p[1], str(in, "invoiceId")).id);
        } else if (key.equals("POST payment/*/void")) {
            Pay pay = payment(p[1], str(in, "invoiceId"));
            voidPayment(pay);
            return obj("transactionNumber", pay.id, "state", pay.state);
        } else if (key.equals("POST payment/*") && p[1].equals("sendReceipt") || key.equals("POST payment/*/sendReceipt")) {
            Inv inv = p[1].equals("sendReceipt") ? invoice(str(in, "invoiceId")) : payment(p[1], str(in, "invoiceId")).inv;
            receipt(inv, str(in, "email"), str(in, "phoneNumber"));
            return obj("invoiceId", inv.id, "status", "SENT");
        } else if (key.equals("POST pay/*/validateCard")) {
            Pay pay = payment(p[1], str(in, "invoiceId"));
            return obj("status", eligible(pay, map(in, "card")) ? "ELIGIBLE" : "INELIGIBLE");
        } else if (method.equals("POST") && p[0].equals("cardReaderDevice") && p.length == 4) {
            return keys(str(in, "initialKSN"), str(in, "signedKeyLoadingCert"), str(in, "signedTerminalCert"),
                    str(in, "signedProductSigningCert"));
        } else if (method.equals("GET") && p[0].equals("cardReaderDevice") && p.length == 3) {
            return obj("deviceUpdateInfoURL", baseUrl() + "/deviceUpdate/" + p[2]);
        } else if (method.equals("POST") && p[0].equals("cardReaderDevice") && p.length == 3) {
            return updateInstructions(list(map(in, "deviceSoftwareInfo"), "components"));
        } else if (key.equals("POST cal")) {
            return obj("received", in.get("events") instanceof List ? ((List<?>) in.get("events")).size() : 1);
        }
        throw new Refusal("580022", "Unknown request " + key);
    }

    private Map<String, Object> hereLocation(Map<String, Object> l) {
        return obj("status", l.get("status"), "id", l.get("id"), "name", l.get("name"), "createDate", l.get("createDate"),
                "updateDate", l.get("updateDate"), "latitude", str(l, "latitude"), "longitude", str(l, "longitude"),
                "internalName", l.get("internalName"), "mobility", l.get("mobility"), "phoneNumber", l.get("phoneNumber"),
                "gratuityType", l.get("gratuityType"), "tabType", l.get("tabType"), "availability", l.get("availability"));
    }

    private Object userInfo() {
        if (!mUserInfoAvailable) {
            throw new Refusal("600028", "No user info for this account");
        }
        // This is always the same fixed sample profile, whatever token was sent, while a real
        // OpenID Connect user-info call answers for the account the token belongs to.
        return obj("user_id", MERCHANT_ID, "email", MERCHANT_EMAIL, "given_name", "Pat", "family_name", "Rivera",
                "phone_number", "4085550100", "verified", "true", "businessName", BUSINESS,
                "address", obj("street_address", "1 Main Street", "locality", "San Jose", "region", "CA",
                        "postal_code", "95131", "country", "US"));
    }

    // ---------------------------------------------------------------- platform payments

    private Object platform(String[] p, Map<String, Object> in) {
        if (p.length != 3) {
            throw new Refusal("580022", "Unknown request " + String.join("/", p));
        }
        Map<String, Object> amount = map(in, "amount");
        BigDecimal total = dec(amount.get("total"));
        Pay pay = payment(p[1], null);
        Pay result;
        if (p[0].equals("authorization") && p[2].equals("capture")) {
            result = capture(pay, total, Boolean.TRUE.equals(in.get("is_final_capture")));
            return platformAnswer(result, "completed", "is_final_capture", "captured".equals(pay.state));
        } else if (p[0].equals("authorization") && p[2].equals("void")) {
            voidPayment(pay);
            return platformAnswer(pay, pay.state);
        } else if ((p[0].equals("sale") || p[0].equals("capture")) && p[2].equals("refund")) {
            if (p[0].equals("capture") && !pay.kind.equals("capture")) {
                throw new Refusal("580022", pay.id + " is not a capture");
            }
            result = refund(pay, total);
            return platformAnswer(result, "completed", "sale_id", pay.id);
        }
        throw new Refusal("580022", "Unknown request " + String.join("/", p));
    }

    private Map<String, Object> platformAnswer(Pay pay, String state, Object... more) {
        String self = baseUrl() + PLATFORM + pay.kind + "/" + pay.id;
        Map<String, Object> out = obj("id", pay.id, "state", state, "create_time", time(0),
                "amount", obj("total", money(pay.amount), "currency", pay.inv.currency),
                "parent_payment", pay.parent, "links", list(obj("href", self, "rel", "self", "method", "GET")));
        out.putAll(obj(more));
        return out;
    }

    // ---------------------------------------------------------------- mobile-acquiring JSON APIs

    private Object maa(String api, Map<String, Object> in) {
        Map<String, Object> out = obj("responseEnvelope", obj("ack", "Success", "correlationId", newId(13),
                "timestamp", time(0)));
        if (api.equals("MerchantInitialize")) {
            out.putAll(obj("userDetails", obj("email", MERCHANT_EMAIL, "businessName", BUSINESS, "payerId", MERCHANT_ID,
                    "payerCountry", "US", "phones", list(obj("phoneNumber", "4085550100", "countryCode", "1",
                            "phoneType", "BUSINESS"))),
                    "productSettings", list(obj("n", "CurrencyCode", "v", "USD")),
                    "preferences", list(), "unavailableFeatures", list()));
        } else if (api.equals("CreateInvoice") || api.equals("UpdateInvoice")) {
            Inv inv = saveInvoice(api.equals("UpdateInvoice") ? invoice(str(in, "invoiceID")) : null,
                    map(in, "invoice"), true);
            out.putAll(obj("invoiceID", inv.id, "invoiceNumber", inv.number, "invoiceURL", url(inv),
                    "totalAmount", inv.total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString()));
        } else if (api.equals("GetInvoiceDetails")) {
            Inv inv = invoice(str(in, "invoiceID"));
            Map<String, Object> body = new LinkedHashMap<>(inv.body);
            body.put("itemList", obj("item", stringQuantities(list(map(inv.body, "itemList"), "item"))));
            body.put("number", inv.number);
            body.put("payerEmail", or(str(inv.body, "payerEmail"), ""));
            out.putAll(obj("invoice", body, "invoiceDetails", obj("status", inv.status,
                    "totalAmount", money(inv.total)), "invoiceURL", url(inv)));
        } else if (api.equals("DeleteInvoice")) {
            Inv inv = invoice(str(in, "invoiceID"));
            unpaid(inv);
            mInvoices.remove(inv.id);
        } else if (api.equals("SendInvoice") || api.equals("CancelInvoice") || api.equals("MarkInvoiceAsRefunded")) {
            Inv inv = invoice(str(in, "invoiceID"));
            if (api.equals("MarkInvoiceAsRefunded")) {
                if (inv.payment == null || !"PAID".equals(inv.status)) {
                    throw new Refusal("600018", "Invoice " + inv.id + " is not paid, so it cannot be refunded");
                }
                inv.status = "REFUNDED";
            } else {
                unpaid(inv);
                inv.status = api.equals("SendInvoice") ? "PENDING" : "CANCELED";
            }
            out.putAll(obj("invoiceID", inv.id, "invoiceURL", url(inv), "invoiceNumber", inv.number));
        } else if (api.equals("MerchantTakePayment")) {
            Object secure = in.get("secureData");
            Map<String, Object> card = secure instanceof Map ? asMap(secure)
                    : secure == null ? new LinkedHashMap<>() : obj("inputType", "swipe", "data", secure);
            if ("key".equals(card.get("type"))) {
                String exp = or(str(card, "expdate"), "");
                card = obj("inputType", "keyIn", "accountNumber", card.get("acct"), "expirationMonth",
                        exp.length() >= 4 ? exp.substring(0, 2) : "", "expirationYear", exp.length() >= 4 ? exp.substring(2) : "");
            } else if (!card.isEmpty() && !card.containsKey("inputType")) {
                card.put("inputType", card.containsKey("emv") ? "chip" : "swipe");
            }
            String type = or(str(in, "paymentType"), "");
            Pay pay = take(invoice(str(in, "invoiceId")), type.equals("CREDIT_CARD") ? "card" : type.equals("CHECKIN")
                    ? "tab" : type, card, str(in, "checkinId"), null, "Auth".equals(str(in, "action")), dec(in.get("total")));
            out.putAll(obj("responseCode", "00", "txnHandle", pay.handle, "txn_num", pay.id, "authCode", authCode(pay),
                    "maskedBuyerInfo", obj("customerId", pay.customerId, "receiptPreferenceToken", "RPT-" + pay.customerId)));
        } else if (api.equals("MerchantFinalizeTransaction")) {
            Pay pay = payment(str(in, "txnHandle"), str(in, "invoiceId"));
            if ("Void".equals(str(in, "action"))) {
                voidPayment(pay);
            }
            out.putAll(obj("txn_num", pay.id, "maskedBuyerInfo", obj("customerId", pay.customerId,
                    "receiptPreferenceToken", "RPT-" + pay.customerId)));
        } else if (api.equals("MerchantCheckRefundEligibility")) {
            Inv inv = invoice(str(in, "invoiceId"));
            if (inv.payment == null) {
                throw new Refusal("580022", "Invoice " + inv.id + " has no payment");
            }
            Pay pay = inv.payment.kind.equals("authorization") ? lastCapture(inv.payment) : inv.payment;
            out.put("status", pay != null && eligible(pay, map(in, "secureData")) ? "ELIGIBLE" : "INELIGIBLE");
        } else if (api.equals("MerchantSendReceipt")) {
            receipt(invoice(str(in, "invoiceId")), str(in, "recipientEmail"), str(in, "recipientPhone"));
        } else if (api.equals("MerchantCheckin")) {
            Map<String, Object> at = map(in, "location");
            Map<String, Object> l = newLocation(at.get("latitude"), at.get("longitude"));
            l.putAll(obj("availability", "OPEN", "displayMessage", in.get("status")));
            out.put("locationId", l.get("id"));
        } else if (api.equals("MerchantSaveLocation")) {
            Map<String, Object> s = map(in, "location");
            Map<String, Object> at = map(s, "location");
            String id = str(s, "locationId");
            Map<String, Object> l = id != null ? location(id) : newLocation(at.get("latitude"), at.get("longitude"));
            l.putAll(obj("name", s.get("locationName"), "internalName", s.get("internalName"), "latitude",
                    dec(at.get("latitude")), "longitude", dec(at.get("longitude")), "status", s.get("status"),
                    "updateDate", time(0), "default", in.get("default"), "address", s.get("address"), "phoneNumber",
                    s.get("phoneNumber"), "gratuityType", s.get("gratuityType"), "tabType", s.get("checkinType"),
                    "displayMessage", s.get("displayMessage"), "availability", s.get("checkinAvailability"),
                    "mobility", s.get("mobility")));
            out.put("location", maaLocation(l));
        } else if (api.equals("MerchantGetLocations")) {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> l : mLocations.values()) {
                all.add(maaLocation(l));
            }
            out.put("locations", all);
        } else if (api.equals("MerchantGetCustomerCheckins")) {
            String at = str(in, "locationId");
            location(at);
            List<Object> checkins = new ArrayList<>();
            for (Map<String, Object> t : mTabs.values()) {
                if (at.equals(t.get("locationId")) && "ACTIVE".equals(t.get("status"))) {
                    checkins.add(0, obj("status", t.get("status"), "checkinId", t.get("id"), "createDate",
                            t.get("createDate"), "customerName", t.get("customerName")));
                }
            }
            out.put("checkins", checkins);
        } else if (api.equals("CustomerCheckin")) {
            out.put("checkinId", customerCheckin(str(in, "merchantId")).get("id"));
        } else if (api.equals("MerchantSetReader")) {
            if (str(map(in, "swiper"), "serial") == null) {
                throw new Refusal("580029", "The reader serial number is missing");
            }
            out.put("status", "ALLOWED");
        } else if (api.equals("MerchantInitReader")) {
            out.putAll(keys(str(in, "init_KSN"), str(in, "signedKeyLoadingCert"), str(in, "signedTerminalCert"),
                    str(in, "signedProductSigningCert")));
        } else if (api.equals("GetDeviceUpdateInfo")) {
            out.put("deviceUpdateInfoURL", baseUrl() + "/deviceUpdate/" + str(map(in, "deviceSpecInfo"), "model"));
        } else if (api.equals("GetDeviceUpdateInstruction")) {
            out.putAll(updateInstructions(list(map(in, "deviceSoftwareInfo"), "components")));
        } else if (!api.equals("CalAddEvent")) {
            throw new Refusal("580022", "Unknown API " + api);
        }
        return out;
    }

    private Map<String, Object> maaLocation(Map<String, Object> l) {
        return obj("status", l.get("status"), "locationName", l.get("name"), "locationId", l.get("id"),
                "location", obj("latitude", str(l, "latitude"), "longitude", str(l, "longitude")),
                "createDate", l.get("createDate"), "updateDate", l.get("updateDate"), "internalName", l.get("internalName"),
                "mobility", l.get("mobility"), "checkinAvailability", l.get("availability"), "default", l.get("default"),
                "phoneNumber", l.get("phoneNumber"), "gratuityType", l.get("gratuityType"), "checkinType", l.get("tabType"),
                "displayMessage", l.get("displayMessage"), "address", l.get("address"));
    }

    // ---------------------------------------------------------------- NVP

    private Object nvp(String api, Map<String, String> q) {
        StringBuilder out = new StringBuilder("ACK=Success&CORRELATIONID=" + newId(13) + "&VERSION=" + q.get("VERSION"));
        if (api.equals("NVPCapture") && "DoCapture".equals(q.get("METHOD"))) {
            Pay auth = payment(q.get("AUTHORIZATIONID"), null);
            Pay cap = capture(auth, dec(q.get("AMT")), "Complete".equals(q.get("COMPLETETYPE")));
            out.append("&TRANSACTIONID=").append(cap.id).append("&AUTHORIZATIONID=").append(auth.id)
                    .append("&PARENTTRANSACTIONID=").append(auth.id).append("&TRANSACTIONTYPE=express-checkout")
                    .append("&PAYMENTTYPE=instant&AMT=").append(money(cap.amount)).append("&FEEAMT=0.00&TAXAMT=0.00")
                    .append("&PAYMENTSTATUS=Completed&CURRENCYCODE=").append(auth.inv.currency);
        } else if (api.equals("NVPRefund") && "RefundTransaction".equals(q.get("METHOD"))) {
            Pay pay = payment(q.get("TRANSACTIONID"), null);
            Pay refund = refund(pay, "Full".equals(q.get("REFUNDTYPE")) ? null : dec(q.get("AMT")));
            out.append("&REFUNDTRANSACTIONID=").append(refund.id).append("&FEEREFUNDAMT=0.00&GROSSREFUNDAMT=")
                    .append(money(refund.amount)).append("&NETREFUNDAMT=").append(money(refund.amount))
                    .append("&TOTALREFUNDEDAMOUNT=").append(money(pay.done)).append("&CURRENCYCODE=").append(pay.inv.currency);
        } else if (api.equals("NVPVoid") && "DoVoid".equals(q.get("METHOD"))) {
            Pay auth = payment(q.get("AUTHORIZATIONID"), null);
            voidPayment(auth);
            out.append("&AUTHORIZATIONID=").append(auth.id);
        } else {
            throw new Refusal("580022", "Unknown NVP call " + api + " " + q.get("METHOD"));
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- invoices

    private Inv saveInvoice(Inv inv, Map<String, Object> body, boolean maa) {
        List<Object> items = maa ? list(map(body, "itemList"), "item") : list(body, "items");
        if (items.isEmpty()) {
            throw new Refusal("580029", "An invoice needs at least one item");
        }
        if (or(str(body, "merchantEmail"), "").indexOf('@') < 0) {
            throw new Refusal("580022", "merchantEmail is missing or not an e-mail address");
        }
        String number = str(body, "number");
        if (inv == null) {
            for (Inv other : mInvoices.values()) {
                if (other.number.equals(number)) {
                    throw new Refusal("580046", "Invoice number " + number + " already exists");
                }
            }
            inv = new Inv();
            inv.id = "INV2-" + newId(16).replaceAll("(.{4})(?!$)", "$1-");
            inv.number = number != null ? number : String.format("%06d", ++mInvoiceNumber);
            mInvoices.put(inv.id, inv);
        } else if (inv.payment == null || !"authorized".equals(inv.payment.state)) {
            // An invoice under an open authorization may still change (e.g. a tip) before it is captured.
            unpaid(inv);
        }
        inv.body = body;
        inv.currency = or(str(body, "currencyCode"), "USD");
        inv.total = total(body, items);
        return inv;
    }

    /**
     * Items, line and invoice discounts, tax (only when prices do not include it), tip, shipping and its tax
     * (always, as the SDK adds it). Units as the SDK sends them: a line's discountPercent is a fraction
     * (0.25 = 25%), the invoice's discountPercent and the tax rates are whole percents (10 = 10%). Discounts
     * come off before tax: each line is taxed on what is left of it once it has borne its share of the
     * invoice discount.
     */
    private static BigDecimal total(Map<String, Object> body, List<Object> items) {
        boolean inclusive = "true".equals(str(body, "taxInclusive"));
        List<BigDecimal> lines = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : items) {
            Map<String, Object> item = asMap(o);
            BigDecimal line = nz(dec(item.get("quantity"))).multiply(nz(dec(item.get("unitPrice"))));
            line = line.subtract(nz(dec(item.get("discountAmount")))).subtract(percent(line, nz(dec(item.get("discountPercent"))).movePointRight(2)));
            lines.add(line);
            sum = sum.add(line);
        }
        BigDecimal discount = nz(dec(body.get("discountAmount"))).add(percent(sum, body.get("discountPercent")));
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < lines.size() && !inclusive; i++) {
            BigDecimal share = sum.signum() == 0 ? BigDecimal.ZERO
                    : discount.multiply(lines.get(i).divide(sum, 4, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
            tax = tax.add(percent(lines.get(i).subtract(share), asMap(items.get(i)).get("taxRate")));
        }
        BigDecimal shipping = nz(dec(body.get("shippingAmount")));
        shipping = shipping.add(percent(shipping, body.get("shippingTaxRate")));
        return sum.add(tax).subtract(discount).add(nz(dec(body.get("gratuityAmount")))).add(shipping)
                .setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal percent(BigDecimal amount, Object rate) {
        return amount.multiply(nz(dec(rate))).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
    }

    private Inv invoice(String id) {
        Inv inv = id == null ? null : mInvoices.get(id);
        if (inv == null) {
            throw new Refusal("600036", "No invoice with id " + id);
        }
        return inv;
    }

    private void unpaid(Inv inv) {
        if (inv.payment != null && !"DRAFT".equals(inv.status) || "CANCELED".equals(inv.status)) {
            throw new Refusal(inv.status.equals("CANCELED") ? "600018" : "600037",
                    "Invoice " + inv.id + " is " + inv.status + " and cannot be changed or paid");
        }
    }

    private String url(Inv inv) {
        return baseUrl() + "/invoice/" + inv.id;
    }

    /** Items as the invoice parsers read them: the quantity as a string, the tax rate (sent in percent) as a fraction. */
    private static List<Object> stringQuantities(List<Object> items) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> item = new LinkedHashMap<>(asMap(o));
            item.put("quantity", str(item, "quantity"));
            if (dec(item.get("taxRate")) != null) {
                item.put("taxRate", dec(item.get("taxRate")).movePointLeft(2));
            }
            out.add(item);
        }
        return out;
    }

    // ---------------------------------------------------------------- payments

    private Pay take(Inv inv, String type, Map<String, Object> card, String tabId, String payCode, boolean auth,
            BigDecimal sentTotal) {
        unpaid(inv);
        BigDecimal amount = (sentTotal != null ? sentTotal : inv.total).setScale(2, RoundingMode.HALF_UP);
        String who;
        if ("card".equals(type)) {
            String input = or(str(card, "inputType"), "");
            if (input.equals("keyIn")) {
                checkKeyedCard(or(str(card, "accountNumber"), ""), str(card, "expirationMonth"), str(card, "expirationYear"));
            } else if (input.length() == 0 || input.equals("swipe") && card.size() < 2
                    || !input.equals("swipe") && str(card, "emvData") == null && str(card, "emv") == null) {
                throw new Refusal("580029", "The card data is missing");
            }
            if (amount.compareTo(MINIMUM) < 0 || amount.compareTo(MAXIMUM) > 0) {
                throw new Refusal("580022", "Card payments must be between " + MINIMUM + " and " + MAXIMUM);
            }
            who = input.equals("keyIn") ? str(card, "accountNumber") : json(card);
        } else if ("tab".equals(type)) {
            Map<String, Object> tab = tabId == null ? null : mTabs.get(tabId);
            if (tab == null || !"ACTIVE".equals(tab.get("status"))) {
                throw new Refusal("600010", "No open tab with id " + tabId);
            }
            tab.put("status", "CLOSED");
            who = "tab:" + tab.get("customerId");
        } else if ("payCode".equals(type)) {
            throw new Refusal("580022", "Unknown pay code " + payCode);
        } else if ("CASH".equals(type) || "CHECK".equals(type)) {
            who = type;
        } else {
            throw new Refusal("580022", "Unknown payment type " + type);
        }
        Pay pay = newPay(auth ? "authorization" : "sale", inv, amount, null);
        pay.method = type;
        pay.chip = "card".equals(type) && (card.containsKey("emvData") || card.containsKey("emv"));
        pay.customerId = "CUST" + Integer.toHexString(who.hashCode()).toUpperCase();
        inv.payment = pay;
        inv.status = auth ? "PENDING" : "PAID";
        return pay;
    }

    /**
     * A keyed card is accepted here on its Luhn checksum, length and expiry alone, and swiped or
     * chip cards only need data to be present; a real card payment also goes to the card network
     * for approval, and this stub has no decline for a card that passes these checks.
     */
    private static void checkKeyedCard(String number, String month, String year) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) {
            throw new Refusal("580031", "The card number is not valid");
        }
        Calendar now = Calendar.getInstance();
        int m = Integer.parseInt(or(month, "0")), y = Integer.parseInt(or(year, "0"));
        y = y < 100 ? y + 2000 : y;
        if (m < 1 || m > 12 || y * 12 + m < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw new Refusal("580031", "The card has expired or its expiry date is not valid");
        }
    }

    private Pay capture(Pay auth, BigDecimal amount, boolean isFinal) {
        if (!auth.kind.equals("authorization") || !"authorized".equals(auth.state)) {
            throw new Refusal("600018", "Authorization " + auth.id + " is " + auth.state + " and cannot be captured");
        }
        BigDecimal limit = auth.amount.add(percent(auth.amount, CAPTURE_TOLERANCE)).subtract(auth.done);
        if (amount == null || amount.signum() <= 0 || amount.compareTo(limit) > 0) {
            throw new Refusal("600002", "Capture amount " + amount + " is outside what the authorization allows (" + limit + ")");
        }
        Pay cap = newPay("capture", auth.inv, amount, auth.id);
        cap.method = auth.method;
        cap.customerId = auth.customerId;
        auth.done = auth.done.add(amount);
        auth.state = isFinal ? "captured" : "authorized";
        auth.inv.status = isFinal ? "PAID" : "PARTIALLY_CAPTURED";
        return cap;
    }

    private void voidPayment(Pay pay) {
        if (pay.parent != null || pay.done.signum() > 0 || "voided".equals(pay.state)) {
            throw new Refusal("600018", pay.kind + " " + pay.id + " (" + pay.state + ", " + money(pay.done)
                    + " captured or refunded) cannot be voided");
        }
        pay.state = "voided";
        pay.inv.payment = null;
        pay.inv.status = pay.kind.equals("authorization") ? "CANCELED" : "DRAFT";
    }

    private Pay refund(Pay pay, BigDecimal amount) {
        if (pay.kind.equals("authorization") || pay.kind.equals("refund") || "voided".equals(pay.state)) {
            throw new Refusal("600018", pay.kind + " " + pay.id + " (" + pay.state + ") cannot be refunded");
        }
        BigDecimal left = pay.amount.subtract(pay.done);
        amount = amount == null ? left : amount;
        if (amount.signum() <= 0 || amount.compareTo(left) > 0) {
            throw new Refusal("600002", "Refund of " + amount + " is more than the " + left + " left to refund on " + pay.id);
        }
        Pay refund = newPay("refund", pay.inv, amount, pay.id);
        pay.done = pay.done.add(amount);
        pay.state = pay.done.compareTo(pay.amount) == 0 ? "refunded" : "partially_refunded";
        if (pay.state.equals("refunded") && pay.parent == null) {
            pay.inv.status = "REFUNDED";
        }
        return refund;
    }

    private boolean eligible(Pay pay, Map<String, Object> card) {
        return !card.isEmpty() && !pay.kind.equals("authorization") && !"voided".equals(pay.state)
                && pay.amount.compareTo(pay.done) > 0 && !"CASH".equals(pay.method) && !"CHECK".equals(pay.method);
    }

    private Pay lastCapture(Pay auth) {
        Pay found = null;
        for (Pay p : mPayments.values()) {
            found = auth.id.equals(p.parent) && p.kind.equals("capture") ? p : found;
        }
        return found;
    }

    private void receipt(Inv inv, String email, String phone) {
        if (inv.payment == null && !"REFUNDED".equals(inv.status)) {
            throw new Refusal("580022", "Invoice " + inv.id + " has no payment to send a receipt for");
        }
        if (email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            mLastReceiptTo = email;
        } else if (email == null && phone != null && phone.replaceAll("\\D", "").length() >= 7) {
            mLastReceiptTo = phone;
        } else {
            throw new Refusal(email == null ? "600043" : "580022", "Not a valid receipt destination: "
                    + (email != null ? email : phone));
        }
    }

    private Pay newPay(String kind, Inv inv, BigDecimal amount, String parent) {
        Pay pay = new Pay();
        pay.id = newId(17);
        pay.handle = "TH" + newId(15);
        pay.kind = kind;
        pay.inv = inv;
        pay.amount = amount.setScale(2, RoundingMode.HALF_UP);
        pay.parent = parent;
        pay.state = kind.equals("authorization") ? "authorized" : "completed";
        mPayments.put(pay.id, pay);
        return pay;
    }

    /** A payment by transaction id, authorization id or transaction handle, of the given invoice if one is named. */
    private Pay payment(String id, String invoiceId) {
        for (Pay pay : mPayments.values()) {
            if ((pay.id.equals(id) || pay.handle.equals(id)) && (invoiceId == null || invoiceId.equals(pay.inv.id))) {
                return pay;
            }
        }
        throw new Refusal("580022", "No transaction or authorization " + id + (invoiceId == null ? "" : " on invoice " + invoiceId));
    }

    /** A chip card's code goes back to its reader as the issuer's EMV answer: 8A response code 00, 89 the code. */
    private String authCode(Pay pay) {
        // The code is made from the hash of the transaction id rather than issued by a card
        // issuer, so the same id always yields the same six digits.
        String code = "card".equals(pay.method) ? String.format("%06d", Math.abs(pay.id.hashCode()) % 1000000) : "";
        return pay.chip ? "8A0230308906" + String.format("%x", new java.math.BigInteger(1, code.getBytes(StandardCharsets.US_ASCII))) : code;
    }

    // ---------------------------------------------------------------- locations and tabs

    private Map<String, Object> newLocation(Object latitude, Object longitude) {
        BigDecimal lat = dec(latitude), lon = dec(longitude);
        if (lat == null || lat.abs().compareTo(new BigDecimal(90)) > 0) {
            throw new Refusal("520002", "The latitude is missing or out of range");
        } else if (lon == null || lon.abs().compareTo(new BigDecimal(180)) > 0) {
            throw new Refusal("580022", "The longitude is missing or out of range");
        }
        String now = time(0);
        Map<String, Object> l = obj("id", "LOC" + newId(10), "status", "ACTIVE", "name", BUSINESS, "internalName", BUSINESS,
                "latitude", lat, "longitude", lon, "mobility", "fixed", "availability", "open", "gratuityType", "STANDARD",
                "tabType", "standard", "createDate", now, "updateDate", now, "default", Boolean.FALSE);
        mLocations.put((String) l.get("id"), l);
        return l;
    }

    private Map<String, Object> location(String id) {
        Map<String, Object> l = id == null ? null : mLocations.get(id);
        if (l == null) {
            throw new Refusal("600028", "No location with id " + id);
        }
        return l;
    }

    /** A customer opens a tab at the given location, or at the merchant's first open location. */
    private Map<String, Object> customerCheckin(String at) {
        Map<String, Object> l = null;
        for (Map<String, Object> each : mLocations.values()) {
            if ("ACTIVE".equals(each.get("status")) && (each.get("id").equals(at) || l == null && MERCHANT_ID.equals(at))) {
                l = each;
            }
        }
        if (l == null) {
            throw new Refusal("600028", "No open location for " + at);
        }
        String now = time(0);
        Map<String, Object> tab = obj("status", "ACTIVE", "id", "TAB" + newId(10), "createDate", now, "updateDate", now,
                "customerId", "CUST" + newId(8), "customerName", "Customer " + (mTabs.size() + 1),
                "expirationDate", time(4 * 3600 * 1000L), "locationId", l.get("id"));
        mTabs.put((String) tab.get("id"), tab);
        return tab;
    }

    // ---------------------------------------------------------------- card reader software and keys

    /** One module for each component whose version differs from the latest; config files one by one. */
    private Map<String, Object> updateInstructions(List<Object> components) {
        List<Object> modules = new ArrayList<>();
        for (Object o : components) {
            Map<String, Object> c = asMap(o);
            String name = str(c, "name"), latest = LATEST.get(name);
            if (latest == null) {
                continue;
            }
            if (c.containsKey("subcomponents")) {
                List<Object> files = new ArrayList<>();
                for (Object s : list(c, "subcomponents")) {
                    String file = str(asMap(s), "name");
                    if (!latest.equals(str(asMap(s), "version"))) {
                        files.add(obj("name", file, "version", latest, "urls", list(fileUrl(latest, file))));
                    }
                }
                if (!files.isEmpty()) {
                    modules.add(obj("name", name, "version", latest, "subcomponents", files, "estimatedDuration", 10 * files.size()));
                }
            } else if (!("-" + str(c, "version")).endsWith("-" + latest)) { // the reader's text is id-version, e.g. OS-7-10
                modules.add(obj("name", name, "version", latest, "urls", list(fileUrl(latest, name + ".bin")),
                        "estimatedDuration", 120));
            }
        }
        return obj("modules", modules, "isupdaterequired", !modules.isEmpty());
    }

    private String fileUrl(String version, String file) {
        return baseUrl() + "/files/" + version + "/" + file;
    }

    /** The update catalogue (GET /deviceUpdate/model) and the files it names (GET /files/version/name). */
    private Object download(String path) {
        String[] p = path.split("/");
        if (p[1].equals("deviceUpdate")) {
            Map<String, Object> catalogue = new LinkedHashMap<>(LATEST);
            catalogue.put("model", p[p.length - 1]);
            return catalogue;
        }
        if (p.length != 4) {
            throw new Refusal("580022", "No such file " + path);
        }
        return "name=" + p[3] + "\nversion=" + p[2] + "\n";
    }

    /** The transport key, its signature and the key-injection files, made for the terminal that asked. */
    private Map<String, Object> keys(String initialKsn, String keyLoadingCert, String terminalCert, String productCert) {
        // The transport key is a SHA-256 of a random id, and the IDEK and IPEK contents are plain
        // random ids, so none of these files is encrypted for the terminal as a real key-injection
        // service's would be; they only have the shape the SDK reads.
        if (initialKsn == null || keyLoadingCert == null || terminalCert == null || productCert == null) {
            throw new Refusal("580029", "initialKSN and the three signed certificates are required");
        }
        Base64.Encoder b64 = Base64.getEncoder();
        String tmk = b64.encodeToString(sha256(newId(32)));
        String ksn = initialKsn.trim();
        String pinKsn = ksn.length() > 0 ? ksn.substring(0, ksn.length() - 1) + (ksn.endsWith("1") ? "2" : "1") : ksn;
        return obj("encryptedTmk", obj("content", tmk, "filename", "tmk.enc"),
                "tmkSignature", obj("content", b64.encodeToString(sha256(terminalCert + tmk)), "filename", "tmk.sig"),
                "encryptedIdek", obj("content", newId(32), "filename", "idek.enc"),
                "signedHsmPub", obj("content", "-----BEGIN CERTIFICATE-----"
                        + b64.encodeToString(sha256(keyLoadingCert + productCert)) + "-----END CERTIFICATE-----", "filename", "hsm.crt"),
                "sredInitKSN", obj("content", ksn, "filename", "sred-iksn.txt"),
                "pinInitKSN", obj("content", pinKsn, "filename", "pin-iksn.txt"),
                "encryptedIpek", obj("content", newId(32), "filename", "ipek.enc"));
    }

    // ---------------------------------------------------------------- small helpers

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        String seq = Integer.toString(++mSeq, 36).toUpperCase();
        StringBuilder b = new StringBuilder();
        while (b.length() + seq.length() < length) {
            b.append(alphabet.charAt(mRandom.nextInt(alphabet.length())));
        }
        return b.append(seq).toString();
    }

    /** A UTC time stamp, the given number of milliseconds from now. */
    private static String time(long fromNow) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNow));
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Map<String, String> query(String q) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : (q == null ? "" : q).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                out.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String or(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal dec(Object value) {
        try {
            return value == null || value.toString().trim().length() == 0 ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new Refusal("580022", "Not an amount: " + value);
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private static Map<String, Object> map(Map<String, Object> m, String key) {
        return m.get(key) instanceof Map ? asMap(m.get(key)) : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        return m.get(key) instanceof List ? (List<Object>) m.get(key) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new Refusal("600038", "A JSON object was expected");
        }
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return m;
    }

    private static List<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    // ---------------------------------------------------------------- JSON

    private static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        if (skip(s, at) < s.length()) {
            throw new Refusal("600038", "Trailing text after the JSON value");
        }
        return v;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static Object value(String s, int[] at) {
        if (skip(s, at) >= s.length()) {
            throw new Refusal("600038", "The JSON text ends early");
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            at[0]++;
            if (skip(s, at) < s.length() && s.charAt(at[0]) == end) {
                at[0]++;
            } else {
                do {
                    if (c == '{') {
                        String key = (String) value(s, at);
                        skip(s, at);
                        at[0]++;
                        m.put(key, value(s, at));
                    } else {
                        l.add(value(s, at));
                    }
                    skip(s, at);
                } while (s.charAt(at[0]++) == ',');
                if (s.charAt(at[0] - 1) != end) {
                    throw new Refusal("600038", "Expected " + end + " at " + at[0]);
                }
            }
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            at[0]++;
            while ((c = s.charAt(at[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else {
                        int k = "bfnrt".indexOf(c);
                        c = k >= 0 ? "\b\f\n\r\t".charAt(k) : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && (Character.isLetterOrDigit(s.charAt(at[0])) || "+-.".indexOf(s.charAt(at[0])) >= 0)) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.length() == 0) {
            throw new Refusal("600038", "Unexpected character at " + at[0]);
        } else if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        return word.equals("null") ? null : dec(word);
    }

    private static String json(Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean isMap = v instanceof Map;
            StringBuilder b = new StringBuilder(isMap ? "{" : "[");
            for (Object o : isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                b.append(b.length() > 1 ? "," : "");
                if (isMap) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    b.append(json(e.getKey())).append(':').append(json(e.getValue()));
                } else {
                    b.append(json(o));
                }
            }
            return b.append(isMap ? '}' : ']').toString();
        }
        if (v instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }
}
