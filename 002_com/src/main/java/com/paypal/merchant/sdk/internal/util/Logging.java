package com.paypal.merchant.sdk.internal.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.NSLogger.NSLoggerClient;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.SDKFeatureMap;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.service.cal.CalLogContext;
import com.paypal.merchant.sdk.internal.service.cal.CalLoggingService;
import com.paypal.merchant.sdk.internal.service.cal.CalLoggingServiceImpl;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.readers.common.CardReaderInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs to the Android log, to CAL and, when enabled, to a remote NSLogger.
 */
public class Logging {

    // Tag used for all Android log output
    public static final String LOG_PREFIX = "PPHSDK";

    //
    //  Remote NSLogger client. It stays null unless firehose logging
    //  has been enabled for the active merchant.
    //

    private static NSLoggerClient mSdkNSLoggerClient = null;

    /**
     * NSLogger level numbers passed to mSdkNSLoggerClient.log. They differ from
     * Level.getIntValue(): Error is 2 here but 0 in Level.
     */
    private static final int kNSLogger_Error            = 2;
    private static final int kNSLogger_Warning          = 3;
    private static final int kNSLogger_Debug            = 4;
    private static final int kNSLogger_Info             = 5;
    private static final int kNSLogger_Verbose          = 6;
    private static boolean useCalLogging = true;

    //static var to decide if we want to use NSLogger for remote Logging
    private static volatile boolean useNSLogger = false;

    /**
     * Names of API calls recorded by addToAPIStackTrace and sent to CAL after errors. It is
     * created only in init, so init must run before anything adds to, clears or reads it. e()
     * reads it whenever CAL logging is on, which is the default.
     */
    private static ArrayList<String> mAPIStackTrace;

    public enum Level {
        Error           (0),
        Warning         (1),
        Debug           (2),
        Info            (3),
        Verbose         (4)
        ;

        private int intValue;

        Level(final int value) {
            intValue = value;
        }
        /**
         * Maps 0 to 4 back to a Level. Any other value throws IllegalArgumentException instead of
         * returning null.
         */
        public static Level fromInt(int value) {
            for (Level valueB : Level.values()) {

                if (value == valueB.intValue) {
                    return valueB;
                }
            }

            throw new IllegalArgumentException("No value with the string " + value + " found.");
        }

        public int getIntValue() {
            return intValue;
        }

    }

    /**
     * Prefixes used to tag messages sent to CAL
     */
    private static final String LOG_TAG_FOR_SOFTWARE_UPDATE = "SoftwareUpdate: ";
    private static final String LOG_TAG_FOR_PAYMENT_FLOW = LOG_PREFIX + ":PaymentFlow: ";
    private static final String kMIURA = "MIURA";
    private static final String kSYVIVIA = "SYVIVIA";
    private static final String kROAM_PAY = "ROAM_PAY";


    /**
     * This should be called in the SDK Init after the SDKCore is able to access reference to the context
     * Sets up CAL logging unless the app looks like a test app
     */
    public static void init(Context context) {


        //
        //  Any package name that contains "paypal" and "test" turns off
        //  NSLogger and CAL logging, so that JUnit runs and test apps
        //  do no remote logging.
        //
        String packageName = context.getPackageName();
        Log.d(Logging.LOG_PREFIX, "PackageName: " + packageName);

        // Case-sensitive substring match anywhere in the package name, so "com.paypal.sampletest"
        // also matches. Nothing in this class turns useCalLogging back on. useNSLogger is set
        // again on every ConfigureFirehoseLogging call.
        if (packageName.contains("paypal") && packageName.contains("test") ) {
            Log.d(Logging.LOG_PREFIX, "NOT doing remote logging since looks like it might be a paypal test app or JUnit run");

            useNSLogger = false;
            useCalLogging = false;
        }

        String logNSString = useNSLogger ? "YES" : "NO";
        String logCalString = useCalLogging ? "YES" : "NO";

        Log.d(Logging.LOG_PREFIX, "Using NSLogger   : " + logNSString);
        Log.d(Logging.LOG_PREFIX, "Using CAL Logging: " + logCalString);

        mAPIStackTrace = new ArrayList<String>();

        if(useCalLogging) {
            // The context is built only when CAL is on, so CAL records carry device model, OS
            // release, carrier and a new random session id per init call.
            CalLoggingServiceImpl.getInstance().init(context);
            CalLogContext service = new CalLogContext();
            service.setModelNo(Build.MANUFACTURER + " " + Build.MODEL);
            service.setOsVersion(Build.VERSION.RELEASE);
            service.setSessionId(UUID.randomUUID().toString());
            TelephonyManager telephonyManager = ( TelephonyManager )context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = telephonyManager.getNetworkOperatorName();
            service.setCarrier(carrierName);

            CalLoggingServiceImpl.getInstance().setFlushOnQueueCount(10);
            CalLoggingServiceImpl.getInstance().setServiceContext(service);
        }
    }

