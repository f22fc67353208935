package com.paypal.merchant.sdk.internal.service.impl.cal;

import android.content.Context;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whenever the App or SDK has information to share. A logging message can be created by calling the
 * <em>CalLoggingServiceImpl.log()</em> This method add the message to an internal list that is
 * iterated over on a periodic basis.
 */
public class CalLoggingServiceImpl implements CalLoggingService {
    private static final String TAG = "CalLoggingService";

    /**
     * Name of file that the unsent queue of CalMessages is saved into.
     */
    public static final String FILENAME = "CalLoggingLocalCache";

    /**
     * Name of file that the history CalMessages are saved into.
     */
    public static final String HISTORY_FILENAME = "CalLoggingHistoryLocalCache";

    private static final int TIMER_TIMEOUT = 60 * 1000;
    private static final int BATCH_SEND_SIZE = 10;
    private static final int MAX_FLUSH_SIZE = 20;
    private static final int MAX_HISTORY_ITEMS = 100;
    private static final int MAX_MSG_RETRIES = 3;
    @SuppressWarnings("unused")
    private static final int MAX_FAILED_ATTEMPS = 20;
    /**
     * The default queue size that triggers a send; see setFlushOnQueueCount.
     */
    private int flushOnQueueCount = 5;
    private Context appContext;
    private CalLogContext serviceContext = new CalLogContext();
    private CalThreadExecutor executor;
    private Timer timer;
    private List<FutureTask<CalLogTaskResult>> inProgressList = new CopyOnWriteArrayList<FutureTask<CalLogTaskResult>>();
    private ConcurrentLinkedQueue<CalMessage> list;
    private LinkedBlockingQueue<CalMessage> historyList;
    private CalLocalStorageDao localStorageDao;

    private boolean isPaused = false;

    private static CalLoggingService instance = new CalLoggingServiceImpl();

    /**
     * Grabs singleton instance of this class.
     * 
     * @return CalLoggingService instance.
     */
    public static CalLoggingService getInstance() {
        return instance;
    }

