/*
 * Builds the JSON body for the POST that takes payment on an invoice by card, tab, pay code, or
 * cash or check. Each public constructor fixes a PaymentType and the data that type needs, and
 * setIsAuthPayment can be called before the payload is built. getPayloadAsString chooses the
 * paymentType string and the id field from both the invoice's payment method and the constructor
 * type. Card, reader, location and resubmit data are added only for credit-card invoices.
 * getMaxRetries asks for zero retries of this call.
 */
package com.paypal.merchant.sdk.internal.service.impl.hereapi;

import android.location.Location;

import com.paypal.merchant.sdk.domain.PayCode;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CreditCardInternals;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.LocationServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceRequest;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * internal class used for creating the JSON request for Take Payment
 */
public class HereTakePaymentRequest extends AbstractHereJsonRequest {
	
    /**
     * Records which constructor built the request. The payload also checks the invoice's payment
     * method, and for tab payments that method takes priority over this type.
     */
    private enum PaymentType {
		Card, Tab, PayCode, CashOrCheck
	};
	
	private static final String LOG_TAG = HereTakePaymentRequest.class.getSimpleName();
	private InvoiceImpl mInvoice;
	private SecureCreditCard mCreditCard;
	private String mTabId;
	private String mPayCode;
	private PaymentType mPaymentType;
	private String mSignature;
	private boolean mIsAuthPayment;
	
    /**
     * Constructor for creating payment request
     * @param invoice invoice object to make payment
     * @param paymentType  hint on using  - tab, card, paycode, or cash/check.
     */
    private HereTakePaymentRequest(InvoiceImpl invoice, PaymentType paymentType) {
        this.mInvoice = invoice;
        mPaymentType = paymentType;
    }
    
    /**
     * Create payment request for take payment
     * @param invoice invoice object to make payment
     * @param creditCard  credit card object
     */
    public HereTakePaymentRequest(InvoiceImpl invoice, SecureCreditCard creditCard ) {
    	this(invoice, PaymentType.Card);
        this.mCreditCard = creditCard;
    } 
    
    /**
     * Create payment request for take payment
     * @param invoice invoice object to make payment
     * @param paycode  PayCode object
     */
    public HereTakePaymentRequest(InvoiceImpl invoice, PayCode paycode) {
    	this(invoice, PaymentType.PayCode);
    	// Only the code string is kept from the PayCode, and paycode must not be null.
    	mPayCode = paycode.getPayCode();
    }

    /**
     * Create payment request for CHECKIN payment
     * @param invoice invoice object to make payment
     * @param tabId tab ID to make payment
     */
    public HereTakePaymentRequest(InvoiceImpl invoice, String tabId) {
    	// The tab id is sent only when the invoice's payment method is CHECKIN. The type set here
    	// is not what selects the tab branch.
    	this(invoice, PaymentType.Tab);
        this.mTabId = tabId;
    } 

    /**
     * For cash or check, the paymentType string comes from the invoice's payment method, so that
     * method must be set.
     */
    public HereTakePaymentRequest(InvoiceImpl invoice) {
    	this(invoice, PaymentType.CashOrCheck);
    }
    
    /**
     * When true, the payload adds paymentAction "authorization".
     */
    public void setIsAuthPayment(boolean isAuthPayment) {
    	mIsAuthPayment = isAuthPayment;
    }
    
    public void setSignature(String signatureData) {
    	mSignature = signatureData;
    }

    @Override
    public int getMaxRetries() {
        //no retry logic for payment call
        return 0;
    }

    @Override
    public String getURI() {
        String baseuri = AllServers.getHereAPIBaseURI();
        return baseuri + "/webapps/hereapi/merchant/v1/pay";
    }
    
    @Override
	public String getLoggingName() {
		return LOG_TAG;
	}

    @Override
    public ServiceRequest.RequestMethod getRequestMethod() {
        return ServiceRequest.RequestMethod.POST;
    }
    
