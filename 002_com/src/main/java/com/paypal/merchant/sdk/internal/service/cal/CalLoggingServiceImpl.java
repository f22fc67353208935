/*
 * Collects log messages into a bounded in-memory queue, saves that queue to local storage after
 * each change, and sends it in batches from a background timer. Each logging entry point builds a
 * message and passes it to log, which stamps the session id, time and dongle type before the
 * message gets a sequence number and is queued. Every 30 seconds the timer task decides whether to
 * send, takes up to five messages off the queue and submits them as one request whose type depends
 * on the active credentials. On a 401 or 403 reply those messages are queued again, up to three
 * retries each. init must run before anything is logged, because it creates the queues, the
 * storage object and the timer.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.InternalServiceCallback;
import com.paypal.merchant.sdk.internal.service.ServiceInterface;
import com.paypal.merchant.sdk.internal.service.ServiceInterfaceVolleyImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.service.ServiceResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A single shared instance is created eagerly in a static field and returned by getInstance.
 */
public class CalLoggingServiceImpl implements CalLoggingService {
    /**
     * Outgoing messages, capped at MAX_LIST_ITEMS. When the queue is full the oldest message is
     * dropped to make room (see logToSendQueue). It stays null until init runs, so log requires
     * init first.
     */
    protected LinkedBlockingQueue<CalMessage> list;
    /**
     * History queue capped at MAX_HISTORY_ITEMS. init fills it from storage, getHistory drains it,
     * and logToHistoryQueue appends to it with the same drop-oldest rule.
     */
    protected LinkedBlockingQueue<CalMessage> historyList;

    public static final int MAX_LIST_ITEMS = 25;
    public static final int MAX_HISTORY_ITEMS = 100;
    public static final int MAX_MSG_RETRIES = 3;
    /**
     * The timer sends at most this many messages per tick. It is also the default queue length
     * that lets a send go ahead.
     */
    public static final int MAX_FLUSH_SIZE = 5;
    /**
     * Current storage file names. Files under the _OLD names are deleted in init and never read.
     */
    public static final String FILENAME = "CalLoggingLocalPersistence";
    public static final String FILENAME_OLD = "CalLoggingLocalCache";
    public static final String HISTORY_FILENAME = "CalLoggingHistoryLocalPesistence";
    public static final String HISTORY_FILENAME_OLD = "CalLoggingHistoryLocalCache";
    private CalLocalStorageDao localStorageDao;
    private Context appContext;
    private boolean isPaused = false;

    public String mAppVersion = null;
    /**
     * These counters are handed by reference to every outgoing request through setCounters. No
     * method shown here reads them.
     */
    private AtomicLong totalBytesSent = new AtomicLong(0);
    private AtomicLong totalBytesReceived = new AtomicLong(0);
    private AtomicLong totalRequests = new AtomicLong(0);
    private AtomicLong totalMessages = new AtomicLong(0);
    /**
     * The non-null default lets log and setDongleType work before setServiceContext is called. log
     * reads the session id from it on every message.
     */
    protected CalLogContext serviceContext = new CalLogContext();
    private String mPackageName = null;
    private final String mDeviceType = "Android";

    private Timer timer;
    /** Milliseconds to wait between checks of whether the queue should be sent */
    private int flushDelayMilliseconds = 30000;
    /**
     * Minimum queue length for the count rule in shouldWeSendMessages. It can be replaced through
     * setFlushOnQueueCount.
     */
    private int flushOnQueueCount = MAX_FLUSH_SIZE;
    /**
     * 120000 ms. A non-empty queue that has not been sent for longer than this is flushed whatever
     * its length.
     */
    private static final int PERIODIC_LOG_TIMER_MILLISECONDS = 1000*60*2;

    /**
     * Static and assigned in init. sendMessages and sendImmediate use it, so they need init to
     * have run.
     */
    private static ServiceInterface serviceInterface;

    /**
     * Static, so sequence numbers keep rising across every message in the process. The first
     * number handed out is 1.
     */
    private static AtomicInteger currentSeq = new AtomicInteger(0);

    private static CalLoggingService instance = new CalLoggingServiceImpl();

    protected CalLoggingServiceImpl() {
    }

    public static CalLoggingService getInstance() {
        return instance;
    }

