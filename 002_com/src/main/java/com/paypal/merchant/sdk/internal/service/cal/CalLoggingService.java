/*
 * Declares the calls a cal logging implementation offers: setup with a context and a
 * CalLogContext, a flush threshold by queue count, a range of logging methods for messages,
 * swipes, network responses, timings and terminal data, history lookup and immediate sending. It
 * also holds shared constants and two enums. Level maps each level to an int that rises with
 * severity, and Status maps outcomes to code strings; both have lookups that throw on unknown
 * input.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import android.content.Context;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.internal.service.InternalServiceCallback;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.service.ServiceResponse;
import com.paypal.merchant.sdk.internal.service.impl.AbstractResponse;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.Header;

/**
 * CalLoggingService provides a method of enqueueing and flushing messages to cal
 * Log Levels
 * DEBUG - Debug Level
 * TRACE - Finest log statements
 * INFO - Informative Log Level
 * WARN - Warning Log Level
 * ERROR - ERROR Log Level
 */
public interface CalLoggingService {

    /**
     * Compile-time constants, so code that tests them can be left out by the compiler when false.
     */
    public static final boolean CAL_ENABLED = true;
    public static final boolean LOGCAT_ENABLED = true;
    public static final String LOG_TAG = "CalLoggingService";
    public static final String CAL_TYPE = "BIZ";
    public static final Level LOG_LEVEL = Level.INFO;
    /**
     * One instance is shared by every user; SimpleDateFormat keeps mutable state, so formatting
     * from several threads at once needs outside synchronization.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");

    public void init(Context context);

    public void setServiceContext(CalLogContext serviceContext);

    public void setFlushOnQueueCount(int flushOnQueueCount);

    public void logClientInfo();

    public void logMessage(String message, CalLoggingService.Level level, Throwable throwable);

    public void logMessage(String message, CalLoggingService.Level level, CalLoggingService.Status status);

    public void logNetworkResponse(ServiceRequest request, AbstractResponse response, String errorCode);

    public void logSwipeSuccess(String message, String computeTag);

    public void logSwipeFailed(String message, int rotations, String computeTag);

    public void logRawResponse(String message, CalLoggingService.Level level, String statusCode, Long responseTime, Header[] headers);

    public void logTimingReportWithInvoice(Invoice invoice, long elapsedTime);

    public void logTerminalCapabilities(String message);

    public List<CalMessage> getHistory(int count);

    public void sendImmediate(List<CalMessage> messages);

    public void sendImmediate(ServiceRequest serviceRequest, InternalServiceCallback<ServiceResponse> getClientIdInternalServiceCallback);

    /**
     * Int values rise with severity, from DEBUG 0 to ERROR 4, so levels can be compared by number.
     */
    public static enum Level {
        DEBUG(0),
        TRACE(1),
        INFO(2),
        WARN(3),
        ERROR(4);

        private int intValue;

        private Level(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Scans every level for a matching int; fromInt(3) returns WARN, while fromInt(5) or a
         * negative value throws IllegalArgumentException.
         */
        public static Level fromInt(int intValue) {
            for (Level v : values()) {
                if (intValue == (v.getIntValue())) {
                    return v;
                }
            }

            throw new IllegalArgumentException("No value with the string " + intValue + " found.");
        }

        public int getIntValue() {
            return intValue;
        }
    }

    /**
     * Codes are strings: "0" for SUCCESS and "-1" for FAIL.
     */
    public static enum Status {
        SUCCESS("0"),
        FAIL("-1");

        private String strValue;

        Status(String strValue) {
            this.strValue = strValue;
        }

        /**
         * fromString("-1") returns FAIL; null or any unknown code throws IllegalArgumentException
         * rather than returning null.
         */
        public static Status fromString(String strValue) {
            if (strValue != null) { // used to prevent null pointer exceptions on null values
                for (Status val : Status.values()) {
                    if (strValue.equalsIgnoreCase(val.strValue)) {
                        return val;
                    }
                }
            }

            throw new IllegalArgumentException("No value with the string " + strValue + " found.");
        }

        /**
         * Gives back the code string, so fromString(getStringValue()) returns the same constant.
         */
        public String getStringValue() {
            return strValue;
        }
    }
}
