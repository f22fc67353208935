/*
 * Loads the merchant profile from the server, makes it the active merchant, and runs merchant
 * check-in, check-out and checked-in-client lookups against the merchant service. The active
 * merchant object is the shared state. Check-in stores a checked-in location on it and check-out
 * clears it. A non-empty location id on that location is what counts as checked in. When that
 * local state says the merchant is not checked in, each operation first fetches the server's list
 * of checked-in locations, passing a MerchantLocationAction as the handler. That action then picks
 * the next step from the credential type and the requested Action. Service failures are reduced to
 * their first ServiceError and mapped to a MerchantErrors value before they reach the caller's
 * handler.
 */
package com.paypal.merchant.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;

import com.paypal.merchant.sdk.MerchantListener;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.domain.AddressImpl;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.domain.MerchantImpl;
import com.paypal.merchant.sdk.internal.domain.MerchantPrivilegeImpl;
import com.paypal.merchant.sdk.internal.domain.MerchantStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.InternalServiceCallback;
import com.paypal.merchant.sdk.internal.service.LocationService;
import com.paypal.merchant.sdk.internal.service.MerchantService;
import com.paypal.merchant.sdk.internal.service.MerchantServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.service.ServiceInterface;
import com.paypal.merchant.sdk.internal.service.ServiceInterfaceVolleyImpl;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantInitializeRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantInitializeResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.common.CreditCardReaders;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

/**
 * One instance, built eagerly, serves the whole SDK. The asynchronous operations report through a
 * DefaultResponseHandler instead of returning a value.
 */
public class MerchantManagerImpl implements MerchantManager {

    private static final String LOG_TAG = "PPHSDK.MerchantManagerImpl";

    // Only one merchant is handled by this manager, so a single instance is used
    private static MerchantManager sInstance = new MerchantManagerImpl();
    //Shared preferences filename
    private static final String PREFS_NAME = "MerchantPrefs";
    //Shared preferences key
    private static final String LOCATION_ID = "locationId";
    private static final String CREATE_DATE = "createDate";
    private static final String UPDATE_DATE = "updateDate";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String STATUS = "status";

    private static SharedPreferences sSharedPrefs;
    /**
     * Bound to the main looper, so FailedMessage runnables posted through it run on the app's main
     * thread.
     */
    private final Handler mHandler;
    private MerchantListener mMerchantListener;
    /**
     * Checkin, checkout and lookup read this through isMerchantCheckedIn, and the location
     * handlers write its checked-in location. These paths assume it has already been set and is a
     * MerchantImpl.
     */
    private Merchant mCurrentMerchant = null;
    /**
     * The handler that noLocationFoundError reports to and then clears.
     */
    private DefaultResponseHandler<Merchant, PPError<MerchantErrors>> mActiveResponseHandler;
    private ServiceInterface mServiceInterface;
    private MerchantService mMerchantService;
    private LocationService mLocationService;

    /**
     * The service objects captured here are used for the whole lifetime of the singleton.
     */
    private MerchantManagerImpl() {
        mHandler = new Handler(SDKCore.getContext().getMainLooper());
        mServiceInterface = ServiceInterfaceVolleyImpl.getInstance();
        mMerchantService = MerchantServiceImpl.getInstance();
        mLocationService = SDKCore.getLocationService();
    }

    /**
     * Retrieves the singleton instance of the MerchantManager
     *
     * @return The singleton instance of the Merchant Manager
     */
    public static MerchantManager getInstance() {
        return sInstance;
    }

    @Override
    public void registerMerchantListener(MerchantListener listener) {
        Logging.e(LOG_TAG, "Invoking the registerMerchantListener API");
        // A null listener is ignored and any earlier registration stays in place. A non-null one
        // replaces the current listener, since only one is held.
        if (listener == null) {
            // There is no listener to register
            return;
        }

        mMerchantListener = listener;
    }

    @Override
    public void unregisterMerchantListener(MerchantListener listener) {
        Logging.e(LOG_TAG, "Invoking the unregisterMerchantListener API");
        // Compares by reference, so a different listener object that is equal in content leaves
        // the current one registered.
        if (mMerchantListener == null || mMerchantListener != listener) {
            // Asked to remove the wrong listener (or no listener)
            return;
        }
        mMerchantListener = null;

    }

    @Override
    public Merchant getActiveMerchant() {
        // Returns null until setActiveMerchant has run at least once.
        if (null != mCurrentMerchant) {
            Logging.d(LOG_TAG, "Active merchant is present.");
            return mCurrentMerchant;
        }
        Logging.d(LOG_TAG, "No active merchant. Returning null.");
        return null;
    }

