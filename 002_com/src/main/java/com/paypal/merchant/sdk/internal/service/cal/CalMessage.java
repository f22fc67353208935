package com.paypal.merchant.sdk.internal.service.cal;

import com.paypal.merchant.sdk.internal.service.cal.CalLoggingService.Level;
import com.paypal.merchant.sdk.internal.service.cal.CalLoggingService.Status;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.SDKAssert;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps a CAL message string with meta data for retries, type, and
 * retry sequence
 */
public class CalMessage implements Serializable {

    /**
     * Card swipe failure codes. The values jump from 1013 to 2014, so use getVal() rather than
     * ordinal() whenever a numeric code is needed.
     */
    public enum CalMessageSwipeFailureEnum {
        ePPHSwipeFailureCode_EMVSwipeFailed(1000),
        ePPHSwipeFailureCode_EMVTerminalCardSwipeFailed(1001),
        ePPHSwipeFailureCode_EMVInvalidTrackData(1002),
        ePPHSwipeFailureCode_EMVInvalidCard(1003),
        ePPHSwipeFailureCode_TrackReadySwipeFailed(1004),
        ePPHSwipeFailureCode_CantFetchSerialNumber(1005),
        ePPHSwipeFailureCode_MagbarCouldNotDecodeCardSwipe(1006),
        ePPHSwipeFailureCode_OnWaitingBadSwipe(1007),
        ePPHSwipeFailureCode_GoodSwipeButBadData(1008),
        ePPHSwipeFailureCode_DynamoCouldNotDecodeCardSwipe(1009),
        ePPHSwipeFailureCode_RoamBadSwipe(1010),
        ePPHSwipeFailureCode_SwipeResponseTimeOut_IncompleteSwipe(1011),
        ePPHSwipeFailureCode_SwipeResponseTimeOut_DynamoTrackSwipeEventFailed(1012),
        ePPHSwipeFailureCode_CouldNotDecodeSwipe(1013),
        ePPHSwipeFailureCode_SwipeButNoTrackData(2014),
        ePPHSwipeFailureCode_DecodeCommError(2015),
        ePPHSwipeFailureCode_DecodeCRCError(2016),
        ePPHSwipeFailureCode_DecodeUnknownError(2017);
        
        private int mVal;

        CalMessageSwipeFailureEnum(int val){
          mVal = val;
        }
        
        /**
         * Returns the fixed numeric code, for example 1003 for
         * ePPHSwipeFailureCode_EMVInvalidCard.
         */
        public int getVal() { return mVal; }
    };

    /**
     * The retry counter is public and mutable. toJsonObjectHereApi sets it to 1000 when building
     * the JSON fails.
     */
    public int mRetries = 0;
    protected Date mTimeStamp;
    protected final Level mLevel;
    protected final String mActionId;
    protected final Status mStatus;
    protected final String mPageId;
    protected final long mDuration;
    protected final String mCorrelationId;
    protected final String mReason;
    protected final String mMessage;
    protected final String mData;

    protected String mCarrier;
    protected String mMerchantName;

    protected String mDeviceType;
    protected String mModelNo;
    protected String mOSVersion;
    protected String mSDKVersion;
    protected String mAppVersion;
    protected String mAppName;
    protected String mCountry;
    protected String mDongleType;

    protected String mType;
    protected String mName;
    protected String mSessionId;
    protected int mSequenceNum;
    protected int mErrorCode;
    protected String mKsn;

    /**
     * Only actionId and level are required, and SDKAssert checks both. A missing status becomes
     * Status.SUCCESS. The sequence number starts at 0. Session id, timestamp and the device and
     * app fields stay null until their setters run.
     */
    protected CalMessage(Builder builder) {
        mSequenceNum = 0;
        SDKAssert.assertNotNull("ActionID must not be null", builder.mActionId);
        mActionId = builder.mActionId;
        SDKAssert.assertNotNull("Level must not be null", builder.mLevel);
        mLevel = builder.mLevel;
        mStatus = (builder.mStatus == null) ? Status.SUCCESS : builder.mStatus;
        mReason = builder.mReason;
        mMessage = builder.mMessage;
        mData = builder.mData;
        mPageId = builder.mPageId;
        mDuration = builder.mDuration;
        mCorrelationId = builder.mCorrelationId;
        mErrorCode = builder.mErrorCode;
        mKsn = builder.mKsn;
    }

