/*
 * Maps each status string to its constant through a lookup table that the static block fills from
 * every constant's name when the enum class initialises.
 */
package com.paypal.merchant.sdk.domain;

import java.util.EnumSet;
import java.util.HashMap;

public enum CheckedInClientStatus {
	eClientStatusUnknown ("unknown"),
	eClientStatusActive ("active"),
	eClientStatusCancelled ("cancelled"),
	eClientStatusExpired ("expired"),
	eClientStatusPaid ("paid"),
	eClientStatusLeft ("left"), 
	eClientStatusDeleted ("deleted");
	private String name;
	private static HashMap<String, CheckedInClientStatus> nameAndEnumMap = new HashMap<String, CheckedInClientStatus>();

	static {
		for (CheckedInClientStatus cis : EnumSet.allOf(CheckedInClientStatus.class)) {
			nameAndEnumMap.put(cis.getName(), cis);
		}
	}

	/**
	 * Lookup is case-sensitive and falls back to eClientStatusUnknown instead of null: "paid"
	 * gives eClientStatusPaid, while "Paid" or null gives eClientStatusUnknown.
	 */
	public static CheckedInClientStatus getEnum(String name) {
		if (nameAndEnumMap.containsKey(name))
			return nameAndEnumMap.get(name);
		return eClientStatusUnknown;
	}

	
	private CheckedInClientStatus(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

}
