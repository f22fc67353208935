/*
 * Manages the OAuth credentials held in SDKCore and the merchant setup that follows login.
 * initializeMerchant chains two async service calls, merchant status and then user info, to build
 * the active merchant and its device compatibility model. When a request fails authentication,
 * onInvalidCredentials lets a single refresh start through the static retry counter.
 * refreshCredentials then stores the new token in SDKCore and resubmits the original request with
 * its original callback. If the refresh fails, it notifies the authentication listeners and passes
 * an error into that callback. Credentials of any other type skip both setup and refresh.
 */
package com.paypal.merchant.sdk.internal.authentication;

import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.compatibility.DeviceCompatibilityFactory;
import com.paypal.merchant.sdk.internal.domain.MerchantStatus;
import com.paypal.merchant.sdk.internal.domain.MerchantUserInfo;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.AuthenticationService;
import com.paypal.merchant.sdk.internal.service.AuthenticationServiceImpl;
import com.paypal.merchant.sdk.internal.service.InternalServiceCallback;
import com.paypal.merchant.sdk.internal.service.MerchantService;
import com.paypal.merchant.sdk.internal.service.MerchantServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.service.ServiceInterface;
import com.paypal.merchant.sdk.internal.service.ServiceInterfaceVolleyImpl;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.service.ServiceResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.Calendar;
import java.util.Currency;
import java.util.List;

/**
 * AccessControlManagerImpl implements AccessControlManager
 */
public class AccessControlManagerImpl implements AccessControlManager {
    /**
     * With a limit of 1, only one auth failure seen by onInvalidCredentials starts a token
     * refresh at a time. The counter is static, so it is shared by every request. resetRetryCount
     * sets it back to 0 once a refresh has been answered, and for non-OAuth credentials.
     */
    private static final int MAX_RETRY_LIMIT = 1;
    /**
     * Counts refreshes started since the last reset. It is volatile so that a reset made inside a
     * service callback is seen by the next onInvalidCredentials call on another thread.
     */
    private static volatile int retryAttempt = 0;
    /**
     * Set in the constructor, so it is null until getInstance has run once. It is used only to
     * resubmit a request after its token has been refreshed.
     */
    private static ServiceInterface sServiceInterface;
    private static AccessControlManagerImpl sInstance = null;
    private static final String LOG_TAG = "PPHSDK+" + AccessControlManagerImpl.class.getSimpleName();

    private AccessControlManagerImpl() {
        sServiceInterface = ServiceInterfaceVolleyImpl.getInstance();
    }

    /**
     * @return instance
     */
    public static synchronized AccessControlManager getInstance() {
        // The singleton is created lazily under the class lock, and creating it is also what
        // assigns sServiceInterface.
        if (sInstance == null) {
            sInstance = new AccessControlManagerImpl();
        }
        return sInstance;
    }

