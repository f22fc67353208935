/*
 * Routes each merchant and customer operation to a network request, chosen by the kind of
 * credentials SDKCore holds at call time: OAuthCredentials use the hereapi request classes,
 * HybridCredentials use the mobileacquiringapi classes, and a credential kind with no request gets
 * an unsupported-operation error instead. Every network path builds a request and an empty
 * response, wraps them in an InternalServiceCallback whose getResponse returns that response, and
 * submits both to one shared ServiceInterface. The callback's invoke logs the outcome and reports
 * it to the caller's ServiceCallback, or to a DefaultResponseHandler for the preference methods.
 * Several operations read the active merchant's checked-in location from MerchantManagerImpl, and
 * saveMerchantLocation writes it back. A single in-flight flag lets only one checkInMerchant or
 * saveMerchantLocation request run at a time, and that includes the hybrid checkout, which goes
 * through saveMerchantLocation.
 */
package com.paypal.merchant.sdk.internal.service;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.ActiveMerchantsInfo;
import com.paypal.merchant.sdk.internal.domain.MerchantImpl;
import com.paypal.merchant.sdk.internal.domain.MerchantStatus;
import com.paypal.merchant.sdk.internal.domain.MerchantUserInfo;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.CheckedInClientsRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.CheckedInClientsResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.CheckedInMerchantLocationsRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.CheckedInMerchantLocationsResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.DeleteMerchantLogoRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.DeleteMerchantLogoResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.GetMerchantLogoRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.GetMerchantLogoResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.GetMerchantPreferencesRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.GetMerchantPreferencesResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereMerchantCheckInRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereMerchantCheckInResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereMerchantCheckoutRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereMerchantCheckoutResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.MerchantStatusRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.MerchantStatusResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.MerchantUserInfoRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.MerchantUserInfoResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.SetMerchantLogoRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.SetMerchantLogoResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.SetMerchantPreferencesRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.SetMerchantPreferencesResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.CustomerCheckinRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.CustomerCheckinResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.GetCustomerCheckinsRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.GetCustomerCheckinsResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantCheckinRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantCheckinResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantGetLocationRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantGetLocationResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantSaveLocationRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantSaveLocationResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.SearchMerchantsRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.SearchMerchantsResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.util.List;

/**
 * This class is the implementation of MerchantService interface
 */
public class MerchantServiceImpl implements MerchantService {

    /**
     * Tag passed to every Logging call in this class; getSimpleName gives the bare class name
     * without the package.
     */
    private static final String LOG_TAG = MerchantServiceImpl.class.getSimpleName();
    /**
     * Transport that every network path in this class hands its request and
     * InternalServiceCallback to. It is assigned once in the constructor and never replaced, so
     * all calls on the singleton share it.
     */
    private ServiceInterface mServiceInterface;
    /**
     * Eagerly created singleton: the private constructor runs when the class is first initialised,
     * so ServiceInterfaceVolleyImpl.getInstance() is called at that moment and not on the first
     * service call.
     */
    private static MerchantService instance = new MerchantServiceImpl();
    //boolean flag to serialise checkInMerchant and saveMerchantLocation network process
    private boolean checkInMerchantInFlight = false;


    /**
     * Private so the static field above holds the only instance; its one job is to fetch the
     * shared service interface.
     */
    private MerchantServiceImpl() {
        mServiceInterface = ServiceInterfaceVolleyImpl.getInstance();
    }

    /**
     * This method returns the instance of this class
     *
     * @return returns the instance of this class
     */
    public static MerchantService getInstance() {
        // Returns the same object on every call, typed as the MerchantService interface.
        return instance;
    }

