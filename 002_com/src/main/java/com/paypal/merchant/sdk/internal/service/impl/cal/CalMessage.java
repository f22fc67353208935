/*
 * Represents one log entry for the logging service and converts it to and from JSON. Entries are
 * built either through the fluent Builder, which requires an action id and a level, or from a
 * JSONObject shaped like the output of toJsonObject, with top-level type, name and status and the
 * remaining fields nested under "data". The final fields are fixed at construction. Session,
 * timestamp, device and dongle fields, retries and sequence number are set afterwards by the
 * service, for example when log stamps the session id and time and when logToSendQueue assigns a
 * sequence number. Equality and hashing use only the sequence number and session id, which is what
 * the service's queue removal compares by.
 */
package com.paypal.merchant.sdk.internal.service.impl.cal;

import com.paypal.merchant.sdk.internal.service.cal.CalLoggingService;
import com.paypal.merchant.sdk.internal.service.cal.CalLoggingService.Level;
import com.paypal.merchant.sdk.internal.service.cal.CalLoggingService.Status;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores all the information, from request time to result
 * status, <br>
 * of all operations performed by the CAL Logging client.
 */

public class CalMessage implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private static final String TAG = "CalLoggingService";
    
    /**
     * Context fields filled in after construction; the JSON constructor sets each to "" when
     * absent, while Builder-made messages leave them null until a setter runs.
     */
    private String type;
    private String name;
    private String sessionId;
    private Date timestamp;
    private String deviceType;
    private String modelNo;
    private String carrier;
    private String osVersion;
    private String pphVersion;
    private String dongleType;
    
    /**
     * Fixed when the message is created, by either constructor.
     */
    private final String actionId;
    private final Level level;
    private final Status result;
    private final String reason;
    private final String details;
    private final String data;
    private final String pageId;
    private final long duration;
    private final String correlationId;
    /**
     * Read by the service's getFromList, which only selects messages whose retries are below its
     * retry limit; toJsonObject raises it when serialization fails.
     */
    private int retries = 0;
    /**
     * Stays 0 until logToSendQueue assigns the next value of a shared atomic counter, so messages
     * that only go to the history queue keep 0.
     */
    private int sequenceNum = 0;

    protected CalMessage(Builder builder) {
        // junit Assert throws AssertionFailedError, so build() fails outright when actionId or
        // level was never set.
        Assert.assertNotNull("ActionID must not be null", builder.actionId);
        this.actionId = builder.actionId;
        
        Assert.assertNotNull("Level must not be null", builder.level);
        this.level = builder.level;
        
        // An unset result defaults to SUCCESS, the same default the JSON constructor uses.
        this.result = builder.result != null ? builder.result : Status.SUCCESS;
        
        this.reason = builder.reason;
        this.details = builder.details;
        this.data = builder.data;
        this.pageId = builder.pageId;
        this.duration = builder.duration;
        this.correlationId = builder.correlationId;
    }
    
    /**
     * Reverses toJsonObject: the top-level status becomes the result and the nested "data" object
     * supplies the rest; retries and sequenceNum are not read, so they stay 0.
     */
    public CalMessage(JSONObject jsonObj) throws JSONException {
       type = jsonObj.optString("type", "");
       name = jsonObj.optString("name", "");
       // Status.fromString only runs for a non-empty "status"; a missing or empty value falls back
       // to SUCCESS.
       result = nullCheck(jsonObj.optString("status", "")).length() > 0 ? Status.fromString(jsonObj.getString("status")) : Status.SUCCESS;
       
       // getJSONObject throws JSONException when "data" is missing, so that nested object is
       // required.
       JSONObject data = jsonObj.getJSONObject("data");
       sessionId = data.optString("sessionId", "");
       try {
           String timeStamp = data.optString("timestamp", "");
           // Parses with the same CalLoggingService.DATE_FORMAT that toJsonObject formats with, so
           // a written timestamp reads back; an empty string leaves timestamp null.
           timestamp = nullCheck(timeStamp).length() > 0 ? (Date)CalLoggingService.DATE_FORMAT.parseObject(timeStamp) : null;
       } catch (ParseException e) {
           // A parse failure is only logged; construction continues with timestamp left null.
           Logging.e(TAG, "Error parsing timestamp string while creating CalMessage from json.");
       }
       actionId = data.optString("actionId", "");
       
       String temp = nullCheck(data.optString("level", ""));
       // Level.valueOf throws IllegalArgumentException for a name that matches no constant, and
       // that unchecked exception leaves the constructor; an absent or empty level defaults to
       // INFO.
       level = temp.length() > 0 ? Level.valueOf(data.getString("level")) : Level.INFO;
       reason = data.optString("reason", "");
       details = data.optString("details", ""); 
       this.data = data.optString("data", "");
       pageId = data.optString("pageId", "");
       duration = data.optLong("duration", 0);
       correlationId = data.optString("correlationId", "");
       deviceType = data.optString("deviceType", "");
       modelNo = data.optString("modelNo", "");
       carrier = data.optString("carrier", "");
       osVersion = data.optString("osVersion", "");
       pphVersion = data.optString("pphVersion", "");
       dongleType = data.optString("dongleType", "");
    }
    
    /**
     * The generic / static / fluent builder for {@link CalMessage}
     */
    public static class Builder {

        /**
         * Fields left unset stay null, and duration stays 0, which toJsonObject leaves out of the
         * output.
         */
        private String actionId;
        private Level level;
        private Status result;
        private String reason;
        private String details;
        private String data;
        private String pageId;
        private long duration;
        private String correlationId;

        /**
         * Sets our Action ID
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder actionId(String value) {
            this.actionId = value;
            // Returning the builder lets calls chain, e.g. new
            // Builder().actionId(a).level(l).build().
            return Builder.this;
        }

        /**
         * Sets our Level
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder level(Level value) {
            this.level = value;
            return Builder.this;
        }

        /**
         * Sets our Result
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder result(Status value) {
            this.result = value;
            return Builder.this;
        }

        /**
         * Sets our Reason
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder reason(String value) {
            this.reason = value;
            return Builder.this;
        }

        /**
         * Sets our Details
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder details(String value) {
            this.details = value;
            return Builder.this;
        }

        /**
         * Sets our Data
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder data(String value) {
            this.data = value;
            return Builder.this;
        }

        /**
         * Sets our Page ID
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder pageId(String value) {
            this.pageId = value;
            return Builder.this;
        }

        /**
         * Sets the duration of the CAL Message
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder duration(long value) {
            this.duration = value;
            return Builder.this;
        }

        /**
         * Sets the Correlation ID for this CAL Message
         * 
         * @param value
         *            value
         * @return Builder
         */
        public Builder correlationId(String value) {
            this.correlationId = value;
            return Builder.this;
        }

        /**
         * Builds our CAL Message
         * 
         * @return CalMessage
         */
        public CalMessage build() {

            // Validation of actionId and level happens in the CalMessage constructor, not here.
            return new CalMessage(this);
        }
    }
    
    public Level getLevel() {
    	return this.level;
    }

	public String getActionId() {
		return this.actionId;
	}

	public Status getResult() {
		return this.result;
	}

	public String getReason() {
		return this.reason;
	}

	public String getDetails() {
		return this.details;
	}

	public String getData() {
		return this.data;
	}

	public String getPageId() {
		return this.pageId;
	}

	public long getDuration() {
		return this.duration;
	}

	public String getCorrelationId() {
		return this.correlationId;
	}
	
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModelNo() {
        return modelNo;
    }

    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPphVersion() {
        return pphVersion;
    }

    public void setPphVersion(String pphVersion) {
        this.pphVersion = pphVersion;
    }

    public String getDongleType() {
        return dongleType;
    }

    public void setDongleType(String dongleType) {
        this.dongleType = dongleType;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getSequenceNum() {
        return this.sequenceNum;
    }

    public void setSequenceNum(int sequenceNum) {
        this.sequenceNum = sequenceNum;
    }
    
    /**
     * Returns a constructed {@link JSONObject} representing the data contained in this log message
     * @return JSONObject of data in this message
     */
    public JSONObject toJsonObject() {
        // Builds {"type":"BIZ","name":...,"status":...,"data":{...}}; sessionId, timestamp,
        // actionId, level and result are put without an emptiness check, other fields only when
        // non-empty, and duration only when above 0.
        try {
            JSONObject calEvent = new JSONObject();
            calEvent.put("type", "BIZ");
            // For actionId "ClientInfo", as logClientInfo uses, the name becomes
            // "ClientInfo.CLIENT".
            calEvent.put("name", actionId + ".CLIENT");
            calEvent.put("status", result.getStringValue());
            
            JSONObject data = new JSONObject();
            data.put("sessionId", sessionId);
            data.put("timestamp", CalLoggingService.DATE_FORMAT.format(timestamp));
            data.put("actionId", actionId);
            data.put("level", level.toString());
            // The result appears both as the top-level status and inside data; the JSON
            // constructor reads only the top-level one.
            data.put("result", result.getStringValue());
            
            if(nullCheck(reason).length() > 0) { data.put("reason", reason); }
            if(nullCheck(details).length() > 0) { data.put("details", details); }
            if(nullCheck(this.data).length() > 0) { data.put("data", this.data);  }
            if(nullCheck(correlationId).length() > 0) { data.put("correlationId", correlationId); }
            if(nullCheck(pageId).length() > 0) { data.put("pageId", pageId); }
            if(duration > 0) { data.put("duration", duration); }
            if(nullCheck(deviceType).length() > 0) { data.put("deviceType", deviceType); }
            if(nullCheck(modelNo).length() > 0) { data.put("modelNo", modelNo); }
            if(nullCheck(carrier).length() > 0) { data.put("carrier", carrier); }
            if(nullCheck(osVersion).length() > 0) { data.put("osVersion", osVersion); }
            if(nullCheck(pphVersion).length() > 0) { data.put("pphVersion", pphVersion); }
            if(nullCheck(dongleType).length() > 0) { data.put("dongleType", dongleType); }

            calEvent.put("data", data);
            return calEvent;

        } catch (Exception e) {
            // Returning null tells the caller there is no payload for this message.
            Logging.e(TAG, "Problem creating json for CalMessage -- must dump message.");
            this.retries = 1000;  // exceeds the retry limit so the message is no longer picked for sending
            return null;
        }
    }
    
    /**
     * Maps null to "" and returns any other string unchanged, so callers can use length() > 0 as a
     * single presence test.
     */
    private String nullCheck(String value) {
        if (value == null) { return ""; }
        if (value.length() <= 0) { return ""; }
        return value;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal messages in the same hash bucket; e.g.
        // sequenceNum 5 with a null sessionId gives 31 * (31 + 5) + 0 = 1116.
        final int prime = 31;
        int result = 1;
        result = prime * result + sequenceNum;
        result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two messages are equal when sequenceNum matches and sessionId is equal or both null,
        // regardless of action, level or text; history-only messages with sequenceNum 0 in one
        // session therefore compare equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CalMessage other = (CalMessage) obj;
        if (sequenceNum != other.sequenceNum)
            return false;
        if (sessionId == null) {
            if (other.sessionId != null)
                return false;
        } else if (!sessionId.equals(other.sessionId))
            return false;
        return true;
    }
}