    /**
     * Sets this merchant as the active merchant and, unless the merchant is not eligible,
     * sets the payer id for logging and initializes the card readers
     *
     * @param merchant
     */
    public void setActiveMerchant(Merchant merchant, boolean isDefault) {
        Logging.d(LOG_TAG, "Setting the active merchant.");
        // The merchant must be non-null, because its payment limits and status are dereferenced
        // right after it is stored.
        mCurrentMerchant = merchant;
        // The SDK's screens ask for a signature from the merchant's own limit on.
        SDKCore.setSignatureThresholdValue(merchant.getPaymentLimits().getSignatureRequiredAbove());

        // The status match ignores case. A NOT_ELIGIBLE merchant is still stored as active and
        // gets its signature threshold. It only skips the logging payer id and reader
        // initialization.
        if (!mCurrentMerchant.getMerchantStatus().equalsIgnoreCase("NOT_ELIGIBLE")){
            String payerId = merchant.getPayerId();
            // A missing payer id only skips tagging the logger. Card readers are still
            // initialized.
            if (payerId != null) {
                Logging.LoggerSetPayPalPayerId(payerId);
            }
            CreditCardReaders.getInstance().initializeReaders();
        }
    }


    private void noLocationFoundError(){
        sendAsyncErrorResponse(new PPError<>(MerchantErrors.LocationUnknown, "Merchant's location couldn't be found."), mActiveResponseHandler);
        mActiveResponseHandler = null;
    }

    /**
     * Asynchronously responds to an errored event by posting a failed event on the main looper of the app
     *
     * @param error The error to be added to the Failed event
     */
    private void sendAsyncErrorResponse(PPError<MerchantErrors> error, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler) {
        // Posting, rather than calling onError directly, delivers the error later on the main
        // thread, after the caller's current stack has returned.
        mHandler.post(new FailedMessage(error, responseHandler));
    }

    /**
     * This method is for Merchant Check in.If Merchant is already Checked In then it returns error.
     * There are two flows for checkin.
     * 1. Getting the current location and sending to server using hereAppsService(OAuthCredentials)
     * 2. Locating merchant and saving the info using mobileAcquiringService (Hybrid Credentials)
     * @param bannerMessage Message to be shown on the UI
     * @param responseHandler Asynchronous handler for the successful or error response
     */
    @Override
    public void checkinMerchant(final String bannerMessage, final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler) {
        // This error and the missing-location error below are delivered synchronously on the
        // calling thread, before any network call. responseHandler must be non-null because every
        // outcome calls it.
        if (isMerchantCheckedIn()) {
            Logging.d(LOG_TAG, "Merchant already checked in.");
            responseHandler.onError(new PPError<>(MerchantErrors.MerchantAlreadyCheckedIn, "Cannot perform operation. Merchant already checked in."));
            return;
        }

        // A null location ends the check-in at once. No retry or wait is done here.
        final Location location = mLocationService.getCurrentLocation();
        Logging.d(LOG_TAG, "Got the locaion as: " + location);
        if (null != location) {
            Logging.d(LOG_TAG, "Location found. Performing the CheckedinMerchantLocationsList to see if the Merchant is already checkedin at other locations");
            // The action keeps the device coordinates and banner. Once the location list arrives,
            // it can either reuse a matching location or check in at this spot.
            MerchantLocationAction lookup = new MerchantLocationAction(Action.Checkin, location.getLatitude(), location.getLongitude(), bannerMessage, responseHandler);
            // The MerchantLocationAction is the handler for the list call, so the rest of the flow
            // continues in its onSuccess or onError.
            getCheckedInMerchantLocationsList(lookup);
        } else {
            Logging.e(LOG_TAG, "Unable to get the Location. Hence can not proceed further with checking in the client. Returning error");
            // Here LocationNotFound means the device position was missing. The same value coming
            // from convertToLocationError means a server-side location or tab problem.
            responseHandler.onError(new PPError<>(MerchantErrors.LocationNotFound, "Unable to get the location coordinates"));
        }
    }

    /**
     * This is a helper method to perform the merchant checkin by calling the MerchantService hereAppsApi checkInMerchant
     * @param latitude
     * @param longitude
     * @param bannerMessage
     * @param responseHandler
     */
    private void performMerchantCheckin(double latitude, double longitude, String bannerMessage, final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler){
        Logging.d(LOG_TAG, "performMerchantCheckin: calling merchant service api checkInMerchant for checking in the Merchant");
        // On success, the returned location is stored on the active merchant before the handler is
        // called. The merchant passed to onSuccess therefore already counts as checked in when
        // that location carries a location id.
        mMerchantService.checkInMerchant(latitude, longitude, bannerMessage, new ServiceCallback<CheckedInMerchantLocation>() {
            @Override
            public void invoke(CheckedInMerchantLocation response) {
                if (isSuccess() && (null != response)) {
                    Logging.d(LOG_TAG, "Got the Success from Merchant Service api checkInMerchant");
                    // The cast relies on the active merchant being a MerchantImpl, which is what
                    // loadMerchantInfo and createDefaultMerchant build.
                    MerchantImpl curMerchant = (MerchantImpl) getActiveMerchant();
                    curMerchant.setCheckedInMerchantLocation(response);
                    responseHandler.onSuccess(getActiveMerchant());
                } else {
                    Logging.e(LOG_TAG, "Got the Error from Merchant Service api checkInMerchant");
                    // Only the first ServiceError is reported. A failed callback must carry at
                    // least one error, since get(0) throws on an empty list.
                    ServiceError e = this.getErrors().get(0);
                    responseHandler.onError(convertToPPError(e));
                }
            }
        });
    }