    /**
     * Private constructor.
     */
    private CalLoggingServiceImpl() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Context context) {
        Logging.d(TAG, "Initializing the CalLoggingServiceImpl.");
        // The context must be stored before the storage DAO is built from it.
        instance.setAppContext(context);

        // Two worker threads with room for 1000 queued tasks, so sends run off the timer thread.
        executor = new CalThreadExecutor(2, 2, 10 * 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1000));

        try {
            localStorageDao = new CalLocalStorageDao(appContext);
            localStorageDao.setFileName(FILENAME);
            localStorageDao.setHistoryFileName(HISTORY_FILENAME);

            // Unsent messages and history saved by an earlier run are restored. Any failure here
            // starts with empty queues instead of failing init.
            Collection<CalMessage> tempList = localStorageDao.readFromLocalStorage();
            Collection<CalMessage> tempHistoryList = localStorageDao.readHistoryFromLocalStorage();

            list = new ConcurrentLinkedQueue<CalMessage>();
            if (tempList != null) {
                list.addAll(tempList);
            }
            Logging.d(TAG, "Concurent queue populated for main queue.");

            historyList = new LinkedBlockingQueue<CalMessage>(MAX_HISTORY_ITEMS);
            if (tempHistoryList != null) {
                historyList.addAll(tempHistoryList);
            }
            Logging.d(TAG, "Concurrent queue populated for history queue.");
        } catch (Exception e) {
            Logging.e(TAG,
                      "Failure while preparing our queues with saved data ... creating empty queues instead.", e);
            list = new ConcurrentLinkedQueue<CalMessage>();
            historyList = new LinkedBlockingQueue<CalMessage>(MAX_HISTORY_ITEMS);
        }

        // The first check runs TIMER_TIMEOUT (60 s) after init, then every 60 s.
        timer = new Timer("CheckStatusTimer");
        timer.schedule(new CheckStatusTask(), TIMER_TIMEOUT, TIMER_TIMEOUT);
    }

    private static AtomicInteger currentSeq = new AtomicInteger(0);

    /**
     * A process-wide counter that starts at 1 after each start. Together with the session ID it is
     * a message's identity in equals.
     */
    private static int getNextSequenceNum() {
        return currentSeq.addAndGet(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setServiceContext(CalLogContext context) {
        this.serviceContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlushOnQueueCount(int flushOnCount) {
        // A value of 0 or less lets every tick send, even with an empty queue, which then launches
        // no task.
        this.flushOnQueueCount = flushOnCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDongleType(String dongleType) {
        if (serviceContext != null) {
            serviceContext.setDongleType(dongleType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMerchantCountry(String country) {
        if (serviceContext != null) {
            serviceContext.setCountry(country);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMerchantCountry() {
        if (serviceContext != null && serviceContext.getCountry() != null) {
            return serviceContext.getCountry();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSessionId() {
        if (serviceContext != null && serviceContext.getSessionId() != null) {
            return serviceContext.getSessionId();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logClientInfo() {
        // serviceContext must be set. The device fields are copied onto this message only.
        CalMessage infoMessage = new CalMessage.Builder().actionId("ClientInfo").level(Level.INFO).result(Status.SUCCESS).build();
        infoMessage.setCarrier(serviceContext.getCarrier());
        infoMessage.setDeviceType(serviceContext.getDeviceType());
        infoMessage.setDongleType(serviceContext.getDongleType());
        infoMessage.setModelNo(serviceContext.getModelNo());
        infoMessage.setOsVersion(serviceContext.getOsVersion());
        infoMessage.setPphVersion(serviceContext.getPphVersion());
        this.log(infoMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void log(String action, Level level, Status result, String message) {
        this.log(new CalMessage.Builder().actionId(action).level(level).result(result).details(message).build());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void log(String action, Level level, Status result, String reason, String message,
                    String data) {
        this.log(new CalMessage.Builder().actionId(action).level(level).result(result).reason(reason).details(message)
                .data(data).build());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logJsonResponse(String action, Level level, Status result, String json) {
        // Malformed JSON, a missing responseEnvelope or ack, or a failure without an error array
        // is logged instead as an ERROR/FAIL parse message. That message holds the raw response,
        // whatever level the caller passed.
        try {
            JSONObject response = new JSONObject(json);
            String status = response.getJSONObject("responseEnvelope").getString("ack");
            if (!status.equals("Success")) {
                JSONArray errors = response.getJSONArray("error");
                // Only the first error supplies the reason and details; the full array goes into
                // data.
                JSONObject mainError = errors.getJSONObject(0);
                this.log(new CalMessage.Builder().actionId(action).level(level).result(result)
                         .reason(mainError.optString("errorId", "Cannot parse errorId."))
                         .details(mainError.optJSONArray("parameter") != null
                                          ? mainError.optJSONArray("parameter").get(0).toString() : null)
                         .correlationId(response.getJSONObject("responseEnvelope").optString("correlationId", null))
                         .data("ERRORS: " + errors.toString()).build());
            } else {
                this.log(new CalMessage.Builder().actionId(action).level(level).result(result)
                         .correlationId(response.getJSONObject("responseEnvelope").optString("correlationId", null)).build());
            }
        } catch (JSONException ex) {
            this.log(new CalMessage.Builder().actionId(action).level(Level.ERROR)
                     .result(Status.FAIL).reason("Error parsing json.").data("RESPONSE: " + json).build());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void log(String action, Level level, String message, Throwable e) {
        StringBuilder reason = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // e must not be null. Only the top stack frame is reported, and an empty stack trace gives
        // an empty reason and details. Details then look like "at Foo.bar(Foo.java:42)".
        StackTraceElement[] trace = e.getStackTrace();
        StackTraceElement element = trace.length > 0 ? trace[0] : null;

        if (element != null) {
            reason.append(element.getClassName()).append(": ").append(e.getMessage())
                    .append("\n");
            details.append("at ").append(element.getClassName()).append(".")
                    .append(element.getMethodName()).append("(").append(element.getFileName())
                    .append(":").append(element.getLineNumber()).append(")");
        }

        this.log(new CalMessage.Builder().actionId(action).level(level).result(Status.FAIL).reason(reason.toString())
                 .details(details.toString()).build());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void log(CalMessage message) {
        // Add session ID since we should have one now
        message.setSessionId(serviceContext.getSessionId());
        // The timestamp is taken at log time and replaces any value the caller set. toJsonObject
        // needs it to be non-null.
        message.setTimestamp(new Date());
        message.setDongleType(serviceContext.getDongleType() != null ? serviceContext.getDongleType() : null);

        if (SDKCore.isDebug()) {
            StringBuilder builder = new StringBuilder().append("NEW MESSAGE: ")
                    .append(message.getActionId()).append(" : ")
                    .append(message.getLevel().toString()).append(" : ")
                    .append(message.getResult().getStringValue()).append(" : ")
                    .append(message.getReason()).append(" : ").append(message.getDetails());
            Logging.d(TAG, builder.toString());
        }

        // Messages below LOG_LEVEL are kept only in history and are never sent.
        if (message.getLevel().getIntValue() >= LOG_LEVEL.getIntValue()) {
            logToSendQueue(message);
        }

        // History gets every message, whatever its level.
        logToHistoryQueue(message);
    }

    /**
     * Logs our message to the send list that is processed on each timer cycle.
     * 
     * @param message CalMessage to add to the send list.
     */
    private void logToSendQueue(CalMessage message) {
        // Add to list for next batch cycle
        message.setSequenceNum(getNextSequenceNum());
        // Only messages that pass LOG_LEVEL get a sequence number; history-only messages keep 0.
        // The whole queue is saved again after each message, so unsent messages survive a restart.
        list.offer(message);
        // Store the list
        if (appContext != null && localStorageDao != null) {
            localStorageDao.saveToLocalStorage(list);
        }
    }

    /**
     * Logs our message to the history queue for retrieval.
     * 
     * @param message CalMessage to add to the history queue.
     */
    private void logToHistoryQueue(CalMessage message) {
        // historyList is bounded at MAX_HISTORY_ITEMS (100). When it is full, the oldest entry is
        // dropped to make room for the new one.
        if (!historyList.offer(message)) {
            // poll to remove the first item ...then add this item
            historyList.poll();
            historyList.offer(message);
        }

        // Store the history queue
        if (appContext != null && localStorageDao != null) {
            localStorageDao.saveHistoryToLocalStorage(historyList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CalMessage> getHistory(int numItems) {
        // Reading history consumes it, because returned messages are polled off the queue. A
        // numItems of zero or less returns an empty list.
        List<CalMessage> subList = new ArrayList<CalMessage>();
        for (int x = 0; x <= numItems - 1; x++) {
            CalMessage item = historyList.poll();
            if (item == null) {
                break;
            }
            subList.add(item);
        }
        return subList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendImmediate(List<CalMessage> list) {
        // This bypasses the flush rules in CheckStatusTask. The tasks are still tracked, and their
        // messages are removed from the send queue if they are in it.
        Logging.d(TAG, "CAL SEND_IMMEDIATE called with list size of " + list.size()
                + ".  Executing.");
        this.launchExecutors(list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        Logging.d(TAG, "Pausing CAL Logging Service.");
        // Only the executor is paused. Messages keep queuing and the timer keeps running.
        isPaused = true;
        if (this.executor != null) {
            this.executor.pause();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume() {
        Logging.d(TAG, "Resuming CAL Logging Service.");
        isPaused = false;
        if (this.executor != null) {
            this.executor.resume();
        }
    }

    /**
     * Represents our check status timer task. Checks our memory list to see if we should launch our
     * threads to send data to CAL
     */
    private class CheckStatusTask extends TimerTask {

        /** {@inheritDoc} */
        @Override
        public void run() {
            // Everything is caught here because an exception escaping a TimerTask ends the Timer
            // thread, which would stop every later check.
            try {
                Logging.d(TAG, "CAL timer finished, running rules.");

                // Log some sizes
                Logging.d(TAG, "CAL LIST SIZE: " + list.size());
                Logging.d(TAG, "CAL HISTORY LIST SIZE: " + historyList.size());

                // All three rules below must pass. isPaused is not one of them, so a send depends
                // only on network, queue size and session ID.
                boolean executeThreads = true;

                // Execute Rules for launching threads
                if (isPaused) {
                    // The paused state does not stop the timer run
                }
                if (!NetworkUtils.networkAvailable()) {
                    executeThreads = false;
                }
                // Nothing is sent until at least flushOnQueueCount messages (5 by default) are
                // queued. A smaller queue waits for a later tick.
                if (list.size() < flushOnQueueCount) {
                    executeThreads = false;
                }
                // Without a non-empty session ID nothing is sent, however long the queue.
                if (serviceContext.getSessionId() == null || serviceContext.getSessionId().length() <= 0) {
                    executeThreads = false;
                }

                Logging.d(TAG, "CAL thread execution conditions: " + executeThreads);

                if (executeThreads) {
                    launchExecutors(getFromList(MAX_FLUSH_SIZE));
                }

                processInProgressList();
            } catch (Exception e) {
                Logging.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Load up a list of messages that are ready to be sent out
     * 
     * @return List<CalMessage> a list of CalMessages the timer should process
     */
    private List<CalMessage> getFromList(int numToSend) {
        List<CalMessage> tempList = new ArrayList<CalMessage>();
 
        Iterator<CalMessage> iter = list.iterator();
        while (iter.hasNext()) {
            CalMessage item = iter.next();
            // Messages whose retries have reached MAX_MSG_RETRIES stay in the queue but are never
            // picked again. toJsonObject sets retries to 1000 to force this.
            if (tempList.size() < numToSend && item.getRetries() < MAX_MSG_RETRIES) {
                tempList.add(item);
            } else if (tempList.size() >= numToSend) {
                break;
            }         
        }
        
        return tempList;
    }

    /**
     * Splits the messages into batches and hands each batch to the executor as a separate task
     * 
     * @param list - List<CalMessage> The messages to send
     */
    private void launchExecutors(List<CalMessage> list) {
        // Splits the messages into tasks of BATCH_SEND_SIZE, so 23 messages become tasks of 10, 10
        // and 3. Every task gets the same shared counters, so totals add up across tasks.
        try {
            List<CalLogTask> tasks = new ArrayList<CalLogTask>();
            List<CalMessage> tempList = new ArrayList<CalMessage>();

            // Iterate through the pending list ... until we have a number of items in our batch size
            for (CalMessage msg : list) {
                tempList.add(msg);
                if (tempList.size() >= BATCH_SEND_SIZE) {
                    // add list to task and create new temp list
                    CalLogTask task = new CalLogTask();
                    task.setList(tempList);
                    task.setCounters(totalBytesSent, totalBytesReceived, totalRequests, totalMessages);
                    tasks.add(task);
                    tempList = new ArrayList<CalMessage>();
                }
            }

            // If list size is not empty ... we have a leftover task we want to add before executing the tasks
            if (tempList.size() > 0) {
                CalLogTask task = new CalLogTask();
                task.setList(tempList);
                task.setCounters(totalBytesSent, totalBytesReceived, totalRequests, totalMessages);
                tasks.add(task);
            }

            // Loop through task list ... adding task to future task list for tracking and then announcing to executor to handle
            for (CalLogTask item : tasks) {
                FutureTask<CalLogTaskResult> futureTask = new FutureTask<CalLogTaskResult>(item);
                // The task is tracked before it is handed to the executor, so
                // processInProgressList sees every launched task.
                inProgressList.add(futureTask);
                executor.execute(futureTask);
            }
        } catch (Exception e) {
            Logging.e(TAG, "PROBLEM IN LAUNCHING EXECUTORS", e);
        }
    }

    /**
     * Waits for each FutureTask in the inProgressList (our background threads) and removes the
     * messages of its result from our global memory list. If reading a result fails ... the
     * messages remain in the list to be requested in a later attempt
     */
    private void processInProgressList() {
        // Blocks the timer thread on each task in turn until it completes. Sent messages leave the
        // queue through CalMessage.equals, that is by sequence number and session ID rather than
        // by identity. A task whose result cannot be read leaves its messages queued for a later
        // tick.
        for (FutureTask<CalLogTaskResult> item : inProgressList) {
            try {
                CalLogTaskResult result = item.get();
                for (CalMessage msg : result.getList()) {
                    list.remove(msg);
                }
            } catch (Exception e) {
                Logging.e(TAG, "PROBLEM READING FUTURE TASK: " + e.getMessage());
            }
            if (item.isDone()) {
                inProgressList.remove(item);
            }
        }
    }

    /**
     * Counters handed to the send tasks for bytes sent and received, requests and messages
     */
    private AtomicLong totalBytesSent = new AtomicLong(0);
    private AtomicLong totalBytesReceived = new AtomicLong(0);
    private AtomicLong totalRequests = new AtomicLong(0);
    private AtomicLong totalMessages = new AtomicLong(0);
    @SuppressWarnings("unused")
    private int totalFailedLoggingAttempts = 0;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Stops the timer thread and interrupts the executor workers when this instance is
        // collected.
        timer.cancel();
        executor.shutdownNow();
    }
}