    /**
     * To intialize merchant account after successful login
     * @param responseHandler
     */
    @Override
    public void initializeMerchant(
           final DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>> responseHandler) {
        // Only OAuth credentials are handled. For other or null credentials, instanceof is false
        // and responseHandler is never called.
        Credentials credentials = SDKCore.getCredentials();
        if(credentials instanceof OAuthCredentials) {
            final MerchantService merchantService = MerchantServiceImpl.getInstance();
            final MerchantManagerImpl merchantManagerImpl = (MerchantManagerImpl)MerchantManagerImpl.getInstance();
            // The second call, for user info, is made only when the status response succeeded and
            // is Ready, so one login costs at most two requests.
            merchantService.getMerchantStatus(new ServiceCallback<MerchantStatus>() {
                @Override
                public void invoke(MerchantStatus merchantStatus) {
                    if(isSuccess() && merchantStatus != null) {
                        // The status string is compared case-insensitively with the enum name
                        // Ready. Any other value fails with InvalidMerchant and the raw status
                        // appended to the message.
                        if(merchantStatus.getStatus().equalsIgnoreCase(MerchantStatus.Status.Ready.name())) {
                            merchantService.getMerchantUserInfo(new ServiceCallback<MerchantUserInfo>() {
                                @Override
                                public void invoke(MerchantUserInfo response) {
                                    // A null user-info response leaves the active merchant
                                    // unchanged and is reported as Unknown with the first
                                    // service error's message.
                                    if (null != response) {
                                        // The merchant is built from the status and made active
                                        // first, and the user-info fields are then written onto
                                        // that same object.
                                        Merchant activeMerchant = merchantManagerImpl.createDefaultMerchant(merchantStatus);
                                        merchantManagerImpl.setActiveMerchant(activeMerchant, true);
                                        activeMerchant.setBusinessName(response.getBusinessName());
                                        activeMerchant.setPhoneNumber(response.getPhoneNumber());
                                        activeMerchant.setAddress(response.getAddress());
                                        activeMerchant.setEmail(response.getEmail());
                                        activeMerchant.setUserCountry(response.getCountry());
                                        // When no currency is found for the country, the merchant
                                        // currency is left as createDefaultMerchant set it.
                                        String currencyCode = MerchantUtil.getCurrencyForCountry(response.getCountry());
                                        if(null != currencyCode){
                                            activeMerchant.setMerchantCurrency(Currency.getInstance(currencyCode));
                                        }
                                       activeMerchant.getMerchantPreferences(null);
                                       // The factory picks the country variant from SDKCore's
                                       // active merchant's user country, so this line comes after
                                       // that country has been set above.
                                       SDKCore.setDeviceCompatibilityModel(DeviceCompatibilityFactory.createDeviceCompatibility());
                                       // Success is reported before Firehose logging is
                                       // configured, and the logging runs only when the merchant
                                       // has an email.
                                       responseHandler.onSuccess(activeMerchant);
                                        // Log into Firehose only if device has a logged in user
                                        if(activeMerchant.getEmail() != null) {
                                            Logging.ConfigureFirehoseLogging();
                                        }
                                    } else {
                                        responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(
                                                MerchantManager.MerchantErrors.Unknown,
                                                getErrors().get(0).getMessage()));
                                    }
                                }
                            });
                        } else {
                            responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(
                                    MerchantManager.MerchantErrors.InvalidMerchant,
                                    "Cannot proceed with this merchant account. " + merchantStatus.getStatus()));
                        }
                    } else {
                            // This covers both a failed call and a null status. Either way the
                            // result is Unknown, carrying the first service error's message.
                            ServiceError error = getErrors().get(0);
                            responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(
                                    MerchantManager.MerchantErrors.Unknown,
                                    error.getMessage()));
                    }
                }
            });
        }
    }


    /**
     * Used to refresh the auth tokens if applicable. The token should be updated
     * at the SDKCore level that should be available to all the other levels of the
     * SDK.
     * @param request
     * @param callback
     */
    @Override
    public void  refreshCredentials(final ServiceRequest request, final InternalServiceCallback callback) {
        // Refresh applies only to OAuth credentials. For anything else, neither the auth service
        // nor the callback is called.
        if (SDKCore.getCredentials() != null && SDKCore.getCredentials() instanceof OAuthCredentials) {
            final OAuthCredentials credentials = (OAuthCredentials) SDKCore.getCredentials();

            // Without a refresh URL no network call is made, and the caller gets the
            // invalid-credential error straight away.
            if (StringUtil.isEmpty(credentials.getRefreshUrl())) {
                Logging.d(LOG_TAG, "Refresh url is missing within the credentials object.");
                PayPalHereSDK.notifyAuthenticationListeners();
                sendInvalidCredentialResponse(callback);
                return;
            }
            final AuthenticationService authenticationService = AuthenticationServiceImpl.getInstance();
            // The refresh is asynchronous, and the original request waits until this callback
            // runs.
            authenticationService.refreshAccessToken(credentials.getRefreshUrl(), new ServiceCallback<OAuthCredentials>() {
                @Override
                public void invoke(OAuthCredentials response) {
                    // The refresh is over, so a later expiry may start another one.
                    resetRetryCount();
                    // The new credentials replace the old ones in SDKCore for every later request.
                    // The same request and callback are then resubmitted, so the caller receives
                    // that request's own result.
                    if (response != null && isSuccess()) {
                        SDKCore.setCredentials(response);
                        // Submit the original request.
                        sServiceInterface.submit(request, callback);
                    } else {
                        // Only the first error is logged. An empty or null list is logged as an
                        // unknown error.
                        List<ServiceError> errors = getErrors();
                        if (errors != null && errors.size() > 0) {
                            ServiceError error = getErrors().get(0);
                            Logging.d(LOG_TAG, "Error while performing auto refresh of the access token. "
                                        + error.getMessage());
                        } else {
                            Logging.d(LOG_TAG, "Error while performing auto refresh of the access token. Unknown error.");
                        }
                        // Listeners are told about the failure before the caller's callback
                        // receives the error.
                        PayPalHereSDK.notifyAuthenticationListeners();
                        sendInvalidCredentialResponse(callback);
                    }
                }
            });
        }
    }

    /**
     * With the limit at 1 and the counter at 0, the first call raises the counter to 1 and starts
     * a refresh. Calls that arrive before resetRetryCount return without doing anything, and their
     * callbacks are not invoked here. For non-OAuth credentials, only the counter reset and the
     * listener notification happen.
     */
    @Override
    public void onInvalidCredentials(final ServiceRequest request, final InternalServiceCallback callback) {
        Credentials credentials= SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            if (retryAttempt < MAX_RETRY_LIMIT) {
                retryAttempt++;
                refreshCredentials(request, callback);
            }
        } else {
            resetRetryCount();
            PayPalHereSDK.notifyAuthenticationListeners();
        }
    }

    @Override
    public boolean isHavingValidCredentials() {
        // Credentials count as valid only when they are OAuth with a non-empty token, a non-empty
        // refresh URL and an expiry strictly after now. An expiry equal to the current instant
        // gives compareTo 0, so the result is false.
        boolean isValidCredentials = false;
        if (SDKCore.getCredentials() != null && SDKCore.getCredentials() instanceof OAuthCredentials) {
            OAuthCredentials credentials = (OAuthCredentials) SDKCore.getCredentials();
            if (StringUtil.isNotEmpty(credentials.getToken())
                && StringUtil.isNotEmpty(credentials.getRefreshUrl())
                    && credentials.getExpirationDate() != null) {

                Calendar expDate = credentials.getExpirationDate();
                if (expDate.compareTo(Calendar.getInstance()) > 0) {
                    isValidCredentials = true;
                }
            }
        }
        return isValidCredentials;
    }

    @Override
    public boolean shouldPerformCredentialCheck() {
        // This is true when a refresh URL and an expiry date are both present. Unlike
        // isHavingValidCredentials, it ignores the token and does not compare the expiry with now.
        boolean performCheck = false;
        if (SDKCore.getCredentials() != null && SDKCore.getCredentials() instanceof OAuthCredentials) {
            OAuthCredentials credentials = (OAuthCredentials) SDKCore.getCredentials();
            performCheck = StringUtil.isNotEmpty(credentials.getRefreshUrl())
                    && credentials.getExpirationDate() != null;
        }

        return performCheck;
    }

    private void resetRetryCount() {
        retryAttempt = 0;
    }

    private void sendInvalidCredentialResponse(InternalServiceCallback callback) {
        Logging.e(LOG_TAG, "Invalid Credentials Error");
        // The error is added to the callback's existing response object and handed back through
        // invoke, so the failure reaches the caller along its usual response path.
        ServiceResponse svcResponse = callback.getResponse();
        svcResponse.addError(new ServiceError("520003", "ERROR DURING NETWORK CALL",
                "Invalid Authentication Token."));
        callback.invoke(svcResponse);
    }
}
