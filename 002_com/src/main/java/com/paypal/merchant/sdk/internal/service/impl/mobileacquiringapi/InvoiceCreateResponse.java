package com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi;

import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.ServiceNetworkResponse;
import com.paypal.merchant.sdk.internal.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing class for the InvoiceCreateRequest JSon response. 
 * Upon success, this will store additional values from the JSon response in the stored invoice.
 * The InvoiceStatus with several fields is also available.
 */
public class InvoiceCreateResponse extends AbstractJsonResponse {

	private InvoiceImpl mStoredInvoice;
	private InvoiceStatus mInvoiceCreationStatus;

	public InvoiceCreateResponse(InvoiceImpl invoice) { 
		mStoredInvoice = invoice;
	}

	@Override
	public void onSuccess(JSONObject responseBody) {


		String invoiceID;
		String invoiceNumber;
		String invoiceURL;

		// All three keys are required. A missing one throws before the status object or the stored
		// invoice is touched, so both stay unchanged.
		try {
			//Retrieve the invoice ID from the JSON response
			invoiceID = responseBody.getString("invoiceID");
			invoiceNumber = responseBody.getString("invoiceNumber");
			invoiceURL = responseBody.getString("invoiceURL");	

			//Create internal status object
			mInvoiceCreationStatus = new InvoiceStatus();
			mInvoiceCreationStatus.setInvoiceId(invoiceID);
			mInvoiceCreationStatus.setUrl(invoiceURL);
			mInvoiceCreationStatus.setInvoiceNumber(invoiceNumber);

			// The invoice given to the constructor is updated in place, so its holder sees the new
			// id, number and URL.
			mStoredInvoice.setInvoiceID(invoiceID);
			mStoredInvoice.setInvoiceNumber(invoiceNumber);
			mStoredInvoice.setInvoiceUrl(invoiceURL); 

			isSuccess = true;  

		} catch (JSONException e) {
			isSuccess = false;
			// This failure is only logged. No ServiceError is added, so the error list does not
			// show it.
			Logging.e("PPHSDK", "Error while processing invoice JSON response.");
		}
	}

	@Override
	public void onFailure(ServiceNetworkResponse response) {
		isSuccess = false;
		addError(new ServiceError("-1", "Error creating invoice.", new String(response.data)));
	}

	public InvoiceImpl getStoredInvoice() {
		return mStoredInvoice;
	}

	/**
	 * Returns null until a response has been parsed successfully.
	 */
	public InvoiceStatus getInvoiceStatus() {
		return mInvoiceCreationStatus;
	}
}