    /**
     * This method is for Merchant Checkout.
     * There are two flows for checkout.
     * 1. Getting the current location and sending to server using hereAppsService(OAuthCredentials)
     * 2. Locating merchant and checkout the user from device using mobileAcquiringService (Hybrid Credentials)
     * @param responseHandler Asynchronous handler for the successful or error response
     */
    @Override
    public void checkoutMerchant(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler){
        Logging.d(LOG_TAG, "checkoutMerchant IN");
        // A location id already held locally skips the server lookup. Otherwise the location list
        // decides whether there is anything to check out.
        if (isMerchantCheckedIn()){
            Logging.d(LOG_TAG, "checkoutMerchant: Looks like merchant is already checked in. Hence proceeding further to performMerchant Checkout");
            performMerchantCheckout(responseHandler);
        }else{
            Logging.d(LOG_TAG, "checkoutMerchant: Before checking out Merchant first checking if the merchant is checked in at any location or not");
            MerchantLocationAction lookup = new MerchantLocationAction(Action.Checkout, responseHandler);
            getCheckedInMerchantLocationsList(lookup);
        }
    }

    /**
     * This is a helper method to call the checkoutMerchant hereAppsService API
     * @param responseHandler
     */
    private void performMerchantCheckout(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler){
        Logging.d(LOG_TAG, "performMerchantCheckout: calling Merchant Service API checkoutMerchant");
        mMerchantService.checkoutMerchant(new ServiceCallback<Boolean>() {
            @Override
            public void invoke(Boolean response) {
                // Success needs the service to answer exactly TRUE. A null or FALSE answer takes
                // the error branch, which then reads the first ServiceError.
                if (isSuccess() && Boolean.TRUE.equals(response)) {
                    Logging.d(LOG_TAG, "Got the Success from Merchant Service API checkoutMerchant");
                    MerchantImpl currentMerchant = (MerchantImpl) getActiveMerchant();
                    // Clearing the location makes isMerchantCheckedIn return false, so a later
                    // checkinMerchant is allowed to proceed.
                    currentMerchant.setCheckedInMerchantLocation(null);
                    responseHandler.onSuccess(currentMerchant);
                } else {
                    Logging.e(LOG_TAG, "Got the Error from Merchant Service API checkoutMerchant");
                    ServiceError e = this.getErrors().get(0);
                    responseHandler.onError(convertToPPError(e));
                }
            }
        });
    }

    /**
     * This method helps to get the list of clients whom have been checked in at the same location
     * @param responseHandler
     */
    @Override
    public void getCheckedInClientsList(final DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> responseHandler) {
        Logging.d(LOG_TAG, "getCheckedInClientsList IN");
        // Same two-step pattern as checkout: go straight to the service when checked in, otherwise
        // resolve the location first with a Lookup action.
        if (isMerchantCheckedIn()){
            Logging.d(LOG_TAG, "getCheckedInClientsList: Looks like Merchant is checked in at this location. Hence proceeding further with performCheckedInClientsLookup");
            performCheckedInClientsLookup(responseHandler);
        }else{
            Logging.d(LOG_TAG, "getCheckedInClientsList: Looks like Merchant is not checked in at this location. Hence looking if he is checked in at any other locations or not.");
            // This constructor fills clientListHandler instead of responseHandler. That is what
            // steers MerchantLocationAction.onError and the Lookup branch to the list handler.
            MerchantLocationAction lookup = new MerchantLocationAction(responseHandler,Action.Lookup);
            getCheckedInMerchantLocationsList(lookup);
        }
    }

