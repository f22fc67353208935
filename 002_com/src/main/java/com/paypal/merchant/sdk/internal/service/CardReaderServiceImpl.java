/*
 * Sends card-reader requests to one of two backend request families, chosen by the type of the
 * current SDK credentials. HybridCredentials use the MerchantSetReader, GetDeviceUpdate and
 * MerchantInitReader request types, OAuthCredentials use the Here request types, and any other
 * credentials raise ServiceError. Each call builds a request and an empty response object, wraps
 * them in an InternalServiceCallback and submits them through one shared service interface; that
 * callback maps the outcome onto the caller's ServiceCallback. The software-status check runs in
 * three stages: an update-info request, an HTTP download of a JSON document on an AsyncTask, then
 * an update-instruction request. The caller's metadata and callback are carried between stages in
 * singleton fields that each stage restores before use.
 */
package com.paypal.merchant.sdk.internal.service;

import android.os.AsyncTask;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.CardReaderInfo;
import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereDeviceKeysRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereDeviceKeysResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereUpdateInfoRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereUpdateInfoResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereUpdateInstructionRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereUpdateInstructionResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.GetDeviceUpdateInfoRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.GetDeviceUpdateInfoResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.GetDeviceUpdateInstructionRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.GetDeviceUpdateInstructionResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantInitReaderRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantInitReaderResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantSetReaderRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantSetReaderResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSoftwareUpdateModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CardReaderServiceImpl implements CardReaderService {

    private static final String LOG_TAG = CardReaderServiceImpl.class.getSimpleName();
    /**
     * Created eagerly when the class is initialised, so getInstance needs no locking and always
     * returns this one object.
     */
    private static CardReaderService sInstance = new CardReaderServiceImpl();

    /**
     * Every request in this class goes through this single interface. Each submit pairs a request
     * with an InternalServiceCallback whose getResponse supplies the response object to fill.
     */
    private ServiceInterface mServiceInterface = ServiceInterfaceVolleyImpl.getInstance();
    private MiuraMetaData mMetaData;
    /**
     * Destination for results of the software-status flow. reportErrorBackToCaller and both
     * instruction handlers read this field rather than a local, so it must hold the current flow's
     * callback when they run.
     */
    private ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>> mUpdateModulesCallback;

    // Singleton
    public static CardReaderService getInstance() {
        return sInstance;
    }

    private CardReaderServiceImpl() {
        // private constructor for singleton
    }

    /**
     * With hybrid credentials the outcome is written only onto the passed cardReaderInfo, and the
     * callback argument is not used on that path. With OAuth credentials the callback receives an
     * unsupported-operation error at once, without any network call.
     */
    @Override
    public void merchantSetReader(final CardReaderInfo cardReaderInfo,
                                  final ServiceCallback<CardReaderInfo> callback) {
        Logging.i(LOG_TAG, "merchantSetReader IN");

        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof HybridCredentials) {
            final MerchantSetReaderRequest request = new MerchantSetReaderRequest(cardReaderInfo);
            final MerchantSetReaderResponse response = new MerchantSetReaderResponse();
            InternalServiceCallback<MerchantSetReaderResponse> serviceCallback = new InternalServiceCallback<MerchantSetReaderResponse>() {
                @Override
                public void invoke(MerchantSetReaderResponse response) {
                    Logging.logServiceCallResult(request, response, null);
                    // Map the backend status to the device eligibility (allowed, disallowed or requires registration)
                    // and store it on the card reader info
                    if (null != response && response.isSuccess()) {
                        // Eligibility starts as null, so a status matching none of the three enum
                        // names, such as "PENDING", stores null. Matching ignores case, so
                        // "allowed" gives ALLOWED.
                        CardReaderInfo.Eligibility eligibility = null;
                        String status = response.getStatus();
                        if (status.equalsIgnoreCase(CardReaderInfo.Eligibility.ALLOWED.name())) {
                            eligibility = CardReaderInfo.Eligibility.ALLOWED;
                        } else if (status.equalsIgnoreCase(CardReaderInfo.Eligibility.DISALLOWED.name())) {
                            eligibility = CardReaderInfo.Eligibility.DISALLOWED;
                        } else if (status.equalsIgnoreCase(CardReaderInfo.Eligibility.MUST_REGISTER.name())) {
                            eligibility = CardReaderInfo.Eligibility.MUST_REGISTER;
                        }

                        Logging.d(LOG_TAG, "MerchantSetReaderRequest response success. " +
                                "Eligibility from backend: " + eligibility);
                        // A null or unsuccessful response skips this block and leaves the reader's
                        // previous eligibility unchanged.
                        cardReaderInfo.setEligibility(eligibility);
                    }
                }

                @Override
                public MerchantSetReaderResponse getResponse() {
                    return response;
                }
            };

            this.mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof OAuthCredentials) {
            Logging.e(LOG_TAG, "merchantSetReader not supported with OAuthCredentials");

            // Errors are added and success is cleared before invoke, so the caller's invoke
            // already sees both.
            callback.addError(new ServiceError("01045",
                    "Your authentication method does not support this operation.",
                    null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        } else {
            Logging.e(LOG_TAG, "merchantSetReader no supported authentication methods specified");
            // The method has no throws clause, so ServiceError is unchecked and reaches the caller
            // synchronously, before anything has been submitted.
            throw new ServiceError("01046",
                    "You are attempting to use a method with no authentication method specified.",
                    null, LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * Starts the three-stage flow. The update-info request returns a URL, DownloadJsonTask fetches
     * JSON from it, and the instruction request built from that JSON produces the module list
     * passed to updateModulesCallback. Every failure along the way ends with that callback invoked
     * on an empty list with errors attached.
     */
    @Override
    public void determineSoftwareStatus(final MiuraMetaData metaData,
                                        final ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>> updateModulesCallback) {

        Logging.i(LOG_TAG, "determineSoftwareStatus IN");

        Credentials credentials = SDKCore.getCredentials();

        // capturing the callback for later use after DeviceUpdateInstruction is called.
        this.mUpdateModulesCallback = updateModulesCallback;
        // These two fields belong to the singleton, not to one call. A second
        // determineSoftwareStatus call before the first flow finishes replaces both, so each
        // later stage restores its own flow's values before reading them.
        this.mMetaData = metaData;

        if (credentials instanceof HybridCredentials) {
            // mMetaData still equals the metaData argument at this point, because it was assigned
            // just above.
            final GetDeviceUpdateInfoRequest request = new GetDeviceUpdateInfoRequest(this.mMetaData);
            final GetDeviceUpdateInfoResponse response = new GetDeviceUpdateInfoResponse();
            InternalServiceCallback<GetDeviceUpdateInfoResponse> serviceCallback = new InternalServiceCallback<GetDeviceUpdateInfoResponse>() {
                @Override
                public void invoke(GetDeviceUpdateInfoResponse response) {
                    Logging.logServiceCallResult(request, response, null);
                    // Restoring must happen before the branches below. reportErrorBackToCaller
                    // reads the fields, and DownloadJsonTask's field initialisers snapshot them at
                    // construction.
                    mMetaData = metaData;
                    mUpdateModulesCallback = updateModulesCallback;
                    if (response.isSuccess()) {
                        Logging.d(LOG_TAG, "getDeviceUpdateInfoRequest response Success");
                        String updateUrl = response.getDeviceUpdateInfoUrl();
                        // true makes the task use GetDeviceUpdateInstructionRequest for the third
                        // stage. The task copies the fields restored just above.
                        DownloadJsonTask task = new DownloadJsonTask(true);
                        // execute returns at once. The download runs on a background thread, and
                        // the flow continues in onPostExecute.
                        task.execute(updateUrl);
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        Logging.d(LOG_TAG, "getDeviceUpdateInfoRequest response failure and has errors");
                        for (ServiceError error : response.getErrors())
                            mUpdateModulesCallback.addError(error);
                        // On failure the caller gets an empty list plus the response's errors;
                        // setSuccess is not called on this path.
                        mUpdateModulesCallback.invoke(new ArrayList<MiuraSoftwareUpdateModule>());
                    } else {
                        Logging.e(LOG_TAG, "determineSoftwareStatus failure and no errors");
                        // A failure that carries no errors still reaches the caller, as the
                        // generic 01019 error with an empty list.
                        reportErrorBackToCaller();
                    }
                }

                @Override
                public GetDeviceUpdateInfoResponse getResponse() {
                    return response;
                }
            };
            this.mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof OAuthCredentials) {
            final HereUpdateInfoRequest request = new HereUpdateInfoRequest(this.mMetaData);
            final HereUpdateInfoResponse response = new HereUpdateInfoResponse();
            InternalServiceCallback<HereUpdateInfoResponse> serviceCallback = new InternalServiceCallback<HereUpdateInfoResponse>() {
                @Override
                public void invoke(HereUpdateInfoResponse response) {
                    Logging.logServiceCallResult(request, response, null);
                    mMetaData = metaData;
                    mUpdateModulesCallback = updateModulesCallback;
                    if (response.isSuccess()) {
                        Logging.d(LOG_TAG, "HereUpdateInfoRequest response success");
                        String updateUrl = response.getDeviceUpdateInfoUrl();
                        // false makes the task use HereUpdateInstructionRequest for the third
                        // stage.
                        DownloadJsonTask task = new DownloadJsonTask(false);
                        task.execute(updateUrl);
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        Logging.d(LOG_TAG, "HereUpdateInfoRequest response failure");
                        for (ServiceError error : response.getErrors())
                            mUpdateModulesCallback.addError(error);
                        mUpdateModulesCallback.invoke(new ArrayList<MiuraSoftwareUpdateModule>());
                    } else {
                        Logging.e(LOG_TAG, "determineSoftwareStatus failure and no errors");
                        reportErrorBackToCaller();
                    }
                }

                @Override
                public HereUpdateInfoResponse getResponse() {
                    return response;
                }
            };
            this.mServiceInterface.submit(request, serviceCallback);

        } else {
            Logging.e(LOG_TAG, "determineSoftwareStatus no supported authentication methods specified");
            throw new ServiceError("01046",
                    "You are attempting to use a method with no authentication method specified.",
                    null, LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * Sends the reader's key transport to the backend and passes the final encryption keys back
     * through callback. Every failure branch clears success and invokes with null, while the
     * success branch invokes with the keys and leaves the success flag alone.
     */
    @Override
    public void exchangeEncryptionKeys(final EMVEncryptionKeysTransport metaData,
                                       final ServiceCallback<EMVEncryptionKeysTransport> callback) {

        Logging.i(LOG_TAG, "exchangeEncryptionKeys IN");

        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof HybridCredentials) {

            final MerchantInitReaderRequest request = new MerchantInitReaderRequest(metaData);
            final MerchantInitReaderResponse response = new MerchantInitReaderResponse();
            InternalServiceCallback<MerchantInitReaderResponse> serviceCallback = new InternalServiceCallback<MerchantInitReaderResponse>() {
                @Override
                public void invoke(MerchantInitReaderResponse response) {
                    Logging.logServiceCallResult(request, response, null);
                    if (response.isSuccess()) {
                        Logging.d(LOG_TAG, "MerchantInitReaderRequest response success");
                        callback.invoke(response.getFinalEncryptionKeys());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        Logging.d(LOG_TAG, "MerchantInitReaderRequest response failure");
                        for (ServiceError error : response.getErrors())
                            callback.addError(error);
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        Logging.d(LOG_TAG, "MerchantInitReaderRequest response failure and has no errors");
                        // Gives the same outcome as the branch above (success cleared, the
                        // response's errors copied, null delivered) for a failed response that
                        // reports no errors.
                        callback.setSuccess(false);
                        for (ServiceError error : response.getErrors())
                            callback.addError(error);
                        callback.invoke(null);
                    }
                }

                @Override
                public MerchantInitReaderResponse getResponse() {
                    return response;
                }
            };
            this.mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof OAuthCredentials) {
            final HereDeviceKeysRequest request = new HereDeviceKeysRequest(metaData);
            final HereDeviceKeysResponse response = new HereDeviceKeysResponse();
            InternalServiceCallback<HereDeviceKeysResponse> serviceCallback = new InternalServiceCallback<HereDeviceKeysResponse>() {
                @Override
                public void invoke(HereDeviceKeysResponse response) {
                    Logging.logServiceCallResult(request, response, null);
                    if (response.isSuccess()) {
                        Logging.d(LOG_TAG, "HereDeviceKeysRequest response success");
                        callback.invoke(response.getFinalEncryptionKeys());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        Logging.d(LOG_TAG, "HereDeviceKeysRequest response failure");
                        for (ServiceError error : response.getErrors())
                            callback.addError(error);
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        Logging.d(LOG_TAG, "HereDeviceKeysRequest response failure and has no errors");
                        callback.setSuccess(false);
                        for (ServiceError error : response.getErrors())
                            callback.addError(error);
                        callback.invoke(null);
                    }
                }

                @Override
                public HereDeviceKeysResponse getResponse() {
                    return response;
                }
            };
            this.mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "exchangeEncryptionKeys no supporting authorization methods specified");
            // Unlike the equivalent throws in the other two methods, this ServiceError is built
            // without an error category argument.
            throw new ServiceError("01046",
                    "You are attempting to use a method with no authentication method specified.",
                    null);
        }
    }

    /**
     * Reports the generic 01019 error for any stage of the software-status flow. It relies on
     * mUpdateModulesCallback already being restored to the current flow's callback, which is why
     * every caller restores the fields first.
     */
    private void reportErrorBackToCaller() {
        ServiceError error = new ServiceError("01019", "GetDeviceUpdateInfoRequest " +
                "response is not success but doesn't contain any error",
                null, LibraryErrors.CommonErrors.ServiceError);
        this.mUpdateModulesCallback.addError(error);
        this.mUpdateModulesCallback.invoke(new ArrayList<MiuraSoftwareUpdateModule>());
    }

    /**
     * Runs the middle stage of determineSoftwareStatus. doInBackground downloads the JSON off the
     * main thread, and onPostExecute, which AsyncTask runs on the main thread, submits the
     * matching instruction request.
     */
    private class DownloadJsonTask extends AsyncTask<String, Void, String> {

        /**
         * Chooses the instruction request: true for GetDeviceUpdateInstructionRequest, false for
         * HereUpdateInstructionRequest.
         */
        boolean mGMAPIEndPoint = false;
        /**
         * These two snapshots are taken when the task is constructed. They let later stages
         * recover their own flow's metadata and callback even if another determineSoftwareStatus
         * call has overwritten the shared fields in the meantime.
         */
        private final MiuraMetaData mTaskMetaData = mMetaData;
        private final ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>> mTaskCallback = mUpdateModulesCallback;

        public DownloadJsonTask(boolean GMAPIEndPoint) {
            this.mGMAPIEndPoint = GMAPIEndPoint;
        }

        /**
         * Returns the response body as a string, or null on an I/O error, a non-2xx status or a
         * missing body. It never touches the shared fields, because it runs on a worker thread.
         */
        @Override
        protected String doInBackground(String... urls) {

            // Every path inside the loop returns, so only the first URL is fetched. With no URLs
            // the loop is skipped and the method returns null.
            for (String url : urls) {
                // Download the update info json from the given url
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // The status check divides by 100. For example, 404 / 100 = 4 returns null,
                    // while 200 and 204 both give 2 and go on to read the body.
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // A response without a body, or with an error status, yields null, which
                    // onPostExecute reports as an error.
                    if (null == httpEntity || httpResponse.getStatusLine().getStatusCode() / 100 != 2) {
                        Logging.e(LOG_TAG, "DownloadJsonTask onPostExecute" +
                                " httpResponse entity is null");
                        return null;
                    } else {
                        // The body is read into a string here, before the finally block shuts down
                        // the connection manager that owns the stream.
                        return convertPiggybackedJsonToString(httpEntity);
                    }
                } catch (IOException ex) {
                    Logging.e(LOG_TAG, "DownloadJsonTask: Exception while " +
                            "downloading Software Update status json. Exception: ", ex);
                    return null;
                } finally {
                    // This runs on every exit, the successful one included, so a new client is
                    // created and released for each download.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Restores this flow's snapshots into the shared fields before anything reads them. An
         * empty or null body, for example a 200 response with no content, which reads as "", is
         * reported through reportErrorBackToCaller.
         */
        @Override
        protected void onPostExecute(String piggyBackedJson) {
            mMetaData = mTaskMetaData;
            mUpdateModulesCallback = mTaskCallback;
            if (StringUtil.isEmpty(piggyBackedJson)) {
                Logging.e(LOG_TAG, "DownloadJsonTask onPostExecute" +
                        " piggyBackedJson is null or empty");
                reportErrorBackToCaller();
                return;
            }
            if (this.mGMAPIEndPoint) {
                handleGmapiUpdateInstruction(piggyBackedJson);
            } else {
                handleHereUpdateInstruction(piggyBackedJson);
            }
        }

        /**
         * Third stage for OAuth credentials. It sends the downloaded JSON with the metadata and
         * delivers the returned software modules, or errors, to the restored callback.
         */
        private void handleHereUpdateInstruction(final String piggyBackedJson) {
            final HereUpdateInstructionRequest updateInstructionRequest =
                    new HereUpdateInstructionRequest(mMetaData, piggyBackedJson);
            final HereUpdateInstructionResponse updateInstructionResponse =
                    new HereUpdateInstructionResponse();
            InternalServiceCallback<HereUpdateInstructionResponse> serviceCallback = new InternalServiceCallback<HereUpdateInstructionResponse>() {
                @Override
                public void invoke(HereUpdateInstructionResponse response) {
                    // The logged response is the object returned by getResponse.
                    Logging.logServiceCallResult(updateInstructionRequest, updateInstructionResponse, null);
                    // The fields are restored again because another flow may have replaced them
                    // while this request was in flight.
                    mMetaData = mTaskMetaData;
                    mUpdateModulesCallback = mTaskCallback;
                    if (response.isSuccess()) {
                        Logging.d(LOG_TAG, "HereUpdateInstructionRequest response success");
                        // The mandatory flag only ever moves from false to true. Metadata false
                        // with isUpdateRequired true becomes true, while metadata already true
                        // stays true even when the response says no update is required.
                        if (!mMetaData.isMandatoryUpdate()) {
                            mMetaData.setMandatoryUpdate(response.isUpdateRequired());
                        }
                        mUpdateModulesCallback.invoke(response.getSoftwareModules());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        Logging.d(LOG_TAG, "HereUpdateInstructionRequest response failure");
                        for (ServiceError error : response.getErrors())
                            mUpdateModulesCallback.addError(error);
                        mUpdateModulesCallback.invoke(new ArrayList<MiuraSoftwareUpdateModule>());
                    } else {
                        Logging.e(LOG_TAG, "HereDeviceUpdateInstructionRequest response is not sucess and contains no errors");
                        reportErrorBackToCaller();
                    }
                }

                @Override
                public HereUpdateInstructionResponse getResponse() {
                    return updateInstructionResponse;
                }
            };
            mServiceInterface.submit(updateInstructionRequest, serviceCallback);
        }

        /**
         * Third stage for hybrid credentials. It mirrors handleHereUpdateInstruction, except that
         * the request is built from the JSON and the metadata in the opposite argument order.
         */
        private void handleGmapiUpdateInstruction(final String piggyBackedJson) {
            final GetDeviceUpdateInstructionRequest updateInstructionRequest =
                    new GetDeviceUpdateInstructionRequest(piggyBackedJson, mMetaData);
            final GetDeviceUpdateInstructionResponse updateInstructionResponse =
                    new GetDeviceUpdateInstructionResponse();
            InternalServiceCallback<GetDeviceUpdateInstructionResponse> serviceCallback = new InternalServiceCallback<GetDeviceUpdateInstructionResponse>() {
                @Override
                public void invoke(GetDeviceUpdateInstructionResponse response) {
                    Logging.logServiceCallResult(updateInstructionRequest, updateInstructionResponse, null);
                    mMetaData = mTaskMetaData;
                    mUpdateModulesCallback = mTaskCallback;
                    if (response.isSuccess()) {
                        Logging.d(LOG_TAG, "GetDeviceUpdateInstructionRequest response success");
                        // Same sticky rule as the other handler: an update already marked
                        // mandatory is never cleared by a response that does not require one.
                        if (!mMetaData.isMandatoryUpdate()) {
                            mMetaData.setMandatoryUpdate(response.isUpdateRequired());
                        }
                        mUpdateModulesCallback.invoke(response.getSoftwareModules());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        Logging.d(LOG_TAG, "GetDeviceUpdateInstructionRequest response failure");
                        for (ServiceError error : response.getErrors())
                            mUpdateModulesCallback.addError(error);
                        mUpdateModulesCallback.invoke(new ArrayList<MiuraSoftwareUpdateModule>());
                    } else {
                        Logging.e(LOG_TAG, "GetDeviceUpdateInstructionRequest response is failure and contains no errors");
                        reportErrorBackToCaller();
                    }
                }

                @Override
                public GetDeviceUpdateInstructionResponse getResponse() {
                    return updateInstructionResponse;
                }
            };
            mServiceInterface.submit(updateInstructionRequest, serviceCallback);
        }

        /**
         * Reads the entity body line by line with the platform default charset. Each line is
         * appended with a trailing "\n", so CRLF endings become LF and the result always ends in a
         * newline. For example, a body of {"a":1} becomes {"a":1} followed by "\n". An empty body
         * returns "", which onPostExecute treats as an error.
         */
        private String convertPiggybackedJsonToString(HttpEntity entity) {
            BufferedReader bufferedReader;
            String line;
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = null;
            try {
                inputStream = entity.getContent();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                // The whole downloaded document is written to the debug log.
                Logging.d(LOG_TAG, "convertPiggybackedJsonToString piggybackJson string: = " + builder.toString());
            } catch (IOException e) {
                Logging.e(LOG_TAG, "convertPiggybackedJsonToString Exception while " +
                        "processing the piggybackedJson. Exception: ", e);
                return null;
            } catch (Throwable e) {
                // any other failure is reported as no content
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        // If closing fails, the failure is only logged. The text already read is
                        // still returned.
                        inputStream.close();
                    } catch (IOException e) {
                        Logging.e(LOG_TAG, "convertPiggybackedJsonToString Exception while " +
                                "closing the inputStream of piggybackedJson. Exception: ", e);
                    }
                }
            }
            // Reached only when reading completed, so a partly read body is never returned.
            return builder.toString();
        }
    }
}