    /**
     * Creates the remote NSLogger client and only then turns NSLogger on
     *
     * @param context
     */
    private static void initNSLogger(Context context) {
        {
            mSdkNSLoggerClient = new NSLoggerClient(context);
            // Replaces any earlier client, so calling ConfigureFirehoseLogging again starts a
            // fresh connection.
            mSdkNSLoggerClient.setRemoteHost("remote-log.example", 443, true);
            mSdkNSLoggerClient.logMark("ViewerActivity startup");
            useNSLogger = true;
        }
    }

    public static void LoggerSetPayPalPayerId(String id) {
        if (useNSLogger && (mSdkNSLoggerClient != null)) {
            mSdkNSLoggerClient.LoggerSetPayPalPayerId(id);
        }
    }


    private static void shutdownRemoteNSLogger() {
        mSdkNSLoggerClient = null;
    }

    /**
     * Turns NSLogger (firehose) logging on if the hash of the active merchant's email
     * is in the firehose logging whitelist, and off otherwise
     *
     */
    public static void ConfigureFirehoseLogging() {
        // Reset first, so switching to a merchant that is not on the whitelist, or has no email,
        // leaves firehose logging off. Requires an active merchant; a null one throws here.
        useNSLogger = false;

        Merchant activeMerchant = SDKCore.getActiveMerchant();
        String email = activeMerchant.getEmail();

        // if the email is null ... then we can't really do anything
        // and must just not enable firehose logging
        if (email == null) {
            return;
        }

        int intHash = whitelistStringHash( email );
        // The whitelist holds decimal strings of this int hash, which may be negative, not the
        // emails themselves.
        String stringHash = Integer.toString(intHash);

        ArrayList<String> firehoseWhitelistHashesAL= SDKFeatureMap.getInstance().getFirehoseLoggingWhitelist();
        boolean enableFirehose = false;

        if (null != firehoseWhitelistHashesAL) {
            for(String whitelistedItem : firehoseWhitelistHashesAL) {
                // If one of the values matches the merchant that just logged in, then we can enable Firehose logging
                if( 0 == whitelistedItem.compareTo(stringHash) ) {
                    // Logged while useNSLogger is still false, so d() does not touch the client
                    // before initNSLogger creates it. Setting the flag first would reach a null
                    // client.
                    d("Logging", "Enabling Firehose Logging for this merchant");
                    enableFirehose = true;
                    break;
                }
            }
        }

        if (enableFirehose) {
            initNSLogger(SDKCore.getContext());
        } else {
            // Only drops the reference. Any call that reaches the client while useNSLogger is true
            // must come after initNSLogger.
            shutdownRemoteNSLogger();
        }
    }


    /**
     * Hashes the email address so that it can be checked against the firehose logging whitelist.
     */
    private static int whitelistStringHash(String string) {
        // Java-style 31 multiplier over Character.getNumericValue. Letters give 10 to 35
        // regardless of case, and '@' or '.' give -1. Example: "a@b" gives 31*(31*10 - 1) + 11 =
        // 9590. Long inputs wrap silently in int arithmetic. An empty string hashes to 0.
        int hash = 0;
        int size = string.length();
        if(size > 0) {
            for(int i = 0; i < size; i++) {
                char ch = string.charAt(i);
                int chNum =  Character.getNumericValue(ch);
                hash = 31*hash + chNum;
            }
        }
        return hash;
    }


    public static void LoggerSetPayPalSessionId(String id) {
        if (useNSLogger && (mSdkNSLoggerClient != null)) {
            mSdkNSLoggerClient.LoggerSetPayPalSessionId(id);
        }
    }

