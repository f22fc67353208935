/*
 * Wraps an InvoiceImpl, converted by InvoiceServiceImpl.Converters, under an "invoice" key beside
 * an English error-language envelope, and points the call at the CreateInvoice endpoint.
 */
package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.InvoiceServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A create invoice request.
 */
public class InvoiceCreateRequest extends AbstractJsonRequest {

	private InvoiceImpl mInvoice;

	public InvoiceCreateRequest(InvoiceImpl _invoice) {
		mInvoice = _invoice;
	}

	@Override
	public String getURI() {
		return AllServers.getUrlForApi("CreateInvoice");
	}

	@Override
	public String getPayloadAsString() {

		// Runs outside the try block, so any exception from the converter reaches the caller
		// instead of the handler below.
		JSONObject invoiceAsJSON = InvoiceServiceImpl.Converters.toJSONObject(mInvoice);

		JSONObject toSend = new JSONObject();

		try {

			toSend.put("invoice", invoiceAsJSON);
			JSONObject reqEnvelope = new JSONObject().put("errorLanguage", "en_US");
			toSend.put("requestEnvelope", reqEnvelope);

		} catch (JSONException e) {
			// The stack trace is printed and the partial object is still returned.
			e.printStackTrace();
		}

		return toSend.toString();
	}
}
