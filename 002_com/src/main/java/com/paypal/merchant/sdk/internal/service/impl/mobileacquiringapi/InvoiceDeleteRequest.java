/*
 * Builds the delete-invoice call: getURI resolves the DeleteInvoice endpoint and
 * getPayloadAsString sends the held invoice's id with an English error-language envelope.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delete request. 
 */
public class InvoiceDeleteRequest extends AbstractJsonRequest {

	private InvoiceImpl mInvoice;

	public InvoiceDeleteRequest(InvoiceImpl invoice) {
		mInvoice = invoice;
	}

	@Override
	public String getURI() {
		return AllServers.getUrlForApi("DeleteInvoice");
	}

	@Override
	public String getPayloadAsString() {

		JSONObject createRequest = new JSONObject();

		try {
			// The invoice passed to the constructor must be non-null, and only its getId value
			// goes into the body.
			createRequest.put("invoiceID", mInvoice.getId());
			final JSONObject reqEnvelope =  new JSONObject();
			reqEnvelope.put("errorLanguage", "en_US");
			createRequest.put("requestEnvelope", reqEnvelope);

		} catch (JSONException e) {
			// Printed only; the partial body is still returned.
			e.printStackTrace();
		}

		return createRequest.toString();
	}
}