    public static void e(String tag, String msg) {
        if (SDKCore.isDebug()) {
            Log.e(LOG_PREFIX, tag + "-" + msg);
        }

        if (useNSLogger) {
            mSdkNSLoggerClient.log(tag, kNSLogger_Error, msg);
        }

        if(useCalLogging) {
            // Android and NSLogger get the plain message; only CAL gets the email prefix. With an
            // email the text becomes "<email> : : msg", without one ": msg". The API trail follows
            // every CAL error.
            msg = attachMerchantEmail("") + ": " +msg;
            CalLoggingServiceImpl.getInstance().logMessage(msg, CalLoggingService.Level.ERROR,
                    CalLoggingService.Status.FAIL);
            logStacktraceToCal();
        }
    }

    public static void e(String tag, String msg, Throwable thrown) {
        if (SDKCore.isDebug()) {
            Log.e(LOG_PREFIX, tag + "-" + msg + thrown.getMessage());
        }

        if (useNSLogger) {
            mSdkNSLoggerClient.log(tag, kNSLogger_Error, msg + thrown.getMessage());
        }

        if(useCalLogging) {
            // The throwable goes to CAL as an object, while Android and NSLogger get its message
            // appended with no separator.
            String tempMsg = attachMerchantEmail("") + ": " +msg;
            CalLoggingServiceImpl.getInstance().logMessage(tempMsg, CalLoggingService.Level.ERROR,
                    thrown);
            logStacktraceToCal();
         }
    }

    public static void w(String tag, String msg) {
        if (SDKCore.isDebug()) {
            Log.w(LOG_PREFIX, tag + "-" + msg);
        }

        if (useNSLogger) {
            mSdkNSLoggerClient.log(tag, kNSLogger_Warning, msg);
        }

        if(useCalLogging) {
            msg = attachMerchantEmail("") + ": " + msg;
            CalLoggingServiceImpl.getInstance().logMessage(msg, CalLoggingService.Level.WARN,
                    CalLoggingService.Status.SUCCESS);
        }
    }