    /**
     * Creates an object from the raw Json read from storage.
     * @param jsonObj the JSON object that used to re-create the CalMessage that was stored.
     * @throws JSONException
     */
    public CalMessage(JSONObject jsonObj) throws JSONException {
        // Rebuilds a stored message. Only the "data" object is required, and getJSONObject throws
        // JSONException if it is missing. Absent strings become "" rather than null. Status
        // defaults to SUCCESS and level defaults to INFO. The error code comes from the status
        // suffix that toJsonObject writes. The sequence number and retries are never read, so
        // they stay 0.
        Date temp;
        mType = jsonObj.optString("type", "");
        mName = jsonObj.optString("name", "");
        // A status of "-1.1003" is FAIL with error code 1003.
        String status = jsonObj.optString("status", "");
        int codeStart = status.indexOf('.');
        if (codeStart > 0) {
            mErrorCode = Integer.parseInt(status.substring(codeStart + 1));
            status = status.substring(0, codeStart);
        }
        mStatus = nullCheck(status) ? Status.fromString(status) : Status.SUCCESS;
        JSONObject data = jsonObj.getJSONObject("data");
        mSessionId = data.optString("sessionId", "");
        try {
            String timeStamp = data.optString("timestamp", "");
            // An empty timestamp leaves the time null. An unparsable one is logged and also leaves
            // it null, so construction still succeeds.
            temp = (nullCheck(timeStamp)) ? (Date) CalLoggingService.DATE_FORMAT.parseObject(timeStamp) : null;
            mTimeStamp = temp;
        } catch (ParseException e) {
            Logging.e("CalLoggingService", "Error parsing timestamp string while creating CalMessage from json.");
        }
        mActionId = data.optString("actionId", "");
        mLevel = nullCheck(data.optString("level", "")) ? Level.valueOf(data.getString("level")) : Level.INFO;
        mReason = data.optString("reason", "");
        mMessage = data.optString("details", "");
        mData = data.optString("data", "");
        mPageId = data.optString("pageId", "");
        mDuration = data.optLong("duration", 0);
        mCorrelationId = data.optString("correlationId", "");


        // deviceType, modelNo, carrier, osVersion, sdkVersion, appVersion, appName, merchantName.

        mDeviceType = data.optString("deviceType", "");
        mModelNo = data.optString("modelNo", "");
        mCarrier  = data.optString("carrier", "");
        mOSVersion = data.optString("osVersion", "");
        mAppVersion = data.optString("appVersion", "");
        mSDKVersion= data.optString("sdkVersion", "");
        mAppName = data.optString("appName", "");
        mMerchantName = data.optString("merchantName","");
        mDongleType = data.optString("dongleType", "");
        mCountry = data.optString("country", "");
        // The KSN is read from its own "ksn" key. toJsonObject writes it only as part of the
        // dongleType value.
        mKsn = data.optString("ksn", "");
    }


    /**
     * Gets the level.
     *
     * @return the level
     */
    public Level getLevel() {
        return mLevel;
    }

    /**
     * Gets the action id.
     *
     * @return the action id
     */
    public String getActionId() {
        return mActionId;
    }

    /**
     * Gets the result.
     *
     * @return the result
     */
    public Status getResult() {
        return mStatus;
    }

    /**
     * Gets the reason.
     *
     * @return the reason
     */
    public String getReason() {
        return mReason;
    }

