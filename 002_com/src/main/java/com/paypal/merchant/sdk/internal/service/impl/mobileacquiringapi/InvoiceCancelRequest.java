/*
 * Builds the cancel-invoice call from an invoice id: getURI resolves the CancelInvoice endpoint
 * and getPayloadAsString serializes that id with an envelope asking for English error text.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.service.AllServers;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCancelRequest extends AbstractJsonRequest {

	private String mInvoiceId;

	public InvoiceCancelRequest(String invoiceId) {
		mInvoiceId = invoiceId;
	}

	@Override
	public String getURI() {
		return AllServers.getUrlForApi("CancelInvoice");
	}

	@Override
	public String getPayloadAsString() {

		JSONObject createRequest = new JSONObject();
		try {
			createRequest.put("invoiceID", mInvoiceId);
			JSONObject reqEnvelope = new JSONObject();
			reqEnvelope.put("errorLanguage", "en_US");
			createRequest.put("requestEnvelope", reqEnvelope);

			createRequest.put("subject", "");
			createRequest.put("requestEnvelope", reqEnvelope);
			// Sent as the JSON string "false", not a JSON boolean.
			createRequest.put("sendCopyToMerchant", "false");

		} catch (JSONException e) {
			// A JSON error is only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}

		return createRequest.toString();
	}
}