    /**
     * This is a helper function to get the list of checked in clients by calling the getCheckedInClients hereAppsService API
     * @param responseHandler
     */
    private void performCheckedInClientsLookup(final DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> responseHandler) {
        Logging.d(LOG_TAG, "performCheckedInClientsLookup calling Merchant Service API getCheckedInClients");
        mMerchantService.getCheckedInClients(new ServiceCallback<List<CheckedInClient>>() {
            @Override
            public void invoke(List<CheckedInClient> response) {
                if (isSuccess() && (null != response)) {
                    Logging.d(LOG_TAG, "Got the Success from the Merchant Service API getCheckedInClients");
                    responseHandler.onSuccess(response);
                } else {
                    Logging.e(LOG_TAG, "Got the Error from the Merchant Service API getCheckedInClients");
                    ServiceError e = this.getErrors().get(0);
                    responseHandler.onError(convertToPPError(e));
                }
            }
        });
    }

    /**
     * This method returns all the checked in locations of a merchant
     * @param responseHandler
     */
    @Override
    public void getCheckedInMerchantLocationsList(final DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> responseHandler) {
        Logging.d(LOG_TAG, "getCheckedInMerchantLocationsList IN");
        mMerchantService.getCheckedInMerchantLocationList(new ServiceCallback<List<CheckedInMerchantLocation>>() {
            @Override
            public void invoke(List<CheckedInMerchantLocation> response) {
                // An empty list still counts as success. Only a failed call or a null list reaches
                // the error branch.
                if (isSuccess() && (null != response)) {
                    Logging.d(LOG_TAG, "getCheckedInMerchantLocationsList: Got the Success from Merchant Service API getcheckedinMerchantLocationList");
                    responseHandler.onSuccess(response);
                } else {
                    Logging.e(LOG_TAG, "getCheckedInMerchantLocationsList: Got the Error from Merchant Service API getcheckedinMerchantLocationList");
                    List<ServiceError> errors = this.getErrors();
                    ServiceError e = errors.get(0);
                    responseHandler.onError(convertToPPError(e));
                }
            }
        });
    }

    @Override
    public void setMerchantLogo(Bitmap image, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler) {
        responseHandler.onError(new PPError<>(MerchantErrors.NotYetImplemented, "This API has not been implemented yet."));
    }

    @Override
    public void removeMerchantLogo(DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler) {
        responseHandler.onError(new PPError<>(MerchantErrors.NotYetImplemented, "This API has not been implemented yet."));
    }

    @Override
    public void getMerchantLogo(DefaultResponseHandler<Bitmap, PPError<MerchantErrors>> responseHandler) {
        responseHandler.onError(new PPError<>(MerchantErrors.NotYetImplemented, "This API has not been implemented yet."));
    }

    public void loadMerchantInfo(final DefaultResponseHandler<Merchant, PPError< PPError.BasicErrors >> callback) {

        MerchantInitializeRequest request = new MerchantInitializeRequest();
        // The anonymous callback supplies an empty MerchantInitializeResponse through getResponse
        // for the service interface to work with. invoke then receives the response, and its
        // isSuccess decides the branch.
        mServiceInterface.submit(request, new InternalServiceCallback<MerchantInitializeResponse>() {
            MerchantInitializeResponse response = new MerchantInitializeResponse();

            @Override
            public MerchantInitializeResponse getResponse() {
                return response;
            }

            @Override
            public void invoke(MerchantInitializeResponse response) {

                if (response.isSuccess()) {
                    Logging.d("PPHSDK", " MerchantInitializeRequest success");

                    final String merchantEmail = response.getEmail();
                    final String businessName = response.getBusinessName();
                    final String currencyCode = response.getCurrencyCode();
                    final String phoneNumber = response.getPhoneNumber();
                    final String payerCountryCode = response.getPayerCountry();
                    final String payerId = response.getPayerId();
                    final Address address = null;
                    final String logoUrl = "paypal.com";
                    //Currency code set
                    final Currency merchantCurrency = Currency.getInstance(currencyCode);

                    // The merchant is built without a business type or an address. Only the AMEX
                    // and Discover privileges are copied from the response below.
                    MerchantImpl m = new MerchantImpl(businessName, null, address, merchantEmail, merchantCurrency, phoneNumber);


                    m.setPreferences(response.getPreferences());

                    MerchantPrivilegeImpl mpImpl = new MerchantPrivilegeImpl();

                    mpImpl.canProcessAMEX(response.canProcessAMEX());
                    mpImpl.canProcessDiscover(response.canProcessDiscover());

                    m.setMerchantPrivilege(mpImpl);
                    // The user country comes from the payer country code in the response.
                    m.setUserCountry(new Country(response.getPayerCountry()));
                    // The merchant becomes active before the callback runs, so getActiveMerchant
                    // already returns it inside onSuccess.
                    MerchantManagerImpl.this.setActiveMerchant(m, true);

                    // Inform about the success
                    callback.onSuccess(m);
                } else {
                    Logging.d("PayPal", "MerchantInitializeRequest failed");
                    // The failure carries no server detail, only BasicErrors.Unknown.
                    callback.onError(new PPError<>(PPError.BasicErrors.Unknown));
                }
            }
        });
    }