    @SuppressWarnings("null")
	public void init(Context context) {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		serviceInterface = ServiceInterfaceVolleyImpl.getInstance();
		// Files under the old names are removed so stale data is never loaded. deleteFile simply
		// returns false when no such file exists.
		context.deleteFile(FILENAME_OLD); // remove the files under their old names
		context.deleteFile(HISTORY_FILENAME_OLD);
		setAppContext(context);
		mPackageName = context.getPackageName();

		// get app version here
		try {
			// If this lookup fails, mAppVersion stays null, and ClientInfo messages carry that
			// null.
			PackageInfo pinfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			mAppVersion = pinfo.versionName;
		} catch (Exception e) {

		}

		// read the queue from local disk system if possible
		printToLogCat("Initializing the CalLoggingServiceImpl.");
		// If reading storage or filling the queues throws, the catch starts with empty queues, so
		// startup still completes. addAll on a bounded queue throws once capacity is exceeded. A
		// stored list longer than 25 therefore also lands in the catch, and all restored messages
		// are discarded.
		try {
			// localStorageDao is assigned only here. If the constructor throws, it stays null and
			// every save guarded on it is skipped.
			localStorageDao = new CalLocalStorageDao(appContext);
			localStorageDao.setFileName(FILENAME);
			localStorageDao.setHistoryFileName(HISTORY_FILENAME);
			// read from local storage here
			Collection<CalMessage> tempList = localStorageDao.readFromLocalStorage();
			Collection<CalMessage> tempHistoryList = localStorageDao.readHistoryFromLocalStorage();

			// create the list object
			list = new LinkedBlockingQueue<CalMessage>(MAX_LIST_ITEMS);
			if (null != tempList) list.addAll(tempList);
			printToLogCat("Concurrent queue populated for main queue.");

			historyList = new LinkedBlockingQueue<CalMessage>(MAX_HISTORY_ITEMS);
			if (null != tempHistoryList) historyList.addAll(tempHistoryList);
			printToLogCat("Concurrent queue populated for history queue.");

		} catch (Exception e) {
			// create new list then
			list = new LinkedBlockingQueue<CalMessage>(MAX_LIST_ITEMS);
			historyList = new LinkedBlockingQueue<CalMessage>(MAX_HISTORY_ITEMS);
		}

		// The first check runs 30 s after init and then every 30 s. Each call to init creates
		// another timer with its own task.
		timer = new Timer("CheckStatusTimer");
		timer.schedule(new CheckStatusTask(), flushDelayMilliseconds, flushDelayMilliseconds);
	}

    /** {@inheritDoc} */
    public void setServiceContext(CalLogContext context) {
        // log dereferences this context without a null check, and its session id decides whether
        // the timer sends at all.
        this.serviceContext = context;
    }

    /** {@inheritDoc} */
    public void setFlushOnQueueCount(int flushOnCount) {
        // A value of zero or less means the count rule never blocks, so sending then depends only
        // on network, session id and credentials.
        this.flushOnQueueCount = flushOnCount;
    }


    /** {@inheritDoc} */
    public void logClientInfo() {
        CalMessage infoMessage = new CalMessage.Builder()
                .actionId("ClientInfo")
                .level(Level.INFO)
                .result(Status.SUCCESS)
                .build();
        infoMessage.setCarrier(serviceContext.getCarrier());
        infoMessage.setDeviceType(serviceContext.getDeviceType());
        infoMessage.setDongleType(serviceContext.getDongleType());
        infoMessage.setModelNo(serviceContext.getModelNo());
        infoMessage.setOsVersion(serviceContext.getOsVersion());
        infoMessage.setSdkVersion(SDKCore.getVersionString());
        infoMessage.setAppVersion(mAppVersion);
        infoMessage.setAppName(mPackageName);
        // This replaces the device type taken from the context above, so ClientInfo always reports
        // the constant.
        infoMessage.setDeviceType(mDeviceType);

        // With no active merchant, the name and country fields are left unset. Without a user
        // country, only the name is set.
        Merchant merchant = SDKCore.getActiveMerchant();

        if (merchant != null) {
            infoMessage.setMerchantName(merchant.getBusinessName());
            if (null != merchant.getUserCountry()) {
                infoMessage.setMerchantCountry(merchant.getUserCountry().getCode());
            }
        }
        log(infoMessage);
    }