    @Override
	public String getPayloadAsString() {
        JSONObject invoiceJSON = new JSONObject();
        try
        {
        	String paymentType = null;
        	// CHECKIN on the invoice wins over the constructor type, so a card request for a
        	// CHECKIN invoice still reports "tab". Anything not matched by the earlier checks
        	// falls through to "card".
        	if (PaymentMethod.CHECKIN == mInvoice.getPaymentMethod()){
	        		paymentType = "tab";
	        } else if (mPaymentType == PaymentType.PayCode) {
	        	paymentType = "payCode";
	        } else if (mPaymentType == PaymentType.CashOrCheck) {
	        	paymentType = mInvoice.getPaymentMethod().getMethod();
	        } else{
	        	paymentType = "card";
	        }
        	invoiceJSON.put("paymentType", paymentType);
        	
        	if (mIsAuthPayment) {
        		invoiceJSON.put("paymentAction", "authorization");
        	}
        	
        	//Send amount only if we are using mock
        	if(SDKCore.isMockServerBeingUsed())
        		invoiceJSON.put("amount", mInvoice.getGrandTotal().intValue());

        	invoiceJSON.put("invoiceId", mInvoice.getId());

        	// At most one branch adds identifying data: the tab id, the pay code, or card details.
        	// Everything from here to the soft descriptor, including dateTime, location and the
        	// resubmit flag, is added only in the CREDITCARD branch.
        	if (PaymentMethod.CHECKIN == mInvoice.getPaymentMethod()) {
        		invoiceJSON.put("tabId", mTabId);
	        } else if (mPaymentType == PaymentType.PayCode) {
	        	invoiceJSON.put("payCode", mPayCode);
	        } else if (PaymentMethod.CREDITCARD == mInvoice.getPaymentMethod()) {
	            JSONObject creditCardJSON = new JSONObject();
				// secureData may be null. In that case the keyed-in path below is taken, and the
				// null check before dateTime skips that field.
				JSONObject secureData = mCreditCard.getSecureData();
	            // Encrypted card data with a secure payload goes to the chip or swipe path.
	            // Anything else is sent as a manually keyed card.
	            if (SecureCreditCard.EncryptionMode.Encrypted == mCreditCard.getEncryptionMode() && null != secureData) {
	            	//assuming that we have miura
	            	String emvData = secureData.optString("emv");
	            	// A non-empty emv entry marks a chip-reader transaction; without it, the
	            	// tracks are sent as a swipe.
	            	if(StringUtil.isNotEmpty(emvData)) {
	            		// These getJSONObject and getString calls require their keys. A chip
	            		// payload missing cardReader, serial or deviceModel throws JSONException,
	            		// and the whole payload becomes null.
	            		JSONObject mpiData = secureData.getJSONObject("cardReader");
	            		
	            		//prepare reader object
	    				JSONObject pgReader = new JSONObject();	    				
	    				pgReader.put("readerSerialNumber", mpiData.getString("serial"));
	    				pgReader.put("deviceModel", mpiData.getString("deviceModel"));
	    				pgReader.put("vendor", "Miura"); //hard coded vendor to Miura
	    				
	            		creditCardJSON.put("reader", pgReader);
	            		String inputType; 
	            		// Contactless MSD and contactless chip sources get their own inputType,
	            		// and any other source with EMV data is reported as "chip".
	            		if(mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_MSD)) {
	            			inputType = "CONTACTLESS_MSD";
	            		} else if(mCreditCard.getDataSourceType().equals(SecureCreditCard.DataSourceType.MIURA_CONTACTLESS_CHIP)) {
	            			inputType = "CONTACTLESS_CHIP";
	            		} else {
	            			inputType = "chip";
	            		}
	            		creditCardJSON.put("inputType", inputType);
	            		//the mock server gets placeholder EMV data
	            		if(SDKCore.isMockServerBeingUsed()) {
	            			creditCardJSON.put("emvData", "FAKE_EMV_DATA_FOR_SIMULATOR");
	            		} else {
	            			creditCardJSON.put("emvData", emvData);
	            		}
	            		
	            		// Both flags default to false when the card data omits them.
	            		creditCardJSON.put("signatureRequired", secureData.optBoolean("signaturePresent", false));
	            		creditCardJSON.put("pinPresent", secureData.optBoolean("pinPresent", false));
	            	}else {
		        		creditCardJSON.put("inputType","swipe");
		        		// Each track and MagnePrint field is copied only when it is present and
		        		// not JSON null, so absent keys are left out of the card object.
		        		if(!secureData.isNull("track1"))
		        			creditCardJSON.put("track1", secureData.get("track1"));
		        		
		        		if(!secureData.isNull("track2"))
		        			creditCardJSON.put("track2", secureData.get("track2"));
	
		        		if(!secureData.isNull("track3"))
		        			creditCardJSON.put("track3", secureData.get("track3"));
		        		
		        		if(!secureData.isNull("mp"))
		        			creditCardJSON.put("magnePrintData", secureData.get("mp"));
		        		
		        		if(!secureData.isNull("mpstatus"))
		        			creditCardJSON.put("magnePrintStatus", secureData.get("mpstatus"));
		        		
		        		//device information
		        		JSONObject deviceInfo = new JSONObject();
		        		// The reader object is always attached. If none of these keys are present,
		        		// an empty object is sent.
		        		if(!secureData.isNull(CreditCardInternals.KSN_TAG))
		        			deviceInfo.put("keySerialNumber", secureData.get(CreditCardInternals.KSN_TAG));
		        		
		        		//if serial number is missing it's fine, it's optional
		        		if(!secureData.isNull("serial"))
		        			deviceInfo.put("readerSerialNumber", secureData.get("serial"));
		        		
		        		if(!secureData.isNull("type"))
		        			deviceInfo.put("vendor", secureData.get("type"));
		        		
		        		JSONObject additionalInfo = secureData.optJSONObject("cardReader");		        		
		        		if(null != additionalInfo){
		        			// deviceModel falls back to an empty string when cardReader lacks it.
		        			deviceInfo.put("deviceModel", additionalInfo.optString("deviceModel"));
		        		}
		        		creditCardJSON.put("reader", deviceInfo);

	            		// The swipe path sends signatureRequired only; pinPresent is set only on
	            		// the chip path.
	            		creditCardJSON.put("signatureRequired", secureData.optBoolean("signaturePresent", false));
	            	}
	            } else
	            {
					creditCardJSON.put("inputType","keyIn");
					creditCardJSON.put("accountNumber",mCreditCard.getRawCardNumber());
					// The expiry string is split after its first two characters into month and
					// year, so "0927" gives month 9 and year 27.
					creditCardJSON.put("expirationMonth", Integer.valueOf(mCreditCard.getExpiryDate().substring(0,2)));
					creditCardJSON.put("expirationYear", Integer.valueOf(mCreditCard.getExpiryDate().substring(2)));
					creditCardJSON.put("cvv",mCreditCard.getCVVNumber());
				}

		       if(null != secureData) {
		        	// dateTime is taken from the card's secure data, so a keyed-in card without
		        	// secure data sends none.
		        	String dateTime = secureData.optString("datetime");
		        	if(null != dateTime) {
		        		invoiceJSON.put("dateTime", dateTime);
		        	}
        	}
	            
				//location
				Location deviceLocation = LocationServiceImpl.getInstance().getCurrentLocation();
				// Location is optional. It is skipped when there is no fix or when both
				// coordinates are exactly 0, but a point such as (0, 12.5) is still sent, and both
				// values go as strings.
				if(null != deviceLocation)
				{
					double latitude = deviceLocation.getLatitude();
					double longitude = deviceLocation.getLongitude();
					if(0d!= longitude || 0d!=latitude)
					{
						invoiceJSON.put("longitude",String.valueOf(longitude));
						invoiceJSON.put("latitude",String.valueOf(latitude));						
					}
				}	            
	            
				// Only the first invoice flag is checked, so RESUBMIT in any later position does
				// not set isResubmit.
				if(null!=mInvoice.getFlags() && 0 < mInvoice.getFlags().size() && InvoiceImpl.InvoiceFlag.RESUBMIT == mInvoice.getFlags().get(0)) {
					invoiceJSON.put("isResubmit", true);
				}

	            invoiceJSON.put("card", creditCardJSON);
	            
	            // softDescriptor is included only when it is non-empty.
	            if(StringUtil.isNotEmpty(mInvoice.getSoftDescriptor())) {
	            	invoiceJSON.put("softDescriptor", mInvoice.getSoftDescriptor());
	            }
        	}
         }
        catch (JSONException e) {
            // Any JSON error returns a null payload instead of a partial one.
            Logging.e(LOG_TAG, "Exception while creating invoice JSON. Exception: ", e);
            return null;
        }
        return invoiceJSON.toString();
    }
}
