/*
 * Refreshes an OAuth access token through a lazily created singleton that hands requests to a
 * shared service interface and reports the outcome through the caller's ServiceCallback. The
 * credential type held by SDKCore picks the path. OAuth credentials start an asynchronous refresh
 * whose internal callback either builds new OAuthCredentials or passes on errors. Hybrid and all
 * other credentials fail at once with a fixed error. Each outcome adds any errors, sets the
 * success flag, and then invokes the caller's callback.
 */
package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.AccessTokenRefreshRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.AccessTokenRefreshResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

public class AuthenticationServiceImpl implements AuthenticationService {

    private static AuthenticationServiceImpl sInstance = null;
    /**
     * Static, but assigned only in the private constructor, so it stays null until getInstance has
     * run once.
     */
    private static ServiceInterface mService;
    private static final String LOG_TAG = AuthenticationServiceImpl.class.getSimpleName();

    private AuthenticationServiceImpl() {
        mService = ServiceInterfaceVolleyImpl.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AuthenticationService getInstance() {
        if (sInstance == null) {
            sInstance = new AuthenticationServiceImpl();
        }
        return sInstance;
    }

    @Override
    public void refreshAccessToken(final String refreshUrl,
            final ServiceCallback<OAuthCredentials> serviceCallback) {
        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof OAuthCredentials) {
            //This request for AuthenticationService is an internal method call use AccessTokenRefreshRequest
            final AccessTokenRefreshRequest request = new AccessTokenRefreshRequest(refreshUrl);
            // Created empty before submission and exposed to the service through getResponse; the
            // invoke parameter of the same name shadows this local.
            final AccessTokenRefreshResponse response = new AccessTokenRefreshResponse();

            InternalServiceCallback<AccessTokenRefreshResponse> callback =
                    new InternalServiceCallback<AccessTokenRefreshResponse>() {
                        @Override
                        public void invoke(AccessTokenRefreshResponse response) {
                            Logging.logServiceCallResult(request, response, null);

                            // On success the new credentials combine the response's token, refresh
                            // URL and expiration time, and the success flag is set before invoke
                            // so the caller can read it inside the callback.
                            if (response != null && response.isSuccess()) {

                                OAuthCredentials oauthCredentials = new OAuthCredentials(
                                        response.getNewAccessToken(), response.getRefreshUrl(),
                                        response.getNewExpirationTime());
                                serviceCallback.setSuccess(true);
                                serviceCallback.invoke(oauthCredentials);
                            } else if (response != null && !response.isSuccess() && response.hasErrors()) {
                                // Each API error is translated into a library error before the
                                // caller sees it, and the callback then receives null instead of
                                // credentials.
                                for (ServiceError e : response.getErrors()) {
                                    //map the error code to our library specific errors for SDK User
                                    serviceCallback.addError(LibraryErrors.mapApiErrors(e));
                                }
                                serviceCallback.setSuccess(false);
                                serviceCallback.invoke(null);
                            } else {
                                // Reached when the response is null, or when it failed without
                                // listing any errors, so the caller still gets one generic error
                                // with code -1.
                                serviceCallback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                serviceCallback.setSuccess(false);
                                serviceCallback.invoke(null);
                            }
                        }

                        @Override
                        public AccessTokenRefreshResponse getResponse() {
                            return response;
                        }
                    };

            // Returns without waiting; the internal callback above runs only when the service
            // delivers a response.
            mService.submit(request, callback);

        } else if (credentials instanceof HybridCredentials) {
            Logging.e(LOG_TAG,
                    "refreshAccessToken not supported with Hybrid Authentication method");
            // Hybrid credentials cannot refresh, so the caller is told so synchronously with error
            // 01045.
            respondWith_UnsupportedOperation(serviceCallback);
        } else {
            Logging.e(LOG_TAG, "refreshAccessToken no supported authentication method specified");
            // Also covers null credentials, because instanceof is false for null.
            respondWith_NoAuthMethodSpecified(serviceCallback);
        }
    }

    /**
     * Responds with an error in the callback that no authentication method was specified.
     *
     * @param serviceCallback
     */
    private void respondWith_NoAuthMethodSpecified(ServiceCallback<?> serviceCallback) {
        // Fixed code 01046 tagged NoTokenError; passing null to invoke is why the callback can
        // take any type parameter.
        serviceCallback.addError(new ServiceError("01046",
                "You are attempting to use a method with no authentication method specified.", null,
                LibraryErrors.CommonErrors.NoTokenError));
        serviceCallback.setSuccess(false);
        serviceCallback.invoke(null);
    }

    /**
     * Responds with an error in the callback that the method is unavailable
     *
     * @param serviceCallback
     */
    private void respondWith_UnsupportedOperation(ServiceCallback<?> serviceCallback) {
        // Same pattern as above, with code 01045 tagged UnSupportedOperationError.
        serviceCallback.addError(new ServiceError("01045",
                "this operation is not supported with the authentication method you are using.",
                null, LibraryErrors.CommonErrors.UnSupportedOperationError));
        serviceCallback.setSuccess(false);
        serviceCallback.invoke(null);

    }

}