    /** {@inheritDoc} */
    public void logMessage(String message, Level level, Throwable e) {

        StringBuilder reason = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // Requires a non-null throwable with at least one stack frame, since the first frame is
        // read directly.
        StackTraceElement element = e.getStackTrace()[0];
        if (element != null) {
            // Example: message "Save failed", top frame class a.B, exception message "boom" gives
            // the reason "Save failed at a.B: boom\n".
            reason.append(message).append(" at ").append(element.getClassName()).append(": ").append(e.getMessage()).append("\n");
            details.append("at ").append(element.getClassName()).append(".").append(element.getMethodName()).append("(").append(element.getFileName()).append(":").append(element.getLineNumber()).append(")");
            // The loop covers every frame, including the first one already written above. Each
            // frame becomes a line starting with "and at".
            for (StackTraceElement el : e.getStackTrace()) {
                details.append("\n and at ").append(el.getClassName()).append(".").append(el.getMethodName()).append("(").append(el.getFileName()).append(":").append(el.getLineNumber()).append(")").append("\n");
            }
        }

        // The result is always FAIL, whatever level the caller passes.
        log(new CalMessage.Builder()
                .actionId("Message")
                .level(level)
                .result(Status.FAIL)
                .reason(reason.toString())
                .details(details.toString())
                .build());
    }

    /** {@inheritDoc} */
    public void logMessage(String message, Level level, Status action) {
        // The text goes into details, and the caller's status becomes the result.
        log(new CalMessage.Builder()
                .actionId("Message")
                .details(message)
                .level(level)
                .result(action)
                .build());
    }


    /** {@inheritDoc} */
    public void logNetworkResponse(ServiceRequest request, AbstractResponse response, String description) {
        String url = request.getURI();
        // A custom logging payload is preferred. The raw request payload is used only when none is
        // set.
        String payload = request.getCustomLoggingPayload();
        if (null == payload) payload = request.getPayloadAsString();
        String action = request.getLoggingName();
        String correlationId = response.getCorrelationId();
        // The value is passed on unchanged, so its unit is whatever getTimeSinceRequestBegan
        // returns.
        long durationSeconds = request.getTimeSinceRequestBegan();

        List<ServiceError> errors = response.getErrors();

        boolean hasErrors = false;
        String errorMessage = null;
        int errorID = 0;
        StringBuilder errorBuilder = new StringBuilder();
        Level logLevel = Level.TRACE;

        // Example: errors with codes "123" and "x" and details "A" and "B" give errorID 123 and
        // errorMessage "AB". Only the first code is parsed, and the details are joined with no
        // separator.
        if (errors != null && errors.size() > 0) {
            // The first error's code is parsed as an int. A non-numeric code leaves errorID at 0.
            try {
                errorID = Integer.valueOf(errors.get(0).getErrorCode());
            } catch (NumberFormatException e) {
                errorID = 0;
            }
            for (ServiceError error : errors) {
                errorBuilder.append(error.getDetails());
            }
            errorMessage = errorBuilder.toString();
            hasErrors = true;

            logLevel = Level.ERROR;
        }

        // When there are errors, two messages are queued. The first is an INFO/FAIL record holding
        // the URL and request payload with errorId 0. The summary record below follows it.
        if (hasErrors){
            log(new CalMessage.Builder()
                    .actionId(action)
                    .data(url)
                    .details(payload)
                    .errorId(0)
                    .level(Level.INFO)
                    .result(Status.FAIL)
                    .build());
        }

        // Without errors this is a TRACE/SUCCESS record with null data. With errors it is
        // ERROR/FAIL and carries the joined details and the first code.
        log(new CalMessage.Builder()
                .actionId(action)
                .correlationId(correlationId)
                .data(errorMessage)
                .details(description)
                .errorId(errorID)
                .level(logLevel)
                .result(hasErrors ? Status.FAIL : Status.SUCCESS)
                .duration(durationSeconds)
                .build());
    }

    /** {@inheritDoc} */
    public void logSwipeSuccess(String dongleType, String ksn) {
        // The dongle type is stored in the shared context, so log stamps it on this message and on
        // every later one.
        setDongleType(dongleType);
        log(new CalMessage.Builder()
                .actionId("SWIPE")
                .level(Level.INFO)
                .result(Status.SUCCESS)
                .ksn(ksn)
                .build());
    }