    private PPError<MerchantErrors> convertToPPError(ServiceError e){
        // Keeps the server's error code and message but replaces the category with a
        // MerchantErrors value. Callers can then branch on the category and still show the
        // server's text.
        MerchantErrors loc = convertToLocationError(e);
        Logging.e(LOG_TAG, "MerchantError: " + loc + " error code: " + e.getErrorCode() + " , Details: " + e.getDetails());
        return new PPError<>(loc, e.getErrorCode(), e.getMessage());
    }

    /**
     * This is the method converts the ServiceError object to MerchantErrors object for app developers consumption
     * @param e
     * @return
     */
    private MerchantErrors convertToLocationError(ServiceError e) {
        // Maps groups of library errors onto one merchant error each. For example,
        // OAuthScopeFailure becomes InvalidCredentials, TabNotFound becomes LocationNotFound and
        // LocationAlreadyExists becomes MerchantAlreadyCheckedIn.
        LibraryErrors.CommonErrors error  = e.getCommonError();
        // A ServiceError without a common error is reported as InvalidOperation, not Unknown.
        if (null == error) {
            return MerchantErrors.InvalidOperation;
        }

        if (error == LibraryErrors.CommonErrors.UnparsableServerError) {
            return MerchantErrors.ServerError;
        }else if ((error == LibraryErrors.CommonErrors.ConnectError)
                || (error == LibraryErrors.CommonErrors.AirplaneModeError)
                || (error == LibraryErrors.CommonErrors.NoNetworkAvailableError)) {
            return MerchantErrors.NetworkError;
        }else if (error == LibraryErrors.CommonErrors.SocketTimeoutError) {
            return MerchantErrors.NetworkTimeout;
        }else if (error == LibraryErrors.CommonErrors.RequestAlreadyInFlight) {
            return MerchantErrors.RequestAlreadyInFlight;
        }else if ((error == LibraryErrors.CommonErrors.NoTokenError)
                || (error == LibraryErrors.CommonErrors.AuthenticationError)
                || (error == LibraryErrors.CommonErrors.OAuthInvalidToken)
                || (error == LibraryErrors.CommonErrors.OAuthMissingToken)
                || (error == LibraryErrors.CommonErrors.OAuthScopeFailure)) {
            return MerchantErrors.InvalidCredentials;
        }else if ((error == LibraryErrors.CommonErrors.InvalidField)
                || (error == LibraryErrors.CommonErrors.InvalidFieldType)
                || (error == LibraryErrors.CommonErrors.InvalidJson)
                || (error == LibraryErrors.CommonErrors.MissingField)
                || (error == LibraryErrors.CommonErrors.InvalidPhoneNumber)
                || (error == LibraryErrors.CommonErrors.InvalidInfo)) {
            return MerchantErrors.BadConfiguration;
        } else if (error == LibraryErrors.CommonErrors.UnsupportedRegion) {
                    return MerchantErrors.UnsupportedRegion;
        }else if ((error == LibraryErrors.CommonErrors.InvalidLongitude) || (error == LibraryErrors.CommonErrors.InvalidLatitude)){
            return MerchantErrors.InvalidLocation;
        } else if ((error == LibraryErrors.CommonErrors.LocationClosed ) || (error == LibraryErrors.CommonErrors.LocationDeleted)
                || (error == LibraryErrors.CommonErrors.LocationNotFound) || (error == LibraryErrors.CommonErrors.TabCircularTab)
                || (error == LibraryErrors.CommonErrors.TabDisabled) || (error == LibraryErrors.CommonErrors.TabNoFundingSource)
                || (error == LibraryErrors.CommonErrors.TabNotFound)) {
            return MerchantErrors.LocationNotFound;
        }else if (error == LibraryErrors.CommonErrors.LocationNotOwned){
            return MerchantErrors.LocationNotOwned;
        }else if(error == LibraryErrors.CommonErrors.LocationAlreadyExists){
            return MerchantErrors.MerchantAlreadyCheckedIn;
        }else {
            // Any library error not listed above falls through to Unknown and is logged with its
            // code and details. A newly added library error needs its own branch to get a specific
            // mapping.
            Logging.e(LOG_TAG, "convertToLocationError : An unknown error! Error code: " + e.getErrorCode() + " , Details: " + e.getDetails());
            return MerchantErrors.Unknown;
        }
    }

    /**
     * This is a helper method to check if a Merchant is already checked in or not
     * @return
     */
    private boolean isMerchantCheckedIn() {
        // All three must hold: an active merchant, a checked-in location object, and a non-empty
        // location id on it. A location object with an empty id counts as not checked in.
        if ((null != mCurrentMerchant) && (null != mCurrentMerchant.getCheckedInMerchant()) &&
                (StringUtil.isNotEmpty(mCurrentMerchant.getCheckedInMerchant().getLocationId()))){
            Logging.d(LOG_TAG, "isMerchantCheckedIn: Location ID found. Hence returning true");
            return true;
        }
        Logging.d(LOG_TAG, "mCurrentMerchant:CheckedInMerchant Location obj is absent.");
        return false;
    }

