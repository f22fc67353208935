/*
 * Records the outcome of a merchant logo call. Both callbacks ignore the reply body: each stores a
 * MerchantLogoImpl built from a fixed outcome string and sets isSuccess to match, and
 * getMerchantLogo then returns that object.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.MerchantLogoImpl;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;

import org.json.JSONObject;

public class GetMerchantLogoResponse extends AbstractHereJsonResponse {

  /**
   * Null until onSuccess or onFailure has run.
   */
  private MerchantLogo mMerchantLogo;

  @Override
  public void onSuccess(JSONObject jsonResponse) {
    mMerchantLogo = new MerchantLogoImpl("Success");
    isSuccess = true;
  }

  @Override
  public void onFailure(ServiceNetworkResponse rawResponse) {
    mMerchantLogo = new MerchantLogoImpl("Failure");
    isSuccess = false;
  }

  public MerchantLogo getMerchantLogo() {
    return mMerchantLogo;
  }
}