    /** {@inheritDoc} */
    public void logSwipeFailed(String dongleType, int reason, String ksn) {
        setDongleType(dongleType);
        // The numeric reason is stored twice: as text in reason and as the errorId.
        log(new CalMessage.Builder()
                .actionId("SWIPE")
                .reason(String.valueOf(reason))
                .errorId(reason)
                .level(Level.INFO)
                .result(Status.FAIL)
                .ksn(ksn)
                .build() );
    }

    /** {@inheritDoc} */
    public void logRawResponse(String action, Level level, String responseString, Long duration, Header[] headers){
        // Any exception, such as a null headers array, becomes a generic FAIL record that contains
        // the raw response text.
        try {
            boolean isXML = false;
            // Stops at the first data-format header whose value is XML, ignoring case. Other
            // values leave the flag false.
            for(Header header: headers) {
                if(header.getName().equalsIgnoreCase("X-PAYPAL-RESPONSE-DATA-FORMAT")) {
                    if(header.getValue().equalsIgnoreCase("XML")) {
                        isXML = true;
                        break;
                    }
                }
            }

            //If contains <?xml it is XML.
            if(responseString.indexOf("?xml") > -1){
                isXML = true;
            }

            if(isXML){
                parseXMLResponse(action, level, responseString, duration);
            }
            else{
                parseJSONResponse(action, level, responseString, duration);
            }

        } catch (Exception ex) {
            log(new CalMessage.Builder()
                    .actionId(action)
                    .level(Level.ERROR)
                    .result(Status.FAIL)
                    .reason("General exception parsing response.")
                    .data("RESPONSE: "+responseString)
                    .build());
        }
    }

    /** {@inheritDoc} */
    public void logTimingReportWithInvoice(Invoice invoice, long duration){
        CalMessage calMsg = null;

        invoice.getId();
        invoice.getPaymentMethod();
        // details is the duration as decimal text; for example, 1500 becomes "1500".
        String timingReport = "";
        timingReport += duration;

        calMsg = new CalMessage.Builder()
                .actionId("TimingReport")
                .details(timingReport)
                .level(Level.INFO)
                .result(Status.SUCCESS)
                .build();
        calMsg.setTimestamp(new Date());

        log(calMsg);
    }

    /** {@inheritDoc} */
    public void logTerminalCapabilities(String message){
        // Logged under the generic "Message" action as INFO/SUCCESS, with the text in details.
        log(new CalMessage.Builder()
                .actionId("Message")
                .details(message)
                .level(Level.INFO)
                .result(Status.SUCCESS)
                .build());
    }

    private void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    private void setDongleType(String dongleType) {
        if (serviceContext != null) {
            serviceContext.setDongleType(dongleType);
        }
    }

    private String getMerchantCountry() {
        if (serviceContext != null && serviceContext.getCountry() != null) {
            return serviceContext.getCountry();
        }
        return null;
    }

    private void setMerchantCountry(String country) {
        if (serviceContext != null) {
            serviceContext.setCountry(country);
        }
    }

    /**
     * Expects a responseEnvelope object whose ack is exactly "Success" (case-sensitive) for a
     * success record. A missing envelope or ack throws JSONException and yields the "Error parsing
     * json." record instead.
     */
    private void parseJSONResponse(String action, Level level, String responseString, Long duration){
        JSONObject response;
        try {
            response = new JSONObject(responseString);
            String status = response.getJSONObject("responseEnvelope").getString("ack");
            if(!status.equals("Success")){
                JSONObject envelope = response.getJSONObject("responseEnvelope");
                JSONArray errors = response.getJSONArray("error");
                // A non-success reply must also carry an "error" array with at least one object,
                // or JSONException is thrown. Example: ack "Failure", correlationId "c1" and error
                // [{"errorId":"123","parameter":["amount"]}] give reason "123", details "amount",
                // correlationId "c1", and the full array in data.
                JSONObject mainError = errors.getJSONObject(0);
                //Log the error!
                log(new CalMessage.Builder()
                        .actionId(action)
                        .level(level)
                        .result(Status.FAIL)
                        .reason(mainError.optString("errorId", "Cannot parse errorId."))
                        .details((mainError.optJSONArray("parameter") != null? mainError.optJSONArray("parameter").get(0).toString(): null))
                        .correlationId(envelope.optString("correlationId"))
                        .duration(duration)
                        .data("ERRORS: "+errors.toString())
                        .build());
            }
            else{
                JSONObject envelope = response.getJSONObject("responseEnvelope");
                log(new CalMessage.Builder()
                        .actionId(action)
                        .level(level)
                        .result(Status.SUCCESS)
                        .correlationId(envelope.optString("correlationId"))
                        .duration(duration)
                        .build());
            }
        } catch (JSONException e) {
            //Error parsing the JSON!
            log(new CalMessage.Builder()
                    .actionId(action)
                    .level(Level.ERROR)
                    .result(Status.FAIL)
                    .reason("Error parsing json.")
                    .data("RESPONSE: "+responseString)
                    .build());
        }
    }