    /**
     * This method gets the logged in merchant's account status
     *
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void getMerchantStatus(final ServiceCallback<MerchantStatus> callback) {
        // Credentials are read again on every call, so changing them in SDKCore changes the
        // routing of the next call. A null value fails both instanceof tests and lands in the
        // final else branch, which throws.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // A new request and a new empty response are built per call, so separate calls never
            // share a response object.
            final MerchantStatusRequest request = new MerchantStatusRequest();
            final MerchantStatusResponse response = new MerchantStatusResponse();
            // Inside invoke, the parameter named response shadows the outer local of the same
            // name. The branches below therefore inspect the argument handed to invoke, while
            // getResponse returns the object built above.
            InternalServiceCallback<MerchantStatusResponse> serviceCallback = new InternalServiceCallback<MerchantStatusResponse>() {
                @Override
                public void invoke(MerchantStatusResponse response) {
                    // The result is logged before any mapping, so failures are recorded even when
                    // the caller's callback throws.
                    Logging.logServiceCallResult(request, response, null);
                    // Three-way result mapping, repeated in every ServiceCallback path of this
                    // class. On success the flag is set, then the payload is delivered. On a
                    // failure with errors, each ServiceError is translated through
                    // LibraryErrors.mapApiErrors before invoke(null). On a failure with no errors,
                    // a generic error is added. setSuccess always comes before invoke, so the
                    // callback can read isSuccess inside its own invoke, as the checkout callback
                    // further down relies on.
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getMerchantStatus());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        // For example, a failed response carrying two ServiceErrors adds two
                        // mapped errors to the callback before the single invoke(null).
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        // Synthetic error with code "-1" and UnknownError, so a failed call never
                        // reaches the caller with an empty error list.
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public MerchantStatusResponse getResponse() {
                    return response;
                }
            };

            // No result is returned here; the outcome reaches the caller only through
            // serviceCallback.invoke.
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // No request is sent for HybridCredentials. The caller gets the 01045
            // UnSupportedOperationError through its callback, with success false and a null
            // payload.
            Logging.e(LOG_TAG, "getMerchantStatus is not supported for HybridCredentials");
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
            return ;
        } else {
            // Credentials of any other kind, or null, make the method throw instead of calling
            // back, so the callback is never invoked. The method declares no throws clause, so
            // ServiceError must be an unchecked exception, and callers have to catch it
            // themselves.
            Logging.e(LOG_TAG, "getMerchantStatus no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }


    /**
     * This method checks in the merchant with given location information
     *
     * @param latitude      latitude of the location of the merchant
     * @param longitude     longitude of the location of the merchant
     * @param bannerMessage display message
     * @param callback      The callback to be invoked when screen data is available
     */
    @Override
    public void checkInMerchant(final double latitude, final double longitude, final String bannerMessage, final ServiceCallback<CheckedInMerchantLocation> callback) {

        // Guard shared with saveMerchantLocation. While a previous check-in or location save has
        // not reached its invoke, a new call is refused with 01047 RequestAlreadyInFlight and no
        // request is sent. For example, calling checkInMerchant twice before the first response
        // arrives gives the second caller success false and a null payload.
        if (checkInMerchantInFlight) {
            Logging.e(LOG_TAG, "checkInMerchant already one request in process. So can not handle this at this point of time. Please try again later");

            callback.addError(new ServiceError("01047", "Please Wait for the first checkInMerchant request to end.", null,
                    LibraryErrors.CommonErrors.RequestAlreadyInFlight));
            callback.setSuccess(false);
            callback.invoke(null);
            return;
        }
        // Set before the credential branch, so whichever network path runs holds the flag until
        // its invoke clears it. The unsupported-credentials branch clears it again before
        // throwing.
        checkInMerchantInFlight = true;

        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {

            //TODO -this checkInMerchant function shall be called only when merchant managed is called before
            final Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
            // The OAuth request carries the active merchant from MerchantManagerImpl together with
            // the coordinates and banner text. The merchant is captured now, at submission time,
            // and not when the response arrives.
            final HereMerchantCheckInRequest hereMerchantCheckInRequest = new HereMerchantCheckInRequest(merchant, latitude, longitude, bannerMessage);
            final HereMerchantCheckInResponse merchantCheckInResponse = new HereMerchantCheckInResponse();
            InternalServiceCallback<HereMerchantCheckInResponse> serviceCallback = new InternalServiceCallback<HereMerchantCheckInResponse>() {
                @Override
                public void invoke(HereMerchantCheckInResponse response) {
                    Logging.logServiceCallResult(hereMerchantCheckInRequest, response, null);
                    // The flag is cleared before any callback method runs, so a caller that
                    // retries from inside its own invoke is not refused by the guard above.
                    // Success and failure clear it alike.
                    checkInMerchantInFlight = false;
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The payload is the checked-in location taken from the response, as the
                        // server described it.
                        callback.invoke(response.getCheckedInMerchant());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public HereMerchantCheckInResponse getResponse() {
                    return merchantCheckInResponse;
                }
            };

            mServiceInterface.submit(hereMerchantCheckInRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The hybrid request is built from the coordinates and banner alone; no merchant
            // object is passed.
            final MerchantCheckinRequest merchantCheckinRequest = new MerchantCheckinRequest(latitude, longitude, bannerMessage);
            final MerchantCheckinResponse merchantCheckinResponse = new MerchantCheckinResponse();
            InternalServiceCallback<MerchantCheckinResponse> serviceCallback = new InternalServiceCallback<MerchantCheckinResponse>() {
                @Override
                public void invoke(MerchantCheckinResponse response) {
                    Logging.logServiceCallResult(merchantCheckinRequest, response, null);
                    // Cleared here as well, because this path set the flag at the top of the
                    // method.
                    checkInMerchantInFlight = false;
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // On success the returned location is stamped with the latitude and
                        // longitude the caller passed, overwriting any coordinates the response
                        // held. It is then delivered through the same getter.
                        response.getCheckedInMerchant().setLatitude(latitude);
                        response.getCheckedInMerchant().setLongitude(longitude);
                        callback.invoke(response.getCheckedInMerchant());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public MerchantCheckinResponse getResponse() {
                    return merchantCheckinResponse;
                }
            };

            mServiceInterface.submit(merchantCheckinRequest, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "checkInMerchant no supported authentication method specified");
            // Reset before throwing. Without it the flag would stay true with no request pending,
            // and every later checkInMerchant or saveMerchantLocation call would be refused.
            checkInMerchantInFlight = false;
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * This method checks out the merchant from the app
     *
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void checkoutMerchant(final ServiceCallback<Boolean> callback) {
        // Not guarded by the in-flight flag itself, but the hybrid path goes through
        // saveMerchantLocation, which is.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // Precondition for the OAuth path: the active merchant must have a checked-in
            // location, because its location id is read without a null check. If either
            // getActiveMerchant or getCheckedInMerchant returns null, this line throws
            // NullPointerException before any request is sent.
            final Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
            final HereMerchantCheckoutRequest hereMerchantCheckoutRequest = new HereMerchantCheckoutRequest(merchant.getCheckedInMerchant().getLocationId());
            final HereMerchantCheckoutResponse response = new HereMerchantCheckoutResponse();
            InternalServiceCallback<HereMerchantCheckoutResponse> serviceCallback = new InternalServiceCallback<HereMerchantCheckoutResponse>() {
                @Override
                public void invoke(HereMerchantCheckoutResponse response) {
                    Logging.logServiceCallResult(hereMerchantCheckoutRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The OAuth path reports success as true and failure as null. The hybrid
                        // path below reports failure as false instead.
                        callback.invoke(true);
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public HereMerchantCheckoutResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(hereMerchantCheckoutRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The hybrid checkout is done by saving the current checked-in location with its
            // availability set to CLOSED, not by a dedicated request.
            Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
            // The cast requires the stored location to be a CheckedInMerchantLocationImpl; any
            // other implementation throws ClassCastException here.
            CheckedInMerchantLocationImpl checkedInMerchantLocation = (CheckedInMerchantLocationImpl) merchant.getCheckedInMerchant();
            // This mutates the object held by the active merchant, before the save is even
            // attempted.
            checkedInMerchantLocation.setAvailabilityType(Merchant.AvailabilityTypeEnum.CLOSED);
            // Chaining: saveMerchantLocation's success handler clears the merchant's checked-in
            // location when the server's returned location reports CLOSED. So a successful
            // checkout leaves the active merchant with no checked-in location, and later calls
            // that read its location id need a new check-in.
            saveMerchantLocation(checkedInMerchantLocation, new ServiceCallback<CheckedInMerchantLocation>() {
                @Override
                public String getCorrelationId() {
                    // This internal callback carries no correlation id of its own.
                    return null;
                }

                @Override
                public void invoke(CheckedInMerchantLocation response) {
                    // Reads the flag that saveMerchantLocation set just before calling invoke.
                    // Errors added to this inner callback are not copied to the outer one; the
                    // outer caller sees only the boolean.
                    if (this.isSuccess()) {
                        Logging.d(LOG_TAG, "checkOutMerchant saveMerchantLocation success");
                        callback.setSuccess(true);
                        callback.invoke(true);
                    } else {
                        Logging.e(LOG_TAG, "checkOutMerchant saveMerchantLocation failure");
                        callback.setSuccess(false);
                        // Also reached when saveMerchantLocation refuses the call because a
                        // check-in or save is in flight. The refusal invokes this callback with
                        // success false, so the caller gets false.
                        callback.invoke(false);
                    }
                }
            });
        } else {
            Logging.e(LOG_TAG, "checkOutMerchant no supported authentication method specified");
            // As in the other methods, credentials that are neither OAuth nor Hybrid, or null,
            // throw synchronously, and the callback is never invoked.
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * This method saves the given merchant location on the server
     *
     * @param checkedInMerchantLocation CheckedInMerchantLocation Object to be saved for the location
     * @param callback                  The callback to be invoked when screen data is available
     */
    @Override
    public void saveMerchantLocation(final CheckedInMerchantLocationImpl checkedInMerchantLocation, final ServiceCallback<CheckedInMerchantLocation> callback) {

        // Same in-flight flag as checkInMerchant, so a location save and a merchant check-in never
        // run together. The error text names checkInMerchant even when a save is what is pending.
        if (checkInMerchantInFlight) {
            Logging.e(LOG_TAG, "saveMerchantLocation already one request is in process. Can not process this request. Please try again later");
            callback.addError(new ServiceError("01047", "Please Wait for the first checkInMerchant request to end.", null,
                    LibraryErrors.CommonErrors.RequestAlreadyInFlight));
            callback.setSuccess(false);
            callback.invoke(null);
            return;
        }

        // The flag is taken before the credential check; each branch below either clears it or
        // leaves it for the submitted request's invoke to clear.
        checkInMerchantInFlight = true;

        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof OAuthCredentials) {
            Logging.e(LOG_TAG, "saveMerchantLocation not implemented for OAuthCredentials");
            // No request will run to clear the flag, so it is released here before the
            // unsupported-operation error is reported.
            checkInMerchantInFlight = false;
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
            return;
        } else if (credentials instanceof HybridCredentials) {
            // The merchant is captured at submission time, so the update in invoke goes to this
            // merchant even if the active merchant changes before the response arrives.
            final Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
            //save merchant location
            final MerchantSaveLocationRequest merchantSaveLocationRequest = new MerchantSaveLocationRequest(checkedInMerchantLocation);
            final MerchantSaveLocationResponse merchantSaveLocationResponse = new MerchantSaveLocationResponse();
            InternalServiceCallback<MerchantSaveLocationResponse> serviceCallback = new InternalServiceCallback<MerchantSaveLocationResponse>() {
                @Override
                public void invoke(MerchantSaveLocationResponse response) {
                    Logging.logServiceCallResult(merchantSaveLocationRequest, response, null);
                    // Released before any callback method runs, as in checkInMerchant, so a caller
                    // may start another check-in or save from within its callback.
                    checkInMerchantInFlight = false;
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The merchant's stored location follows the availability in the server's
                        // returned location, not the one that was sent. CLOSED clears it to null,
                        // OPEN stores the returned object, and any other value leaves the stored
                        // location unchanged.
                        CheckedInMerchantLocationImpl checkedInLocation = response.getCheckedInMerchantLocation();
                        Merchant.AvailabilityTypeEnum availabilityType = checkedInLocation.getAvailabilityType();
                        if (Merchant.AvailabilityTypeEnum.CLOSED.equals(availabilityType)) {
                            ((MerchantImpl) merchant).setCheckedInMerchantLocation(null);
                        } else if (Merchant.AvailabilityTypeEnum.OPEN.equals(availabilityType)) {
                            ((MerchantImpl) merchant).setCheckedInMerchantLocation(checkedInLocation);
                        }
                        // The caller receives its own checkedInMerchantLocation argument, not the
                        // server's returned checkedInLocation used above to update the merchant.
                        callback.invoke(checkedInMerchantLocation);

                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        // On failure the active merchant's stored location is not touched.
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public MerchantSaveLocationResponse getResponse() {
                    return merchantSaveLocationResponse;
                }
            };

            mServiceInterface.submit(merchantSaveLocationRequest, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "saveMerchantLocation no supported authentication method specified");
            // Reset before throwing, for the same reason as in checkInMerchant: otherwise the flag
            // would stay set with no request to clear it.
            checkInMerchantInFlight = false;
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * This method gets the list of merchant locations stored
     *
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void getCheckedInMerchantLocationList(final ServiceCallback<List<CheckedInMerchantLocation>> callback) {
        // Needs no active merchant or checked-in location and takes no in-flight flag. Both
        // credential kinds are supported and differ only in which request class is used.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            final CheckedInMerchantLocationsRequest checkedInMerchantLocationsRequest = new CheckedInMerchantLocationsRequest();
            final CheckedInMerchantLocationsResponse checkedInMerchantLocationsResponse = new CheckedInMerchantLocationsResponse();
            InternalServiceCallback<CheckedInMerchantLocationsResponse> serviceCallback = new InternalServiceCallback<CheckedInMerchantLocationsResponse>() {
                @Override
                public void invoke(CheckedInMerchantLocationsResponse response) {
                    Logging.logServiceCallResult(checkedInMerchantLocationsRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The payload is the list taken straight from the response; the reply
                        // logic does not check whether it is null or empty.
                        callback.invoke(response.getCheckedInMerchantLocations());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public CheckedInMerchantLocationsResponse getResponse() {
                    return checkedInMerchantLocationsResponse;
                }
            };

            mServiceInterface.submit(checkedInMerchantLocationsRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The hybrid request takes no arguments; the list comes from
            // MerchantGetLocationResponse.
            final MerchantGetLocationRequest merchantGetLocationRequest = new MerchantGetLocationRequest();
            final MerchantGetLocationResponse merchantCheckedInMerchantLocationsResponse = new MerchantGetLocationResponse();
            InternalServiceCallback<MerchantGetLocationResponse> serviceCallback = new InternalServiceCallback<MerchantGetLocationResponse>() {
                @Override
                public void invoke(MerchantGetLocationResponse response) {
                    Logging.logServiceCallResult(merchantGetLocationRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Delivered in the same shape as the OAuth path, so callers do not need to
                        // know which credential kind served them.
                        callback.invoke(response.getCheckedInMerchantLocations());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public MerchantGetLocationResponse getResponse() {
                    return merchantCheckedInMerchantLocationsResponse;
                }
            };

            mServiceInterface.submit(merchantGetLocationRequest, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "getCheckedInMerchantLocationList no supported authentication method specified");
            // Unsupported credentials, including null, throw here, as in the other merchant
            // operations.
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * This method uploads the merchant logo to the server
     *
     * @param image    Bitmap Image of the merchant logo
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void setMerchantLogo(final Bitmap image, final ServiceCallback<MerchantLogo> callback) {
        // Only the OAuth path uploads. HybridCredentials get 01045 through the callback, and any
        // other credentials throw.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {

            //TODO -this setMerchantLogo function shall be called only when merchant managed is called before and then checked in with that
            final Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();

            // The logo is bound to the active merchant's checked-in location id, so a check-in
            // must have stored a location first. A null merchant or location throws
            // NullPointerException before the upload is submitted.
            final SetMerchantLogoRequest setMerchantLogoRequest = new SetMerchantLogoRequest(merchant.getCheckedInMerchant()
                    .getLocationId(), image);

            final SetMerchantLogoResponse setMerchantLogoResponse = new SetMerchantLogoResponse();
            InternalServiceCallback<SetMerchantLogoResponse> serviceCallback = new InternalServiceCallback<SetMerchantLogoResponse>() {
                @Override
                public void invoke(SetMerchantLogoResponse response) {
                    Logging.logServiceCallResult(setMerchantLogoRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The payload is the MerchantLogo built from the server's reply, not the
                        // Bitmap that was passed in.
                        callback.invoke(response.getMerchantLogo());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public SetMerchantLogoResponse getResponse() {
                    return setMerchantLogoResponse;
                }
            };

            mServiceInterface.submit(setMerchantLogoRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The hybrid branch reports through the callback and does not throw; it needs no
            // explicit return because it is the last statement of the method.
            Logging.e(LOG_TAG, "getCheckedInMerchantLocationList not implemented for HybridCredentials");
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        } else {
            Logging.e(LOG_TAG, "getCheckedInMerchantLocationList no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * This method deletes the merchant logo on the server
     *
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void deleteMerchantLogo(final ServiceCallback<MerchantLogo> callback) {
        // Same shape as setMerchantLogo: OAuth deletes by location id, Hybrid is refused through
        // the callback, and other credentials throw.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {

            //TODO -this deleteMerchantLogo function shall be called only when merchant managed is called before and then checked in
            final Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();

            // As with the upload, the active merchant must have a checked-in location; its id is
            // what names the logo to delete.
            final DeleteMerchantLogoRequest deleteMerchantLogoRequest = new DeleteMerchantLogoRequest(
                    merchant.getCheckedInMerchant().getLocationId());
            final DeleteMerchantLogoResponse deleteMerchantLogoResponse = new DeleteMerchantLogoResponse();

            InternalServiceCallback<DeleteMerchantLogoResponse> serviceCallback = new InternalServiceCallback<DeleteMerchantLogoResponse>() {
                @Override
                public void invoke(DeleteMerchantLogoResponse response) {
                    Logging.logServiceCallResult(deleteMerchantLogoRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Even a delete reports a MerchantLogo, taken from the response object, on
                        // success.
                        callback.invoke(response.getMerchantLogo());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public DeleteMerchantLogoResponse getResponse() {
                    return deleteMerchantLogoResponse;
                }
            };

            mServiceInterface.submit(deleteMerchantLogoRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            Logging.e(LOG_TAG, "deleteMerchantLogo not implemented for HybridCredentials");
            // No request is sent for hybrid credentials; success false and a null logo are
            // reported.
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        } else {
            Logging.e(LOG_TAG, "deleteMerchantLogo no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }

    }

    /**
     * This method gets merchant logo from the server
     *
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void getMerchantLogo(final ServiceCallback<MerchantLogo> callback) {
        // Reads the logo for the checked-in location: OAuth only, with the same
        // checked-in-location precondition as the other logo calls.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {

            //TODO -this getMerchantLogo function shall be called only when merchant managed is called before and then checked in
            final Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
            // The location id chain throws NullPointerException when there is no active merchant
            // or no checked-in location, before anything is submitted.
            final GetMerchantLogoRequest getMerchantLogoRequest = new GetMerchantLogoRequest(
                    merchant.getCheckedInMerchant().getLocationId());
            final GetMerchantLogoResponse getMerchantLogoResponse = new GetMerchantLogoResponse();

            InternalServiceCallback<GetMerchantLogoResponse> serviceCallback = new InternalServiceCallback<GetMerchantLogoResponse>() {
                @Override
                public void invoke(GetMerchantLogoResponse response) {
                    Logging.logServiceCallResult(getMerchantLogoRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The payload comes from the response; the OAuth reply logic does not
                        // inspect it further.
                        callback.invoke(response.getMerchantLogo());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public GetMerchantLogoResponse getResponse() {
                    return getMerchantLogoResponse;
                }
            };

            mServiceInterface.submit(getMerchantLogoRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            Logging.e(LOG_TAG, "getMerchantLogo not implemented for HybridCredentials");
            // Refused with 01045, matching the other logo operations under HybridCredentials.
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        } else {
            Logging.e(LOG_TAG, "getMerchantLogo no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }


    /**
     * This method gets the clients which were checkedin with the merchant
     *
     * @param callback The callback to be invoked when screen data is available
     */
    @Override
    public void getCheckedInClients(final ServiceCallback<List<CheckedInClient>> callback) {
        // Both credential kinds are served, and both need the active merchant's checked-in
        // location id, which is read without null checks.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // Chained lookup: the active merchant, then its checked-in location, then that
            // location's id, all passed to the OAuth request.
            String locationId = MerchantManagerImpl.getInstance().getActiveMerchant().getCheckedInMerchant().getLocationId();
            final CheckedInClientsRequest checkedinClientsRequest = new CheckedInClientsRequest(locationId);
            final CheckedInClientsResponse checkedinClientsResponse = new CheckedInClientsResponse();
            InternalServiceCallback<CheckedInClientsResponse> serviceCallBack = new InternalServiceCallback<CheckedInClientsResponse>() {

                @Override
                public void invoke(CheckedInClientsResponse response) {
                    Logging.logServiceCallResult(checkedinClientsRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The payload is the list of clients from the response.
                        callback.invoke(response.getCheckedInClients());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public CheckedInClientsResponse getResponse() {
                    return checkedinClientsResponse;
                }
            };
            mServiceInterface.submit(checkedinClientsRequest, serviceCallBack);
        } else if (credentials instanceof HybridCredentials) {
            // The hybrid path uses the same location id but asks the mobileacquiringapi endpoint
            // through GetCustomerCheckinsRequest.
            CheckedInMerchantLocation checkedInMerchantLocation = MerchantManagerImpl.getInstance().getActiveMerchant().getCheckedInMerchant();
            final GetCustomerCheckinsRequest getCustomerCheckinsRequest = new GetCustomerCheckinsRequest(checkedInMerchantLocation.getLocationId());
            final GetCustomerCheckinsResponse getCustomerCheckinsResponse = new GetCustomerCheckinsResponse();
            InternalServiceCallback<GetCustomerCheckinsResponse> serviceCallBack = new InternalServiceCallback<GetCustomerCheckinsResponse>() {

                @Override
                public void invoke(GetCustomerCheckinsResponse response) {
                    Logging.logServiceCallResult(getCustomerCheckinsRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Delivered as the same List of CheckedInClient type as the OAuth path.
                        callback.invoke(response.getCheckedInClients());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public GetCustomerCheckinsResponse getResponse() {
                    return getCustomerCheckinsResponse;
                }
            };
            mServiceInterface.submit(getCustomerCheckinsRequest, serviceCallBack);
        } else {
            Logging.e(LOG_TAG, "getCheckedInClients no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }


    /**
     * <p>
     * This method calls a PayPal mobile service to retrieve the user information for the use that
     * is currently logged into the application.
     * </p>
     * <p>
     * The results of the operation are reported back to the caller through the callback method.
     * </p>
     *
     * @param callback The result of the operation is wrapped in the instance of this class
     */
    @Override
    public void getMerchantUserInfo(final ServiceCallback<MerchantUserInfo> callback) {

        // OAuth only. It needs no active merchant or check-in, so it can run right after login.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {


            final MerchantUserInfoRequest merchantUserInfoRequest = new MerchantUserInfoRequest();

            final MerchantUserInfoResponse merchantUserInfoResponse = new MerchantUserInfoResponse();
            InternalServiceCallback<MerchantUserInfoResponse> serviceCallback = new InternalServiceCallback<MerchantUserInfoResponse>() {
                @Override
                public void invoke(MerchantUserInfoResponse response) {
                    Logging.logServiceCallResult(merchantUserInfoRequest, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The payload is the MerchantUserInfo read from the response.
                        callback.invoke(response.getMerchantUserInfo());
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public MerchantUserInfoResponse getResponse() {
                    return merchantUserInfoResponse;
                }
            };

            mServiceInterface.submit(merchantUserInfoRequest, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            Logging.e(LOG_TAG, "getMerchantUserInfo not implemented for HybridCredentials");
            // Hybrid credentials are refused through the callback without a network request.
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        } else {
            Logging.e(LOG_TAG, "getMerchantUserInfo no supported authentication method specified");
            // Unsupported credentials throw, like the other merchant-side calls.
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null,
                    LibraryErrors.CommonErrors.NoTokenError);
        }
    }


    @Override
    public void getAccessToken() {

    }

    @Override
    public void refreshAccessToken() {

    }


    /**
     * <p>
     * This method calls the Search Merchants API  on mobile acquiring end point to fetch the merchants around the customer
     * </p>
     *
     * @param latitude  latitude of the customer who wants to check in
     * @param longitude longitude of the customer who wants to check in
     */
    @Override
    public void searchActiveMerchants(double latitude, double longitude, final ServiceCallback<ActiveMerchantsInfo> callback) {
        // Unlike the merchant operations, every non-hybrid case, including OAuth and null
        // credentials, is reported through the callback instead of thrown.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof HybridCredentials) {

            // The request carries only the customer's coordinates; nothing is read from
            // MerchantManagerImpl.
            final SearchMerchantsRequest searchMerchantsRequest = new SearchMerchantsRequest(latitude, longitude);
            final SearchMerchantsResponse serchMerchantResponse = new SearchMerchantsResponse();
            InternalServiceCallback searchMerchantCallBack = new InternalServiceCallback<SearchMerchantsResponse>() {

                @Override
                public void invoke(SearchMerchantsResponse response) {
                    Logging.logServiceCallResult(searchMerchantsRequest, response, null);

                    if (response.isSuccess()) {
                        // Only the success branch checks for a null callback; with a null callback
                        // the result is dropped and no exception is thrown on that branch.
                        if (null != callback) {
                            callback.setSuccess(true);
                            // The ActiveMerchantsInfo payload is whatever the response's
                            // getCheckedInMerchants returns.
                            callback.invoke(response.getCheckedInMerchants());
                        }
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }

                }

                @Override
                public SearchMerchantsResponse getResponse() {
                    return serchMerchantResponse;
                }
            };

            mServiceInterface.submit(searchMerchantsRequest, searchMerchantCallBack);
        } else {
            Logging.e(LOG_TAG, "searchActiveMerchants no supported authentication method specified");
            // Reported as 01045 UnSupportedOperationError with a null payload; there is no
            // throwing branch in this method.
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        }
    }

    /**
     * <p>
     * This method calls the Customer Check in  API  on mobile acquiring end point to check in customer with merchant
     * </p>
     *
     * @param latitude   latitude of the customer who wants to check in:
     * @param longitude  longitude of the customer who wants to check in
     * @param merchantId Unique Merchant id to be provided
     */
    @Override
    public void checkinCustomer(double latitude, double longitude, String merchantId, final ServiceCallback<ActiveMerchantsInfo> callback) {
        // Hybrid only, and like searchActiveMerchants every other credential case reports through
        // the callback rather than throwing.
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof HybridCredentials) {

            // The merchant id is passed through unchecked, together with the customer's
            // coordinates.
            final CustomerCheckinRequest customerCheckinRequest = new CustomerCheckinRequest(latitude, longitude, merchantId);
            final CustomerCheckinResponse customerCheckinResponse = new CustomerCheckinResponse();
            InternalServiceCallback checkInCallBack = new InternalServiceCallback<CustomerCheckinResponse>() {

                @Override
                public void invoke(CustomerCheckinResponse response) {
                    Logging.logServiceCallResult(customerCheckinRequest, response, null);

                    if (response.isSuccess()) {
                        if (null != callback) {
                            callback.setSuccess(true);
                            // Success is reported with an ActiveMerchantsInfo built here from a
                            // fixed message, not from data in CustomerCheckinResponse.
                            callback.invoke(new ActiveMerchantsInfo("Success!!"));
                        }
                    } else if (!response.isSuccess() && response.hasErrors()) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError("-1",
                                "The response indicates a failure but provided no message.", null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public CustomerCheckinResponse getResponse() {
                    return customerCheckinResponse;
                }
            };

            mServiceInterface.submit(customerCheckinRequest, checkInCallBack);
        } else {
            Logging.e(LOG_TAG, "checkInCustomer no supported authentication method specified");
            // Same unsupported-operation report as searchActiveMerchants, so OAuth or null
            // credentials never reach the network here.
            callback.addError(new ServiceError("01045", "Your authentication method does not support this operation.", null,
                    LibraryErrors.CommonErrors.UnSupportedOperationError));
            callback.setSuccess(false);
            callback.invoke(null);
        }
    }


	/**
	 * Reports through a DefaultResponseHandler, using onSuccess and onError, instead of the
	 * ServiceCallback pattern; none of its branches throws.
	 */
	@Override
	public void saveMerchantPreferences(String ccStatementName, String vatID,  final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> resultHandler){

		// Refused only when StringUtil.isEmpty holds for both values; one filled-in value is
		// enough to continue, and the other is still passed to the request as it is. The check
		// runs before the credentials are read, so an empty update fails even without credentials.
		if(StringUtil.isEmpty(ccStatementName) && StringUtil.isEmpty(vatID)){
			Logging.e(LOG_TAG, "saveMerchantPreferences both ccStatementName and varID are null. Hence nothing to save");
			resultHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
			return ;
		}

		Credentials credentials = SDKCore.getCredentials();

		// Null credentials are handled explicitly here and reported as Failure, whereas most
		// ServiceCallback methods above let null fall through to a thrown ServiceError.
		if(null == credentials){
			Logging.e(LOG_TAG," saveMerchantPreferences credentials is NULL. Can't proceed further. Hence returning Error");
	        resultHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
			return ;
		}

		if (credentials instanceof OAuthCredentials) {
			// Both values go into the request exactly as passed, including a possibly empty one.
			final SetMerchantPreferencesRequest setMerchantPreferencesRequest = new SetMerchantPreferencesRequest(ccStatementName, vatID);
			final SetMerchantPreferencesResponse setMerchantPreferencesResponse = new SetMerchantPreferencesResponse();
			InternalServiceCallback<SetMerchantPreferencesResponse> serviceCallback = new InternalServiceCallback<SetMerchantPreferencesResponse>() {
				@Override
				public void invoke(SetMerchantPreferencesResponse response) {
					String actionId = "SetMerchantPreferences";
					// Every outcome is logged, but only success versus failure reaches the
					// handler.
					Logging.logServiceCallResult(setMerchantPreferencesRequest, response, null);
					if (response.isSuccess()) {
						// Success carries only true; the response content is not passed on.
						resultHandler.onSuccess(true);
					}
					else{
						Logging.e(LOG_TAG, "Error from network call");
						// Any failure, with or without server errors, collapses into
						// BasicErrors.Failure; the individual ServiceErrors are not mapped or
						// forwarded.
						resultHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
					}
				}

				@Override
				public SetMerchantPreferencesResponse getResponse() {
					return setMerchantPreferencesResponse;
				}
			};
			mServiceInterface.submit(setMerchantPreferencesRequest, serviceCallback);

		}
		else if (credentials instanceof HybridCredentials) {
			// Hybrid credentials are reported as NotYetImplemented rather than as an unsupported
			// operation.
			Logging.e(LOG_TAG, "saveMerchantPreferences is not implemented for HybridCredentials");
			resultHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.NotYetImplemented));
		}
		else {
			Logging.e(LOG_TAG, "saveMerchantPreferences no supported authentication method specified");
			// Any other credential class ends here as Unknown; null cannot reach this branch
			// because of the earlier check.
			resultHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown));
		}
	}

	@Override
	public void getMerchantPreferences(final DefaultResponseHandler<Merchant.MerchantPreferences, PPError<PPError.BasicErrors>> responseHandler){
		// Read-side counterpart of saveMerchantPreferences, with the same credential handling:
		// null gives Failure, Hybrid gives NotYetImplemented, and other kinds give Unknown.
		Credentials credentials = SDKCore.getCredentials();


		// Checked before the instanceof tests, so null credentials get Failure and not the Unknown
		// of the final else.
		if(null == credentials){
			Logging.e(LOG_TAG,"getMerchantPreferences credentials is NULL. Can't proceed further. Hence returning Error");
			responseHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
			return ;
		}


		if (credentials instanceof OAuthCredentials) {

			// The request takes no arguments; the preferences belong to whichever account the
			// OAuth credentials identify.
			final GetMerchantPreferencesRequest getMerchantPreferencesRequest =  new GetMerchantPreferencesRequest();
			final GetMerchantPreferencesResponse getMerchantPreferencesResponse = new GetMerchantPreferencesResponse();

			InternalServiceCallback<GetMerchantPreferencesResponse> serviceCallback = new InternalServiceCallback<GetMerchantPreferencesResponse>() {
				@Override
				public void invoke(GetMerchantPreferencesResponse response) {
					String actionId = "GetMerchantPreferences";
					Logging.logServiceCallResult(getMerchantPreferencesRequest, response, null);
					if (response.isSuccess()) {

						// The two values from the response are copied into a new
						// MerchantGetPreferences, which is what the handler receives instead of
						// the raw response.
						MerchantGetPreferences responseObj = new MerchantGetPreferences(response.getCCStatementName(), response.getVATID());
						responseHandler.onSuccess(responseObj);
					}
					else{
						// Failure gives no detail; as on the save side, server errors are not
						// forwarded.
						responseHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure));
					}
				}

				@Override
				public GetMerchantPreferencesResponse getResponse() {
					return getMerchantPreferencesResponse;
				}
			};
			mServiceInterface.submit(getMerchantPreferencesRequest, serviceCallback);

		}
		else if (credentials instanceof HybridCredentials) {
			Logging.e(LOG_TAG, "getMerchantPreferences is not implemented for HybridCredentials");
			responseHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.NotYetImplemented));
		}
		else {
			Logging.e(LOG_TAG, "getMerchantPreferences no supported authentication method specified");
			// Reached only by non-null credentials that are neither OAuth nor Hybrid.
			responseHandler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown));
		}

	}

	/**
	 * Read-only pair of statement name and VAT id, built by getMerchantPreferences from a
	 * successful response. It is a non-static inner class, so each instance keeps a reference to
	 * the enclosing service object.
	 */
	public class MerchantGetPreferences implements Merchant.MerchantPreferences{
		private String mCCStatementName;

		private String mVATID;

        /**
         * Stores both values exactly as given, with no null or empty check, so the getters return
         * whatever the response supplied.
         */
        public MerchantGetPreferences(String ccName, String vatID){
            mCCStatementName = ccName;
            mVATID = vatID;
        }

        @Override

        public String getCCStatementName() {
            return mCCStatementName;
        }

        @Override

        public String getVATID() {
            return mVATID;
        }


    }
}
