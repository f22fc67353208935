package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;

import java.util.List;

/**
 * MerchantManager holds the active merchant and does the merchant's check-in, check-out, locations
 * and checked-in clients.
 */
public interface MerchantManager {

    /**
     * Errors reported to the merchant calls' handlers.
     */
    public enum MerchantErrors {
        BadConfiguration,
        InsufficientCredentialsInformation,
        InvalidCredentials,
        InvalidCredentialsFormat,
        InvalidEnvironment,
        InvalidLocation,
        InvalidMerchant,
        InvalidOperation,
        LocationNotFound,
        LocationNotOwned,
        LocationUnknown,
        MerchantAlreadyCheckedIn,
        MerchantNotCheckedIn,
        NetworkError,
        NetworkTimeout,
        NotYetImplemented,
        RequestAlreadyInFlight,
        ServerError,
        Unknown,
        UnsupportedRegion
    }

    /**
     * @return the merchant set by setCredentials, or null before that.
     */
    public Merchant getActiveMerchant();

    public void registerMerchantListener(MerchantListener listener);

    public void unregisterMerchantListener(MerchantListener listener);

    /**
     * Checks the active merchant in at the current location, showing the banner message to customers.
     */
    public void checkinMerchant(String bannerMessage, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler);

    /**
     * Checks the active merchant out of the location it is checked in at.
     */
    public void checkoutMerchant(DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler);

    /**
     * Gets the customers checked in at the merchant's location.
     */
    public void getCheckedInClientsList(DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> responseHandler);

    /**
     * Gets the merchant's locations.
     */
    public void getCheckedInMerchantLocationsList(DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> responseHandler);

    public void setMerchantLogo(Bitmap image, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler);

    public void removeMerchantLogo(DefaultResponseHandler<Merchant, PPError<MerchantErrors>> responseHandler);

    public void getMerchantLogo(DefaultResponseHandler<Bitmap, PPError<MerchantErrors>> responseHandler);
}