    private CheckedInMerchantLocation getCheckedInMerchantLocation(){
        CheckedInMerchantLocationImpl checkedInMerchantLocation = null;
        sSharedPrefs = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String locationId = sSharedPrefs.getString(LOCATION_ID, null);
        if (StringUtil.isNotEmpty(locationId)){
            checkedInMerchantLocation = new CheckedInMerchantLocationImpl();
            checkedInMerchantLocation.setLocationId(locationId);
            checkedInMerchantLocation.setStatus(sSharedPrefs.getString(STATUS,null));
            checkedInMerchantLocation.setCreateDate(sSharedPrefs.getString(CREATE_DATE,null));
            checkedInMerchantLocation.setUpdateDate(sSharedPrefs.getString(UPDATE_DATE,null));
            checkedInMerchantLocation.setLatitude(Double.valueOf(sSharedPrefs.getString(LATITUDE,null)));
            checkedInMerchantLocation.setLongitude(Double.valueOf(sSharedPrefs.getString(LONGITUDE,null)));

        }
        return  checkedInMerchantLocation;
    }

    private void saveCheckedInMerchantLocation(CheckedInMerchantLocation checkedInMerchantLocation){
        sSharedPrefs = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sSharedPrefs.edit();
        editor.putString(LOCATION_ID, checkedInMerchantLocation.getLocationId());
        editor.putString(STATUS, checkedInMerchantLocation.getStatus());
        editor.putString(CREATE_DATE, checkedInMerchantLocation.getCreateDate());
        editor.putString(UPDATE_DATE, checkedInMerchantLocation.getUpdateDate());
        editor.putString(LATITUDE, String.valueOf(checkedInMerchantLocation.getLatitude()));
        editor.putString(LONGITUDE, String.valueOf(checkedInMerchantLocation.getLongitude()));
        editor.commit();
    }

    private void deleteCheckedInMerchantLocation(){
        sSharedPrefs = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sSharedPrefs.edit();
        editor.remove(LOCATION_ID);
        editor.remove(STATUS);
        editor.remove(CREATE_DATE);
        editor.remove(UPDATE_DATE);
        editor.remove(LATITUDE);
        editor.remove(LONGITUDE);
        editor.commit();
    }

    private String getGMTTime(){
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        dateFormat.setTimeZone(timeZone);
        Date date = new Date();
        return dateFormat.format(date);
    }

    private class LocationLookupTask extends TimerTask{
        @Override
        public void run() {
                noLocationFoundError();
        }
    }

    /**
     * Models a Failed event on the main looper of the app
     */
    private class FailedMessage implements Runnable {

        PPError<MerchantErrors> mError;
        DefaultResponseHandler<Merchant, PPError<MerchantErrors>> mHandler;

        public FailedMessage(PPError<MerchantErrors> error, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseClosure) {
            this.mError = error;
            this.mHandler = responseClosure;
        }

        @Override
        public void run() {
            // A null handler makes the runnable do nothing instead of throwing on the main thread.
            if (null != mHandler) {
                mHandler.onError(mError);
            }
        }
    }


    /**
     * Inner class which is used a response handler to the getcheckedInMerchantLocationsList API call.
     * This is is used to perform merchant checkin/checkout flows.
     */
    private class MerchantLocationAction implements DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> {

        /**
         * Selects the branch taken in performAction and whether the mobile-acquiring path goes on
         * to save a location.
         */
        private Action action;
        /**
         * Coordinates and banner are filled only by the check-in constructor. The other
         * constructors leave them at 0.0 and null.
         */
        private double latitude;
        private double longitude;
        private String bannerMessage;
        /**
         * Only the check-in and check-out constructors assign this. The lookup constructor assigns
         * clientListHandler instead, so each instance has just one of the two handlers assigned.
         */
        private DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler;
        private DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> clientListHandler;

        public MerchantLocationAction(Action action, double latitude, double longitude, String bannerMessage, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler) {
            this.action = action;
            this.latitude = latitude;
            this.longitude = longitude;
            this.bannerMessage = bannerMessage;
            this.responseHandler = responseHandler;
        }

        public MerchantLocationAction(Action action, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler) {
            this.action = action;
            this.responseHandler = responseHandler;
        }

        public MerchantLocationAction(DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> clientListHandler, Action action) {
            this.action = action;
            this.clientListHandler = clientListHandler;
        }

