/*
 * Carries either one merchant account id or a list of merchants, depending on the constructor; the
 * one not chosen stays null. The given list is kept by reference.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.domain.Merchant;

import java.util.ArrayList;

public class ActiveMerchantsInfo {
	private ArrayList<String> mMerchantAccountIds;
	private ArrayList<Merchant> mMerchantsList;

	public ActiveMerchantsInfo(String accountId){
		mMerchantAccountIds = new ArrayList<>();
		mMerchantAccountIds.add(accountId);
	}

	public ActiveMerchantsInfo(ArrayList<Merchant> merchantList){
		mMerchantsList = merchantList;
	}

	/**
	 * Returns the first stored id, or null when the object was built from a merchant list.
	 */
	public String getMerchantId() {
		return mMerchantAccountIds != null && !mMerchantAccountIds.isEmpty() ? mMerchantAccountIds.get(0) : null;
	}

	public ArrayList<Merchant> getMerchantsList() {
		return mMerchantsList;
	}

}