    private void parseXMLResponse(String action, Level level, String responseString, Long duration){
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DTDs so entities in the response are never resolved
            try {
                // Parsers that do not know this feature throw, and the reply is ignored. Turning
                // off entity expansion on the next line still applies in that case.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes uses the platform default charset, so the parser reads bytes in that
            // encoding.
            ByteArrayInputStream bais = new ByteArrayInputStream(responseString.getBytes());
            Document d = db.parse(bais);
            // The result depends only on the ack element's text. The parsed document is not
            // inspected any further.
            if(replyHasErrors(d, responseString)){
                // Errors found in XML, logging to CAL.
                log(new CalMessage.Builder()
                        .actionId(action)
                        .level(level)
                        .result(Status.FAIL)
                        .reason("Error found in XML respnose string.")
                        .duration(duration)
                        .build());
            }
            else{
                log(new CalMessage.Builder()
                        .actionId(action)
                        .level(level)
                        .result(Status.SUCCESS)
                        .duration(duration)
                        .build());
            }
        }
        catch(ParserConfigurationException pe){
            //Error creating the XML parser
            pe.printStackTrace();
            // Both catch records are ERROR/FAIL with the duration but without the response text.
            // The more specific exception is caught first so its reason stays distinct.
            log(new CalMessage.Builder()
                    .actionId(action)
                    .level(Level.ERROR)
                    .result(Status.FAIL)
                    .reason("Error parsing XML.")
                    .duration(duration)
                    .build());
        }
        catch(Exception ee){
            //General Error parsing XML
            ee.printStackTrace();
            log(new CalMessage.Builder()
                    .actionId(action)
                    .level(Level.ERROR)
                    .result(Status.FAIL)
                    .reason("General exception parsing XML.")
                    .duration(duration)
                    .build());
        }
    }

    /**
     * Check for errors in the PayPal reply.
     *
     * @param d  the dom
     * @param xml the receive xml message to search for the field in
     * @return true if there are errors
     */
    private boolean replyHasErrors(Document d, String xml) {
        // Looks for "Ack" first and then "ack". A reply with neither counts as an error.
        boolean hasError = false;
        NodeList nl = null;
        nl = d.getElementsByTagName("Ack");

        // fall back to the lowercase "ack" element
        if (nl == null || nl.getLength() == 0) {
            nl = d.getElementsByTagName("ack");
        }

        if (nl == null || nl.getLength() == 0) {
            // No node with value found?
            hasError = true;
        } else {
            Node n = nl.item(0);
            // Reads the text of the first child of the first ack node. An empty element makes
            // item(0) null and throws, which parseXMLResponse records as a general exception.
            String s = n.getChildNodes().item(0).getNodeValue();
            // The match is exact, so "Failure" or "Success" with surrounding whitespace counts as
            // an error.
            if (s.equals("Success")) {
                hasError = false;
            } else {
                hasError = true;
            }
        }
        return hasError;
    }

    /**
     * These stamps replace any session id, timestamp or dongle type set by the caller. For
     * example, logTimingReportWithInvoice's own timestamp is superseded here.
     */
    public void log(CalMessage message) {
        message.setSessionId(serviceContext.getSessionId());
        message.setTimestamp(new Date());
        message.setDongleType(serviceContext.getDongleType());

        if (SDKCore.isDebug()) {
            String messageAsJSON = null;
            try {
                JSONObject obj = message.toJsonObject();
                // If serialization fails or returns null, the debug line shows "NEW MESSAGE:
                // null", and the message is still queued.
                if (obj != null) messageAsJSON = obj.toString();
            } catch (Exception e1) {

            }
            printToLogCat("NEW MESSAGE: "+ messageAsJSON);
        }
        logToSendQueue(message);
    }