        @Override
        public void onSuccess(List<CheckedInMerchantLocation> merchantLocations) {
            Logging.d(LOG_TAG, "MerchantLocationAction: onSuccess IN");
            // The credential type set up in SDKCore picks the check-in flow. For any other
            // credential type, neither handler is called.
            Credentials credentials = SDKCore.getCredentials();
            if (credentials instanceof OAuthCredentials) {
                handleHereApiCheckin(merchantLocations);
            } else if (credentials instanceof HybridCredentials) {
                handleMobileAcquiringCheckin(merchantLocations);
            }
        }

        /**
         * If the CheckedInMerchantLocation is already present and available (its status is ACTIVE) then check in to that location
         * else create a new location and update
         * @param merchantLocations
         */
        private void handleMobileAcquiringCheckin(List<CheckedInMerchantLocation> merchantLocations) {
            // Checkout and Lookup reach here only when no location id is held locally.
            if (action != Action.Checkin) {
                // The error goes through this action's onError. A Lookup therefore reports to the
                // client-list handler and a Checkout to the merchant handler.
                onError(new PPError<>(MerchantErrors.MerchantNotCheckedIn, "Cannot perform operation. Merchant not checked in."));
                return;
            }
            CheckedInMerchantLocationImpl merchantLocation = null;
            CheckedInMerchantLocationImpl defaultMerchantLocation = null;


            // Keeps the first ACTIVE default location, or else the last ACTIVE one. For [A active,
            // B active default, C active] it ends on B, because after a default is found no later
            // entry is taken. For [A active, B inactive, C active] it ends on C.
            for(CheckedInMerchantLocation tempLocation:merchantLocations){
                CheckedInMerchantLocationImpl tempLocationImpl = (CheckedInMerchantLocationImpl) tempLocation;
                boolean isDefault = tempLocationImpl.isDefault();
                String merchantStatus  = tempLocationImpl.getStatus();
                // The status must be exactly ACTIVE, with case significant. A null or empty status
                // counts as unavailable.
                boolean isAvailable = (StringUtil.isNotEmpty(merchantStatus) ? merchantStatus.equals("ACTIVE") : false);

                if(isAvailable && (defaultMerchantLocation == null)){
                    merchantLocation = (CheckedInMerchantLocationImpl)tempLocation;

                    if(isDefault){
                        //found a default location which is available
                       defaultMerchantLocation = merchantLocation;
                    }
                }
            }

            if(defaultMerchantLocation != null){
                merchantLocation = defaultMerchantLocation;
            }

            // With no ACTIVE location on the list, a new one is made from the device coordinates
            // and the current merchant.
            if(merchantLocation == null){
                Logging.d(LOG_TAG,"Looks like Merchant doesn't have available locations, let's create a new one!");
                merchantLocation = CheckedInMerchantLocationImpl.Tools.create(longitude,latitude,mCurrentMerchant);
            }
            // Every chosen or new location is marked OPEN and given the merchant's gratuity type
            // before saving. getGratuityType must be non-null because its name is read.
            merchantLocation.setAvailabilityType(Merchant.AvailabilityTypeEnum.OPEN);
            merchantLocation.setGratuityType(((MerchantImpl)mCurrentMerchant).getGratuityType().name());
            // The device coordinates overwrite those of a reused location, so the saved location
            // sits where the device is now.
            merchantLocation.setLongitude(longitude);
            merchantLocation.setLatitude(latitude);
            mMerchantService.saveMerchantLocation(merchantLocation, new ServiceCallback<CheckedInMerchantLocation>() {
                @Override
                public void invoke(CheckedInMerchantLocation response) {
                    if(responseHandler == null){
                        return;
                    }
                    // A failed save is not mapped from its ServiceError as the other service paths
                    // are. It always reports MerchantNotCheckedIn.
                    if(isSuccess()){
                       ((MerchantImpl)mCurrentMerchant).setCheckedInMerchantLocation(response);
                        responseHandler.onSuccess(mCurrentMerchant);
                    }else{
                        responseHandler.onError(new PPError<>(MerchantManager.MerchantErrors.MerchantNotCheckedIn,
                                "Cannot perform operation. Merchant not checked in."));
                    }
                }
            });
        }
        /**
         * This method iterates the checkedInMerchantLocationList and checks if the Merchant is already checked in
         * at a location whose internal name matches the current merchant's.
         * @param merchantLocations
         */
        private void handleHereApiCheckin(List<CheckedInMerchantLocation> merchantLocations) {
            boolean isLocationFound = false;
            Iterator<CheckedInMerchantLocation> itr = merchantLocations.iterator();
            while (itr.hasNext()) {
                CheckedInMerchantLocation merchantLocation = itr.next();
                // Matches on internal name, ignoring case, and stops at the first hit. The
                // matching location is stored on the merchant before performAction runs, so a
                // found Checkin can answer with the merchant at once.
                if (((CheckedInMerchantLocationImpl) merchantLocation).getInternalName().equalsIgnoreCase(mCurrentMerchant.getInternalName())) {
                    isLocationFound = true;
                    ((MerchantImpl) mCurrentMerchant).setCheckedInMerchantLocation(merchantLocation);
                    break;
                }
            }
            performAction(isLocationFound);
        }