    public static void i(String tag, String msg) {
        if (SDKCore.isDebug()) {
            // Info is written with Log.d. Info, debug and verbose never reach CAL.
            Log.d(LOG_PREFIX, tag + "-" + msg);
        }

        if (useNSLogger) {
            mSdkNSLoggerClient.log(tag, kNSLogger_Info, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (SDKCore.isDebug()) {
            Log.d(LOG_PREFIX, tag + "-" + msg);
        }

        if (useNSLogger) {
            mSdkNSLoggerClient.log(tag, kNSLogger_Debug, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (SDKCore.isDebug()) {
            Log.v(LOG_PREFIX, tag + "-" + msg);
        }

        if (useNSLogger) {
            mSdkNSLoggerClient.log(tag, kNSLogger_Verbose, msg);
        }
    }

    /**
     * Sends a detailed message, with where it comes from, to NSLogger when it is in use. The
     * Android log gets these details through the plain d()/e() calls of the caller.
     *
     * @param level       the level of the message
     * @param fileName    the class the message comes from
     * @param lineNumber  its line number, 0 if not known
     * @param functionName the method the message comes from
     * @param domain      the NSLogger tag, e.g. the API name
     * @param domainLevel a level within the domain, 0 if none
     * @param message     the details
     */
    public static void logDescriptive(Level level, String fileName, int lineNumber, String functionName,
                                      String domain, int domainLevel, String message) {
        if (useNSLogger) {
            int nsLevel;
            switch (level) {
                case Error:
                    nsLevel = kNSLogger_Error;
                    break;
                case Warning:
                    nsLevel = kNSLogger_Warning;
                    break;
                case Debug:
                    nsLevel = kNSLogger_Debug;
                    break;
                case Info:
                    nsLevel = kNSLogger_Info;
                    break;
                default:
                    nsLevel = kNSLogger_Verbose;
                    break;
            }
            mSdkNSLoggerClient.log(domain, nsLevel + domainLevel,
                    fileName + ":" + lineNumber + " " + functionName + " " + message);
        }
    }

    /**
     * Logs an outgoing service request locally and, when NSLogger is in use,
     * sends the details to NSLogger for visualization
     *
     */
    public static void logServiceCallRequest(ServiceRequest request) {

        if(!request.loggingAllowed()) {
            return;
        }

        String theApiName = request.getLoggingName();
        String url = request.getURI();
        String type = request.getRequestMethod().toString();
        String headers = nicelyFormatHeaders( request.getHeaderValues() );
        String payload = request.getCustomLoggingPayload();

        // A custom logging payload takes precedence over the raw payload.
        if (payload == null) {
            payload = request.getPayloadAsString();
        }

        if (null != payload) {
            StringBuilder payloadSB = new StringBuilder("Payload: \n");

            try {
                // Only a JSON object is pretty-printed with an indent of 4. Arrays and non-JSON
                // text fail the parse and are appended raw. A null payload prints as "null".
                JSONObject obj = new JSONObject(payload);
                payloadSB = payloadSB.append(obj.toString(4));
            } catch (JSONException e) {
                payloadSB = payloadSB.append(payload);
            }
            payload = payloadSB.toString();
        }

        StringBuffer requestStringBuilder = new StringBuffer()
                .append("\nRequest URL: ").append(url)
                .append("\nType: ").append(type).append("\n")
                .append("Payload:").append("\n")
                .append(payload)
                .append("\nHeaders:\n").append(headers);

        //Log locally irrespective
        d(request.getLoggingName(), requestStringBuilder.toString());

        if(useNSLogger) {
            StringBuilder detailLogSB = new StringBuilder("\n--- ")
                    .append(theApiName).append(" (").append(type).append(" ").append(url)
                    .append(")\n\nHeaders: ");
            detailLogSB.append(headers).append("\n\nData: ").append(payload);
            mSdkNSLoggerClient.log("tag", kNSLogger_Verbose, detailLogSB.toString());
        }
    }

    /**
     * Logs the response body of a network call; when NSLogger is in use the details are sent there too
     *
     */
    public static void logNetworkCallResult(ServiceRequest request, NetworkResponse response) {

        String apiName = request.getLoggingName();
        long millisecondsElapsed = request.getTimeSinceRequestBegan();

        if(!request.loggingAllowed()) {
            return;
        }

        StringBuilder jsonSB = new StringBuilder(" Response Body: \n");

        // Decoded with the platform default charset.
        String data = (new String(response.data));
        String headers = (null != response.headers) ? nicelyFormatHeaders(response.headers) : "";

        try {
            JSONObject obj = new JSONObject(data);

            jsonSB = jsonSB.append(obj.toString(4));
        } catch (JSONException e) {
            jsonSB = jsonSB.append(data);
        }
        jsonSB.append("\nHeaders:\n").append(headers );
        d(apiName, jsonSB.toString());

        if(useNSLogger)
        {
            String theURL = request.getURI();

            theURL = request.getURI();
            // Example: 1534 ms becomes "1.534" and is printed as "(in 1.534s)".
            String elapsedTimeSeconds = Double.toString(millisecondsElapsed / 1000.0);

            //Log request with headers, data if it is Firehose
            StringBuilder detailLogSB = new StringBuilder("\n--- ")
                    .append(apiName)
                    .append(" ").append(theURL)
                    .append(" (in ").append(elapsedTimeSeconds);

            // A successful response always reports "None" as its error.
            String error = "None";
            detailLogSB
                    .append("s) \n\nHeaders: ")
                    .append(headers)
                    .append("\n\nError: ")
                    .append(error)
                    .append("\n\nData: ")
                    .append(data);

            mSdkNSLoggerClient.log("tag", kNSLogger_Verbose, detailLogSB.toString());
        }
    }

    /**
     * Logs the error of a failed network call; when NSLogger is in use the details are sent there too
     *
     */
    public static void logNetworkCallErrorResult(ServiceRequest request, String errorInformation) {

        if(!request.loggingAllowed()) {
            return;
        }

        String apiName = request.getLoggingName();
        long millisecondsElapsed = request.getTimeSinceRequestBegan();

        StringBuilder jsonSB = new StringBuilder(" RESPONSE BODY ON ERROR: ").append(errorInformation);

        // Goes through e(), so when CAL is on the error is also sent there with the API trail.
        e(apiName, jsonSB.toString());
        if(useNSLogger)
        {
            String theURL = request.getURI(); //Always from getURI

            String elapsedTimeSeconds = Double.toString(millisecondsElapsed / 1000.0);

            //Log request with headers, data if it is Firehose

            StringBuilder detailLogSB = new StringBuilder("\n--- ")
                    .append(apiName)
                    .append(" ").append(theURL)
                    .append(" (in ").append(elapsedTimeSeconds);

            String headers = "None";
            String data = "None";
            String error = errorInformation;
            detailLogSB
                    .append("s) \n\nHeaders: ")
                    .append(headers)
                    .append("\n\nError: ")
                    .append(error)
                    .append("\n\nData: ")
                    .append(data);

            mSdkNSLoggerClient.log("tag", kNSLogger_Error, detailLogSB.toString());
        }

    }

    /**
     * This is called after a service call in terms of making sure any errors are reported in CAL
     * if it is turned on
     *
     */
    public static void logServiceCallResult(ServiceRequest request, AbstractResponse response, String nonce) {

        List<ServiceError> errors;
        String requestName = request.getLoggingName();
        boolean success = false;
        errors = response.getErrors();

        if (response.isSuccess()) {
            Logging.d(requestName, "Successful response from backend");
            success = true;
        } else if (null == errors || errors.size() <= 0) {
            Logging.e(requestName, "Failure response from backend and also doesn't contain any errors");
        } else {
            StringBuilder sb = new StringBuilder();

            for (ServiceError err : errors) {
                // One line per error, e.g. "code=X;type=Y;message=Z;details=W". Null fields print
                // as "null".
                String tempStr = String.format("code=%s;type=%s;message=%s;details=%s", err.getErrorCode(),
                        err.getErrorType(), err.getMessage(), err.getDetails());
                sb.append(tempStr).append("\n");
            }
            Logging.e(requestName, "Failure response from backend and contains errors." + " Error details" + sb.toString());
        }

        if (useCalLogging) {
            // Every response is sent to CAL, successful or not. The API trail is added only on
            // failure.
            CalLoggingServiceImpl.getInstance().logNetworkResponse(request, response, nonce);
            if (!success) {
                logStacktraceToCal();
            }
        }
    }


    /**
     * This just creates an ASCII table representation of the headers ...
     * so they look nice
     *
     * @param headers Map of headers that we want to create the formatted string from
     * @return Returns a string that is the listing of headers
     */
    private static String nicelyFormatHeaders(Map<String, String> headers) {

        StringBuilder sb = new StringBuilder("{\n");
        for (Map.Entry<String, String> entry : headers.entrySet()) {

            //Redact auth tokens outside debug builds
            String value = entry.getValue();
            // In debug builds every header value is printed in full. Outside debug, only these two
            // keys, matched by exact name, are masked.
            if(!SDKCore.isDebug()) {
                if (entry.getKey().equals("X-PAYPAL-DEVICE-AUTH-TOKEN") || entry.getKey().equals("Authorization")) {
                    value = "[-REDACTED-]";
                }
            }
            sb.append("  ").append(entry.getKey()).append(" = ").append(value).append("\n");

        }
        sb.append("\n}");

        return sb.toString();
    }

    //
    //  CAL Logging must have some central location where you can indicate a failed swipe
    //
    public static void logSwipeFailed(CardReaderInterface.DeviceTypes deviceType, int reason, String ksn) {
        // Readers other than the three mapped types are reported as "UnknownReader".
        String dongleType = Logging.getCalReaderType(deviceType);

        if(useNSLogger) {
            String msg = "Swipe Failed :" + dongleType + " reason: " + reason;
            // The KSN goes only to CAL, never to NSLogger.
            mSdkNSLoggerClient.log(LOG_PREFIX, kNSLogger_Info, msg);
        }

        if(useCalLogging) {
            CalLoggingServiceImpl.getInstance().logSwipeFailed(dongleType, reason, ksn);
        }
    }

    //
    //  CAL Logging must have some central location where you can indicate a success swipe
    //
    public static void logSwipeSuccess(CardReaderInterface.DeviceTypes deviceType, String ksn) {
        String dongleType = Logging.getCalReaderType(deviceType);

        if (useNSLogger) {
            String msg = "Swipe Success :" + dongleType;
            mSdkNSLoggerClient.log(LOG_PREFIX, kNSLogger_Info, msg);
        }

        if (useCalLogging) {
            CalLoggingServiceImpl.getInstance().logSwipeSuccess(dongleType, ksn);
        }
    }

    public static void logSWUpdateInfoMessage(String info) {
        // To track any information
        info = attachMerchantEmail(LOG_TAG_FOR_SOFTWARE_UPDATE) + info;

        if(useCalLogging) {
            CalLoggingServiceImpl.getInstance().logMessage(info, CalLoggingService.Level.INFO,
                    CalLoggingService.Status.SUCCESS);
        }

        if(SDKCore.isDebug()) {
            Log.d(LOG_PREFIX, info);
        }
    }

    public static void logSWUpdateErrorMessage(String error) {
        // To track any information
        error = attachMerchantEmail(LOG_TAG_FOR_SOFTWARE_UPDATE) + error;
        if(useCalLogging) {
            CalLoggingServiceImpl.getInstance().logMessage(error, CalLoggingService.Level.ERROR,
                    CalLoggingService.Status.FAIL);
        }
       if(SDKCore.isDebug()) {
            Log.e(LOG_PREFIX, error);
        }
    }

    public static void logPaymentFlowStepInfo(String uniqueInvoiceId, Invoice invoice, String info) {
        // To track any information
        String finalMsg = attachMerchantEmail(LOG_TAG_FOR_PAYMENT_FLOW );

        if(useCalLogging) {
            StringBuilder sb = new StringBuilder(finalMsg)
                    .append(" UniqueTraceID: ").append(uniqueInvoiceId);
            if(null != invoice) {
                sb = sb.append(" InvoiceID: ").append(invoice.getId()).append(" ");
            }
            sb = sb.append(info);
            // The CAL record carries the trace id and, if present, the invoice id. The debug
            // output has only the prefix and info, and uses the error level.
            CalLoggingServiceImpl.getInstance().logMessage(sb.toString(),
                    CalLoggingService.Level.TRACE, CalLoggingService.Status.SUCCESS);
        }
        if(SDKCore.isDebug()) {
            Log.e(LOG_PREFIX, finalMsg + info);
        }
    }
    public static void logTimingReportWithInvoice(Invoice invoice, long timeTaken) {
        if(useCalLogging) {
            CalLoggingServiceImpl.getInstance().logTimingReportWithInvoice(invoice,timeTaken);
        }
    }

    /**
     *
     * @param capabilities capabilities of the reader
     */
    public static void logMiuraTerminalCapabilities(String capabilities) {
        if(useCalLogging) {
            CalLoggingServiceImpl.getInstance().logTerminalCapabilities(capabilities);
        }
    }

    /**
     * This function logs the stack trace of APIs collected so far
     */
    public static void logStacktraceToCal() {
        // The list is not emptied here; callers must use clearAPIStackTrace, or old entries repeat
        // in every later report. Entries are joined with newlines.
        if(mAPIStackTrace.size() > 0) {
            StringBuffer errMsg = new StringBuffer(attachMerchantEmail("") + " :StackTrace: ");
            for(String api : mAPIStackTrace) {
                errMsg.append(api);
                errMsg.append("\n");
            }
            if(useCalLogging) {
                CalLoggingServiceImpl.getInstance().logMessage(errMsg.toString(),
                        CalLoggingService.Level.ERROR, CalLoggingService.Status.FAIL);
            }
        }
    }

    /**
     * This function add the provided api name to the API stack trace to be used later
     * @param apiName
     */
    public static void addToAPIStackTrace(String apiName){
        mAPIStackTrace.add(apiName);
    }

    /**
     * This function clears the API stack trace
     */
    public static void clearAPIStackTrace(){
        mAPIStackTrace.clear();
    }

    //
    //  Used only to send CAL logging up
    //
    private static String getCalReaderType(CardReaderInterface.DeviceTypes deviceType) {
        // Name strings sent to CAL for the reader type.
        String dongleType = "UnknownReader";
        if(deviceType == CardReaderInterface.DeviceTypes.RoamPayReader) {
            dongleType = kROAM_PAY;
        } else if(deviceType == CardReaderInterface.DeviceTypes.MiuraEMVReader) {
            dongleType = kMIURA;
        } else if(deviceType == CardReaderInterface.DeviceTypes.SyviviaReader) {
            dongleType = kSYVIVIA;
        }

        return dongleType;
    }

    public static void logRequestHeaders(Map<String, String> reqHeaders) {
        if (SDKCore.isDebug()) {
            for (String key : reqHeaders.keySet()) {
                // Debug builds only. Unlike nicelyFormatHeaders, no value is masked here.
                Log.d(Logging.LOG_PREFIX, String.format("Headers : %s : %s", key, reqHeaders.get(key)));
            }
        }
    }

    /**
     * Attaches merchant email to the description if it exists
     * @param description original message
     * @return returns modified message
     */
    private static String attachMerchantEmail(String description){
        String modifiedDescription = description;
        // Each missing link (manager, merchant or email) returns the description unchanged.
        // Otherwise it appends "<email> : ".
        MerchantManager merchManager = PayPalHereSDK.getMerchantManager();
        if (null != merchManager) {
            Merchant activeMerchant = merchManager.getActiveMerchant();
            if(null != activeMerchant) {
                String mEmail = activeMerchant.getEmail();
                if(null != mEmail) {
                    modifiedDescription = description + mEmail +  " : ";
                }
            }
        }
        return modifiedDescription;
    }
}