    private void logToSendQueue(CalMessage message) {
        // A number is assigned on every queueing, so a retried message gets a new, higher number.
        message.setSequenceNum(getNextSequenceNum());
        // Drop-oldest rule. Example: with 25 queued, offer fails, poll removes the head, and the
        // new message takes the freed slot.
        if (!list.offer(message)) {
            list.poll();
            list.offer(message);
        }
        //only persist the queue once our appcontext has been set
        if (appContext != null && localStorageDao != null) {
            // The whole queue is written after every addition, so storage reflects the latest
            // contents.
            localStorageDao.saveToLocalStorage(list);
        }
    }

    private void logToHistoryQueue(CalMessage message) {
        if (!historyList.offer(message)) {
            historyList.poll();
            historyList.offer(message);
        }
        //only persist the queue once our appcontext has been set
        if (appContext != null && localStorageDao != null) {
            localStorageDao.saveHistoryToLocalStorage(historyList);
        }
    }

    private static int getNextSequenceNum() {
        // addAndGet(1) returns the incremented value, giving 1, 2, 3 and so on.
        return currentSeq.addAndGet(1);
    }

    /**
     * Removes the returned items from the history queue. Zero or a negative count returns an empty
     * list, and a short queue returns fewer items.
     */
    public List<CalMessage> getHistory(int numItems){
        List<CalMessage> subList = new ArrayList<CalMessage>();
        for (int x = 0; x<=numItems-1; x++) {
            CalMessage item = historyList.poll();
            if (item == null) {
                break;
            }
            subList.add(item);
        }
        return subList;
    }

    /**
     * Skips the queue, sequence numbers and storage, and hands the list straight to sendMessages.
     */
    public void sendImmediate(List<CalMessage> list){
        sendMessages(list);
    }

    public void sendImmediate(ServiceRequest request, InternalServiceCallback<ServiceResponse> callback){
        serviceInterface.submit(request, callback);
    }

    /** Timer task that periodically checks whether the queued messages should be sent */
    private class CheckStatusTask extends TimerTask {
        /**
         * Starts when the task is created and changes only after a send, so the age rule can first
         * apply about two minutes after init.
         */
        private long timeOfLastSend;

        public CheckStatusTask() {
            // init to now
            timeOfLastSend = new Date().getTime();
        }

        public void run() {
            try {
                boolean sendMessages = shouldWeSendMessages();
                if (isPaused) {
                }
                if (sendMessages) {
                    // The batch size is MAX_FLUSH_SIZE, not flushOnQueueCount. Example: with 12
                    // queued, 5 are sent and 7 wait; with the default threshold the next tick
                    // sends 5 more.
                    sendMessages(getFromList(MAX_FLUSH_SIZE));
                    timeOfLastSend = new Date().getTime();
                }
            }
            catch (Exception e) {
                // Catching here keeps the timer alive, because an exception escaping a TimerTask's
                // run cancels its Timer.
                Logging.e("CalLoggingService", e.getMessage());
            }
        }

        /**
         * Order matters. The age check runs after the count check, so a non-empty queue whose
         * last send was more than two minutes ago (120000 ms) is sent even when the count check
         * said no, provided a network is available. Only the session-id and credential checks
         * that follow can still veto it.
         */
        private boolean shouldWeSendMessages() {
            // Example with threshold 5: 3 queued, network up, 150000 ms since the last send, a
            // session id set and hybrid credentials. The count rule gives false, the age rule
            // gives true, and the result is true.
            boolean sendMessages = true;

            // CHECK TO MAKE SURE WE HAVE A NETWORK CONNECTION
            boolean hasNetwork = networkAvailable();
            if (!hasNetwork) {
                sendMessages = false;
            }

            // CHECK TO SEE IF WE HAVE ENOUGH MESSAGES
            if (list.size() < flushOnQueueCount) {
                sendMessages = false;
            }

            // see if we have messages to send, AND it has been x minutes since the last send
            long millisecondsSinceLastSend = new Date().getTime() - timeOfLastSend;
            if (list.size() > 0 && hasNetwork) {
                if (millisecondsSinceLastSend > PERIODIC_LOG_TIMER_MILLISECONDS) {
                    sendMessages = true;
                }
            }
            //see if we have a session id
            if (serviceContext.getSessionId() == null || serviceContext.getSessionId().length() <=0) {
                sendMessages = false;
            }
            //see if we have credentials that can send
            Credentials credentials = SDKCore.getCredentials();
            if (!(credentials instanceof OAuthCredentials) && !(credentials instanceof HybridCredentials)) {
                sendMessages = false;
            }

            return sendMessages;
        }
    };