    /**
     * Gets the details.
     *
     * @return the details
     */
    public String getDetails() {
        return mMessage;
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public String getData() {
        return mData;
    }

    /**
     * Gets the page id.
     *
     * @return the page id
     */
    public String getPageId() {
        return mPageId;
    }

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Gets the correlation id.
     *
     * @return the correlation id
     */
    public String getCorrelationId() {
        return mCorrelationId;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return mType;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Gets the session id.
     *
     * @return the session id
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Sets the session id.
     *
     * @param sessionId the new session id
     */
    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public Date getTimestamp() {
        return mTimeStamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(Date timestamp) {
        mTimeStamp = timestamp;
    }

    /**
     * Gets the device type.
     *
     * @return the device type
     */
    public String getDeviceType() {
        return mDeviceType;
    }

    /**
     * Sets the device type.
     *
     * @param deviceType the new device type
     */
    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * Gets the model no.
     *
     * @return the model no
     */
    public String getModelNo() {
        return mModelNo;
    }

    /**
     * Sets the model no.
     *
     * @param modelNo the new model no
     */
    public void setModelNo(String modelNo) {
        mModelNo = modelNo;
    }

    /**
     * Gets the carrier.
     *
     * @return the carrier
     */
    public String getCarrier() {
        return mCarrier;
    }

    /**
     * Sets the carrier.
     *
     * @param carrier the new carrier
     */
    public void setCarrier(String carrier) {
        mCarrier = carrier;
    }

    /**
     * Gets the os version.
     *
     * @return the os version
     */
    public String getOsVersion() {
        return mOSVersion;
    }

    /**
     * Sets the os version.
     *
     * @param osVersion the new os version
     */
    public void setOsVersion(String osVersion) {
        mOSVersion = osVersion;
    }

    /**
     * Gets the sdk version.
     *
     * @return the sdk version
     */
    public String getSdkVersion() {
        return mSDKVersion;
    }

    /**
     * Sets the sdk version.
     *
     * @param sdkVersion the new sdk version
     */
    public void setSdkVersion(String sdkVersion) {
        mSDKVersion = sdkVersion;
    }

    /**
     * Gets the app version.
     *
     * @return the app version
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Sets the app version.
     *
     * @param appVersion the new app version
     */
    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    /**
     * Gets the merchant name.
     *
     * @return the merchant name
     */
    public String getMerchantName() {
        return mMerchantName;
    }

    /**
     * Sets the merchant name.
     *
     * @param merchantName the new merchant name
     */
    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    /**
     * Gets the app name.
     *
     * @return the app name
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * Sets the app name.
     *
     * @param appName the new app name
     */
    public void setAppName(String appName) {
        mAppName = appName;
    }

    /**
     * Set merchant country.
     *
     * @param countryName the merchant's country.
     */
    public void setMerchantCountry(String countryName) { mCountry = countryName; }

    /**
     * Gets the dongle type.
     *
     * @return the dongle type
     */
    public String getDongleType() {
        return mDongleType;
    }

    /**
     * Sets dongle type.
     *
     * @param dongleType the new dongle type
     */
    public void setDongleType(String dongleType) {
        mDongleType = dongleType;
    }

    /**
     * Gets the retries.
     *
     * @return the retries
     */
    public int getRetries() {
        return mRetries;
    }

    /**
     * Sets the retries.
     *
     * @param retries the new retries
     */
    public void setRetries(int retries) {
        mRetries = retries;
    }

    /**
     * Gets the sequence num.
     *
     * @return the sequence num
     */
    public int getSequenceNum() {
        return mSequenceNum;
    }

    /**
     * Sets the sequence num.
     *
     * @param sequenceNum the new sequence num
     */
    public void setSequenceNum(int sequenceNum) {
        mSequenceNum = sequenceNum;
    }

    /**
     * Generates the JSONObject for this message.
     *
     * @return the JSON object
     * @throws JSONException the jSON exception
     */
    public JSONObject toJsonObject() throws JSONException {
        // Produces {status, type, name, data}. The type is always "BIZ". The name is actionId plus
        // ".CLIENT", so actionId "Login" gives "Login.CLIENT".
        JSONObject calEvent = new JSONObject();
        {
            final StringBuilder statusBdr = new StringBuilder();
            statusBdr.append(mStatus.getStringValue());
            // A non-zero error code becomes a status suffix: status string S with code 1003 gives
            // "S.1003". A code of 0 adds no suffix.
            if (0 != mErrorCode) {
                statusBdr.append(".");
                statusBdr.append(String.valueOf(mErrorCode));
            }
            calEvent.put("status", statusBdr.toString());

            calEvent.put("type", "BIZ");
            calEvent.put("name", mActionId + ".CLIENT");

            final JSONObject data = new JSONObject();

            data.put("sessionId", mSessionId);
            // The timestamp must be set before serializing, because the Builder path never sets
            // it.
            data.put("timestamp", CalLoggingService.DATE_FORMAT.format(mTimeStamp));
            data.put("actionId", mActionId);
            data.put("level", mLevel.toString());
            // "result" holds the bare status, without the error-code suffix used at the top level.
            data.put("result", mStatus.getStringValue());

            // only include optional variables if they are non-null and non-empty
            if (nullCheck(mReason)) {
                data.put("reason", mReason);
            }

            if (nullCheck(mMessage)) {
                data.put("details", mMessage);
            }

            if (nullCheck(mData)) {
                data.put("data", mData);
            }

            if (nullCheck(mCorrelationId)){
                data.put("correlationId", mCorrelationId);
            }

            if (nullCheck(mPageId)) {
                data.put("pageId", mPageId);
            }

            // Durations of zero or less are left out.
            if (mDuration > 0) {
                data.put("duration", mDuration);
            }
            
            if (nullCheck(mDeviceType)) {
                data.put("deviceType", mDeviceType);
            }
            
            if (nullCheck(mModelNo)) {
                data.put("modelNo", mModelNo);
            }
           
            if (nullCheck(mCarrier)) {
                data.put("carrier", mCarrier);
            }
            
            if (nullCheck(mOSVersion)) {
                data.put("osVersion", mOSVersion);
            }
            
            if (nullCheck(mSDKVersion)) {
                data.put("sdkVersion", mSDKVersion);
            }
            
            if (nullCheck(mAppVersion)) {
                data.put("appVersion", mAppVersion);
            }
            
            if (nullCheck(mAppName)) {
                data.put("appName", mAppName);
            }
            
            if (nullCheck(mMerchantName)) {
                data.put("merchantName", mMerchantName);
            }

            // The KSN is written only when a dongle type is present, and only as a suffix. Dongle
            // type "X" with KSN "K" becomes "X.ksn.K".
            if (nullCheck(mDongleType)) {
                StringBuilder dongleType = new StringBuilder().append(mDongleType);
                if (nullCheck(mKsn)) {
                    dongleType.append(".ksn.");
                    dongleType.append(mKsn);
                }
                data.put("dongleType", dongleType);
            }

            if (nullCheck(mCountry)) {
                data.put("country", mCountry);
            }
            calEvent.put("data", data);
        }
        return calEvent;
    }

    /**
     * Generates the JSONObject for this message, with the data as a query-style string.
     * NOTE: ONLY FOR HERE API, DO NOT USE ANYWHERE ELSE
     * @return the JSON object, or null if it could not be created
     */
    public JSONObject toJsonObjectHereApi() {
        // This writes the same fields as toJsonObject, but "data" is a single
        // "key=value&key=value" string and the status carries no error-code suffix. Values are
        // appended as they are, with no encoding.
        try {
            JSONObject calEvent = new JSONObject();

            calEvent.put("type", "BIZ");
            calEvent.put("name", mActionId + ".CLIENT");
            calEvent.put("status", mStatus.getStringValue());

            StringBuilder strData = new StringBuilder();
            strData.append("sessionId=").append(mSessionId);
            strData.append("&timestamp=").append(CalLoggingService.DATE_FORMAT.format(mTimeStamp));
            strData.append("&actionId=").append(mActionId);
            strData.append("&level=").append(mLevel.toString());
            strData.append("&result=").append(mStatus.getStringValue());


            // only include optional variables if they are non-null and non-empty
            if (nullCheck(mReason)) {
                strData.append("&reason=").append(mReason);
            }

            if (nullCheck(mMessage)) {
                strData.append("&details=").append(mMessage);
            }

            if (nullCheck(mData)) {
                strData.append("&data=").append(mData);
            }

            if (nullCheck(mCorrelationId)){
                strData.append("&correlationId=").append(mCorrelationId);
            }

            if (nullCheck(mPageId)) {
                strData.append("&pageId=").append(mPageId);
            }

            if (mDuration > 0) {
                strData.append("&duration=").append(mDuration);
            }

            if (nullCheck(mDeviceType)) {
                strData.append("&deviceType=").append(mDeviceType);
            }

            if (nullCheck(mModelNo)) {
                strData.append("&modelNo=").append(mModelNo);
            }

            if (nullCheck(mCarrier)) {
                strData.append("&carrier=").append(mCarrier);
            }

            if (nullCheck(mOSVersion)) {
                strData.append("&osVersion=").append(mOSVersion);
            }

            if (nullCheck(mSDKVersion)) {
                strData.append("&sdkVersion=").append(mSDKVersion);
            }

            if (nullCheck(mAppVersion)) {
                strData.append("&appVersion=").append(mAppVersion);
            }

            if (nullCheck(mAppName)) {
                strData.append("&appName=").append(mAppName);
            }

            if (nullCheck(mMerchantName)) {
                strData.append("&merchantName=").append(mMerchantName);
            }

            if (nullCheck(mDongleType)) {
                StringBuilder dongleType = new StringBuilder().append(mDongleType);
                if (nullCheck(mKsn)) {
                    dongleType.append(".ksn.");
                    dongleType.append(mKsn);
                }
                strData.append("&dongleType=").append(dongleType);
            }

            if (nullCheck(mCountry)) {
                strData.append("&country=").append(mCountry);
            }

            // This pair is written even without a dongle type. When both are set, the KSN appears
            // twice: inside dongleType and as its own pair.
            if (nullCheck(mKsn)) {
                strData.append("&ksn=").append(mKsn);
            }

            calEvent.put("data", strData.toString());
            return calEvent;
        } catch (Exception e) {
            Logging.e("CalLoggingService", "Problem creating json for CalMessage -- must dump message.");
            mRetries = 1000;
            return null;
        }
    }

    /**
     * Checks to see if a string is non-null and non-empty.
     * @param value the value to check for null
     * @return true if string is non-null and non-empty, false otherwise
     */
    protected boolean nullCheck(String value) {
        // Null and "" are treated the same. A string of only whitespace counts as non-empty.
        if (value != null && value.length() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mSequenceNum;
        result = prime * result + ((mSessionId == null) ? 0 : mSessionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Messages with the same session and sequence number are equal, whatever their level,
        // action or text. Because getClass is compared, a subclass instance never equals a plain
        // CalMessage.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        CalMessage other = (CalMessage) obj;
        if (mSequenceNum != other.mSequenceNum) return false;
        if (mSessionId == null) {
            if (other.mSessionId != null) return false;
        } else if (!mSessionId.equals(other.mSessionId)) return false;
        return true;
    }

    /**
     * Builder class to construct events.
     */
    public static class Builder {
        /**
         * The builder fields mirror the message fields, and unset ones stay null or 0.
         */
        private Level mLevel;
        private String mActionId;
        private Status mStatus;
        private String mReason;
        private String mMessage;
        private String mData;
        private String mPageId;
        private long mDuration;
        private String mCorrelationId;
        protected int mErrorCode;
        private String mKsn;

        /**
         * Action id.
         *
         * @param value the value
         * @return the builder
         */
        public Builder actionId(String value) {
            mActionId = value;
            return this;
        }

        /**
         * Level.
         *
         * @param value the value
         * @return the builder
         */
        public Builder level(Level value) {
            mLevel = value;
            return this;
        }

        /**
         * Result.
         *
         * @param value the value
         * @return the builder
         */
        public Builder result(Status value) {
            mStatus = value;
            return this;
        }

        /**
         * Reason.
         *
         * @param value the value
         * @return the builder
         */
        public Builder reason(String value) {
            mReason = value;
            return this;
        }

        /**
         * Details.
         *
         * @param value the value
         * @return the builder
         */
        public Builder details(String value) {
            mMessage = value;
            return this;
        }

        /**
         * Data.
         *
         * @param value the value
         * @return the builder
         */
        public Builder data(String value) {
            mData = value;
            return this;
        }

        /**
         * Page id.
         *
         * @param value the value
         * @return the builder
         */
        public Builder pageId(String value) {
            mPageId = value;
            return this;
        }

        /**
         * Duration.
         *
         * @param value the value
         * @return the builder
         */
        public Builder duration(long value) {
            mDuration = value;
            return this;
        }

        /**
         * Correlation id.
         *
         * @param value the value
         * @return the builder
         */
        public Builder correlationId(String value) {
            mCorrelationId = value;
            return this;
        }

        /**
         * Error Id.
         * @param error the value
         * @return the builder
         */
        public Builder errorId(int error) {
            // 0 means "no error". Only a non-zero code is appended to the JSON status.
            mErrorCode = error;
            return this;
        }

        /**
         * KSN.
         * @param ksn the KSN
         * @return the builder
         */
        public Builder ksn(String ksn) {
            mKsn = ksn;
            return this;
        }

        /**
         * Builds the.
         *
         * @return the cal message
         */
        public CalMessage build() {
            // Each call creates a new message. The builder can be changed and built again without
            // affecting messages already built.
            return new CalMessage(this);
        }
    }
}
