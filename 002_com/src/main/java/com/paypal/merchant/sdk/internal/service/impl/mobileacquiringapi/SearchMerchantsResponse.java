package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.internal.domain.ActiveMerchantsInfo;
import com.paypal.merchant.sdk.internal.domain.AddressImpl;
import com.paypal.merchant.sdk.internal.domain.MerchantImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It process the response of SearchMerchantsRequest call. It will get all the details and stores in a List variable. The respective getter will
 * return the values.
 */
public class SearchMerchantsResponse extends AbstractJsonResponse {

    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = SearchMerchantsResponse.class.getSimpleName();

    /** The checked-in merchants returned to the caller. */
    ActiveMerchantsInfo mCheckedInMerchants;

    // Members to store the merchants active/checked-in in nearby location.
    /** The merchant locationId from JSON response. */
    private String mLocationId;

    /** The merchant Id from JSON response. */
    private String mMerchantId;

    /** The merchant name from JSON response. */
    private String mMerchantName;

    /** The merchant distance from JSON response. */
    private String mMerchantDistance;

    /** The merchant address from JSON response. */
    private Address mMerchantAddress;

    /** The line1 of merchant address from JSON response. */
    private String mLine1;

    /** The merchant address country from JSON response. */
    private String mCountry;

    /** The merchant address city from JSON response. */
    private String mCity;

    /** The merchant address state from JSON response. */
    private String mState;

    /** The merchant address postalcode from JSON response. */
    private String mPostalCode;

    /** The merchants which we need to return to caller. */
    private ArrayList<Merchant> mAvailableMerchants;

    /*
     * (non-Javadoc)
     *
     * @see com.paypal.merchant.sdk.internal.service.impl.AbstractJsonResponse#
     * onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // The list is replaced on every call, so results from an earlier response are dropped.
        mAvailableMerchants = new ArrayList<Merchant>();
        try {
            // A missing checkins array or missing merchant field throws JSONException, which the
            // catch below logs. Merchants added before the failure stay in mAvailableMerchants,
            // but mCheckedInMerchants is not rebuilt.
            JSONArray checkins = jsonResponse.getJSONArray("checkins");
            // For all the merchants which are active in this location show up the details
            for (int i = 0; i < checkins.length(); i++) {
                JSONObject eachMerchant = checkins.getJSONObject(i);
                // These fields are overwritten on each pass. After the loop they hold only the
                // last merchant read.
                mLocationId = eachMerchant.getString("locationId");
                mMerchantId = eachMerchant.getString("merchantId");
                mMerchantName = eachMerchant.getString("merchantName");
                mMerchantDistance = eachMerchant.getString("distance");
                JSONObject jsonAddress = eachMerchant.getJSONObject("address");
                // The address is fetched before the distance check, so a merchant without an
                // address throws even if it would be too far. A distance that is not numeric
                // throws NumberFormatException, which the JSONException catch does not handle.
                Double distance = Double.parseDouble(mMerchantDistance);
                // stop processing entirely once a merchant is too far away
                if (distance > 20.0) {
                    break;
                }
                mLine1 = jsonAddress.getString("line1");
                mState = jsonAddress.getString("state");
                mPostalCode = jsonAddress.getString("postalCode");
                mCountry = jsonAddress.getString("country");
                mCity = jsonAddress.getString("city");
                final Address.Builder addressBuilder = new AddressImpl.Builder();
                addressBuilder.setCity(mCity).setCountryCode(mCountry).setPostalCode(mPostalCode).setLine1(mLine1).setState(mState);
                mMerchantAddress = addressBuilder.build();
                // Only the name and address are supplied. The other four constructor arguments are
                // null.
                final Merchant eachMerchantDetails = new MerchantImpl(mMerchantName, null, mMerchantAddress, null, null, null);
                // Adding the merchant details to merchant list
                mAvailableMerchants.add(eachMerchantDetails);
                // Setting the businessName as merchant name so that it can be displayed.
                mAvailableMerchants.get(mAvailableMerchants.size() - 1).setBusinessName(mMerchantName);
            }
            // Adding the list of merchants to ActiveMerchantInfo object.
            mCheckedInMerchants = new ActiveMerchantsInfo(mAvailableMerchants);
        } catch (JSONException ex) {
            Logging.e(LOG_TAG, "Exception in onSuccess of SearchMerchantsResponse. Exception: ", ex);
            isSuccess = false;
            return;
        }
        isSuccess = true;

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.paypal.merchant.sdk.internal.service.impl.AbstractJsonResponse#onFailure
     * (com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse)
     */
    @Override
    public void onFailure(ServiceNetworkResponse networkResponse) {
        isSuccess = false;
    }

    /**
     * Gets the checked in merchants.
     *
     * @return the checked in merchants
     */
    public ActiveMerchantsInfo getCheckedInMerchants() {
        // This is null until a pass over checkins finishes without throwing or returning early.
        return mCheckedInMerchants;
    }

    /**
     * Gets the available merchants.
     *
     * @return the available merchants
     */
    public ArrayList<Merchant> getAvailableMerchants() {
        // This returns the live field, not a copy. It is null before onSuccess runs.
        return mAvailableMerchants;
    }
}