    /**
     * Takes messages off the underlying queue and transmits them to the
     * server.
     *
     * @param listToSend
     */
    protected void sendMessages(List<CalMessage> listToSend) {
        // see which request we need to make
        Credentials credentials = SDKCore.getCredentials();
        // Credentials of any other type, including null, make this method send nothing.
        if (credentials instanceof OAuthCredentials) {
            // Log using LOGHERE
            CalLogHereRequest request = new CalLogHereRequest(serviceContext);
            request.setList(listToSend);
            request.setCounters(totalBytesSent, totalRequests, totalMessages);
            // The response keeps the sent list so the callback can queue those same messages
            // again.
            final CalLogHereResponse response = new CalLogHereResponse(listToSend);
            serviceInterface.submit(request, new InternalServiceCallback<CalLogHereResponse>() {
                @Override
                public void invoke(CalLogHereResponse response) {
                    // Only failures are handled. On success the messages were already removed from
                    // the queue by getFromList, so nothing else happens.
                    if (!response.isSuccess()) processUnsuccessfulMessages(response.getNetworkResponse(), response.getList());
                }

                @Override
                public CalLogHereResponse getResponse() {
                    return response;
                }
            });
        } else if (credentials instanceof HybridCredentials) {
            // Log using HYBRID
            CalLogRequest request = new CalLogRequest(serviceContext);
            request.setList(listToSend);
            request.setCounters(totalBytesSent, totalRequests, totalMessages);
            final CalLogResponse response = new CalLogResponse(listToSend);
            serviceInterface.submit(request, new InternalServiceCallback<CalLogResponse>() {
                @Override
                public void invoke(CalLogResponse response) {
                    if (!response.isSuccess()) processUnsuccessfulMessages(response.getNetworkResponse(), response.getList());
                }

                @Override
                public CalLogResponse getResponse() {
                    return response;
                }
            });
        }
    }

    private List<CalMessage> getFromList(int numItems) {
        List<CalMessage> subList = new ArrayList<CalMessage>();
        for (int x = 0; x <= numItems - 1; x++) {
            CalMessage item = list.poll();
            if (item == null) break;
            else subList.add(item);
        }
        // Storage is rewritten only when something was actually removed.
        if (!subList.isEmpty() && appContext != null && localStorageDao != null) {
            localStorageDao.saveToLocalStorage(list);
        }
        return subList;
    }

    private void processUnsuccessfulMessages(ServiceNetworkResponse networkResponse, List<CalMessage> returnedMessages) {
        // there is no way of knowing which messages went through, so on an auth error
        // every returned message is put back on to the queue to be retried again
        int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
        for (CalMessage msg : returnedMessages) {
            // see if we should add it to the list to be sent again
            if (statusCode == 401 || statusCode == 403) {
                // Example: a message with 2 retries gets a 403 and goes back with 3. The next 401
                // or 403 drops it, so a message is sent at most four times. Requeuing can evict
                // the oldest queued message.
                if (msg.getRetries() < MAX_MSG_RETRIES) {
                    msg.setRetries(msg.getRetries() + 1);
                    logToSendQueue(msg);
                    printToLogCat("Retrying CAL message seqNum = " + msg.getSequenceNum());
                }
            }
        }
    }

    private boolean networkAvailable() {
        int networkCount = 0;
        // Needs appContext, which init sets. The only caller is the timer task, which init starts.
        ConnectivityManager mgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allInfo = mgr.getAllNetworkInfo();
        for (NetworkInfo info : allInfo) {
            NetworkInfo.State state = info.getState();
            // Both connecting and connected networks count as available.
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) networkCount++;
        }
        if (networkCount == 0) printToLogCat("No network available");
        return networkCount > 0;
    }

    protected void finalize() throws Throwable {
        if (null != timer) {
            // Stops the timer thread when this object is finalized.
            timer.cancel();
        }
        super.finalize();
    }

    private void printToLogCat(String s) {
        // Debug output, always under the "CalLoggingService" tag.
        Logging.d("CalLoggingService", s);
    }
}