        @Override
        public void onError(PPError<MerchantErrors> error) {
            // Routes by which handler the constructor filled: Lookup actions report to
            // clientListHandler, while check-in and check-out report to responseHandler.
            if (clientListHandler != null) {
                clientListHandler.onError(error);
            } else {
                responseHandler.onError(error);
            }
        }

        /**
         * This is a helper method to perform an action (checkin/checkout/lookup) based on whether
         * a checked in location was found
         *
         * @param isLocationFound
         */
        private void performAction(boolean isLocationFound) {
            Logging.d(LOG_TAG, "performAction IN action: " + action);
            // Each branch either ends with a handler call or starts exactly one more service call.
            // A Checkin whose location was found reports success without contacting the service
            // again.
            switch (action) {
                case Checkin:
                    if (isLocationFound) {
                        Logging.d(LOG_TAG, "performAction: Merchant Already checked in. Hence returning Success");
                        responseHandler.onSuccess(mCurrentMerchant);
                        return;
                    } else {
                        Logging.d(LOG_TAG, "performAction: Looks like Merchant is not checked in at other location. Hence proceeding further for checking in..");
                        // Uses the coordinates and banner captured in checkinMerchant when this
                        // action was built.
                        performMerchantCheckin(latitude, longitude, bannerMessage, responseHandler);
                    }
                    break;

                case Checkout:
                    if (isLocationFound) {
                        Logging.d(LOG_TAG, "Looks like the Merchat is checked in. Hence proceeding further for checking him out");
                        performMerchantCheckout(responseHandler);
                    } else {
                        Logging.e(LOG_TAG, "Looks like Merchant is not logged it. How to checkout with out checking in??");
                        responseHandler.onError(new PPError<>(MerchantErrors.MerchantNotCheckedIn, "Cannot perform operation. Merchant not checked in."));
                        return;
                    }
                    break;

                case Lookup:
                    if (isLocationFound) {
                        Logging.d(LOG_TAG, "Looks like Merchant is checked in at some place. Hence proceeding further to look up the checkedi n Clients list");
                        performCheckedInClientsLookup(clientListHandler);
                    } else {
                        Logging.e(LOG_TAG, "Looks like Merchant is not checked in at any place. How to get checked in clients list with out Merchant checking in??");
                        clientListHandler.onError(new PPError<>(MerchantErrors.MerchantNotCheckedIn, "Cannot perform operation. Merchant not checked in."));
                        return;
                    }
                    break;
            }
        }
    }


    /**
     * enum for holding three different actions - checkin/checkout/lookup
     */
    public enum Action {
        /**
         * Set by the public entry points: checkinMerchant uses Checkin, checkoutMerchant uses
         * Checkout and getCheckedInClientsList uses Lookup.
         */
        Checkin, Checkout, Lookup
    }

    /**
     * Starts the same location service whose current location checkinMerchant reads.
     */
    public void enableLocationService(){
        mLocationService.startLocationService();
    }

    public void disableLocationService(){
        mLocationService.endLocationService();
    }

    /**
     * Builds a fixed US merchant priced in USD, with a set address and phone number, no email and
     * no business type. The merchant is not made active here.
     */
    public Merchant createDefaultMerchant(){
        Merchant merchant = null;
        String businessName = "PayPalHere POS";
        String businessType = null;
        String locStreet = "123 Example Street";
        String locCity = "Exampleville";
        String locState = "CA";
        String businessEmail = null;
        String countryCode = "US";
        String currencyCode = "USD";
        String postalCode = "94111";
        String phoneNumber = "0000000000";

        Address.Builder addrBuilder = new AddressImpl.Builder();
        addrBuilder.setLine1(locStreet).setCity(locCity).setState(locState).setPostalCode(postalCode).setCountryCode(countryCode);
        Address merchantAddress = addrBuilder.build();
        Currency merchantCurrency = Currency.getInstance(currencyCode);

        merchant = new MerchantImpl(businessName, businessType, merchantAddress, businessEmail, merchantCurrency, phoneNumber);
        return merchant;
    }

    public Merchant createDefaultMerchant(MerchantStatus merchantStatus){
        // The cast holds because the no-argument overload always builds a MerchantImpl.
        MerchantImpl merchant = (MerchantImpl)createDefaultMerchant();
        merchant.setMerchantStatusInfo(merchantStatus);
        return merchant;
    }

}
