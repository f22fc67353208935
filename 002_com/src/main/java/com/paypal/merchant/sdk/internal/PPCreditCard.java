/*
 * Holds one payment card's details: first and last four digits, CVV, expiry, holder name, postal
 * code, an opaque JSON payload, the raw card number, and the signature and PIN flags. Outside code
 * creates cards only through the nested Builder. Its build() passes the last four digits to the
 * private constructor, then applies each collected value through the private setters. A few
 * setters stay public, so later code can update postal code, issuer, data source and the two
 * flags. copy() gives a separate object with its own re-parsed JSON payload, and toString() masks
 * the CVV and raw number.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.json.JSONObject;

import java.io.Serializable;

public class PPCreditCard implements SecureCreditCard, Serializable {
	protected Constants.CardBrand mCardBrand; 
	protected String mLastFourDigits; 
	protected String mFirstFourDigits; 
	protected Constants.CardSecurityType mCardSecurityType; 
	protected String mCardIssuingBank; 
	
	protected String mCVVNumber;
	protected String mExpiryDate;
	protected String mPostalCode;
	private String mFirstName;
	private String mLastName; 
	/**
	 * Transient, so Java serialization skips this JSON payload, and a deserialized card has null
	 * here.
	 */
	private transient JSONObject mSecureData;
	private String mUnencryptedCardNo; 
	private CreditCardInternals.CardReaderType mCardReaderType; 
	/**
	 * Cards built by Builder do not keep this UNKNOWN default, because build() always calls
	 * setDataSourceType with the builder's value, which is null unless set.
	 */
	private DataSourceType mDataSourceType = DataSourceType.UNKNOWN;
	private CardIssuer mCardIssuer;

    /**
     * Builder also defaults to Encrypted, so a built card differs from this only when
     * setEnvryptionMode was called.
     */
    private EncryptionMode mEncryptionMode = EncryptionMode.Encrypted;
	private boolean mIsSignatureRequired;
    private boolean mWasPinRequired;
	
	/**
	 * The first argument is stored as the last four digits. Builder passes null for the CVV and
	 * sets it afterwards through setCVVNumber.
	 */
	private PPCreditCard(String uniqueCardId, String CVV){
		mLastFourDigits = uniqueCardId; 
		mCVVNumber = CVV; 
	}
	
	private void setFirstFour(String firstFourDigits){ 
		mFirstFourDigits = firstFourDigits;
	}
	
	private void setCardBrand(Constants.CardBrand cardBrand){ 
		mCardBrand = cardBrand; 
	}
	
	private void setCardSecurityType(Constants.CardSecurityType cardSecurityType){ 
		mCardSecurityType = cardSecurityType; 
	}
	
	private void setCardIssuingBank(String issuingBank){ 
		mCardIssuingBank = issuingBank; 
	}
	
	private void setCardReaderType(CreditCardInternals.CardReaderType cardReaderType){
		mCardReaderType = cardReaderType;
	}
	
	private void setCardHoldersName(String firstName, String lastName){
		mFirstName = firstName; 
		mLastName = lastName;  
	}
	
	/**
	 * Strings, enums and the CardIssuer reference are shared with the original, while the JSON
	 * payload is rebuilt so edits to one card's JSON do not reach the other. A field not assigned
	 * below stays at its default in the copy, so any new field must be added here too. If
	 * re-parsing throws, the catch swallows the exception and the method returns null.
	 */
	public SecureCreditCard copy() {
	    String firstName = mFirstName;
	    String lastName = mLastName;
	    String last4 = mLastFourDigits;
	    String first4 = mFirstFourDigits;
	    String cvv = mCVVNumber;
	    String postalCode = mPostalCode;
	    JSONObject secureData = mSecureData;
	    CardIssuer cardIssuer = mCardIssuer;
	    DataSourceType dataSourceType = mDataSourceType;
	    boolean isSignatureRequired = mIsSignatureRequired;
	    boolean wasPinRequired = mWasPinRequired;

	    PPCreditCard creditCard = null;
	    try {
	        // Round-trips through the JSON text to get an independent JSONObject. Malformed text
	        // would throw here, before the copy is created.
	        secureData = (null == mSecureData) ? null : new JSONObject(mSecureData.toString());
	        creditCard = new PPCreditCard(last4, cvv);
	        creditCard.mFirstName = firstName;
	        creditCard.mLastName = lastName;
	        creditCard.mFirstFourDigits = first4;
	        creditCard.mSecureData = secureData;
	        creditCard.mPostalCode = postalCode;
	        creditCard.mCardIssuer = cardIssuer;
	        creditCard.mDataSourceType = dataSourceType;
	        creditCard.mIsSignatureRequired = isSignatureRequired;
	        creditCard.mWasPinRequired = wasPinRequired;
	        creditCard.mExpiryDate = mExpiryDate;
	        creditCard.mUnencryptedCardNo = mUnencryptedCardNo;
	        creditCard.mEncryptionMode = mEncryptionMode;
	    } catch (Exception e) { }
	    
	    return creditCard;
	}

	/**
	 * Null parts are appended as the text "null", so a first name "A" with no last name gives "A
	 * null".
	 */
	public String getCardHoldersName() { 
		return mFirstName + " " + mLastName; 
	}
	
	public String getLastFourDigits(){
		return mLastFourDigits; 
	}

	public String getCVVNumber() {
		return mCVVNumber;
	}
	
	private void setCVVNumber(String cVVNumber) {
		this.mCVVNumber = cVVNumber;
	}

	public String getExpiryDate() {
		return mExpiryDate;
	}
	
	private void setExpiryDate(String expiryDate) {
		this.mExpiryDate = expiryDate;
	}

	public JSONObject getSecureData() {
		return mSecureData;
	}
	
	private void setSecureData(JSONObject jsonObject) {
		this.mSecureData = jsonObject;
	}
	
	public String getRawCardNumber() {
		return mUnencryptedCardNo;
	}

	private void setRawCardNumber(String rawCardNumber) {
        this.mUnencryptedCardNo = rawCardNumber;
    }

	public EncryptionMode getEncryptionMode() {
		return mEncryptionMode;
	}

    private void setEncryptionMode(EncryptionMode mode) {
        mEncryptionMode = mode;
    }

    public String getPostalCode() {
        return mPostalCode;
    }
    
    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    /**
     * Always false for this class, whatever data source it was built with.
     */
    public boolean isManualEntry() {
    	return false;
    }

    public String toString() {
        StringBuilder cardInfoBuilder = new StringBuilder();
        cardInfoBuilder.append("card:");
        cardInfoBuilder.append("\nlastFour: ");
        cardInfoBuilder.append(mLastFourDigits);
        cardInfoBuilder.append("\nfirstFour: ");
        cardInfoBuilder.append(mFirstFourDigits);
        cardInfoBuilder.append("\nCVV: ");
        // The ternary yields a String, so a missing CVV prints "null" while any present CVV prints
        // as "***". The raw card number below is masked the same way.
        cardInfoBuilder.append(mCVVNumber == null ? null : "***");
        cardInfoBuilder.append("\nExpiryDate: ");
        cardInfoBuilder.append(mExpiryDate);
        cardInfoBuilder.append("\nPostalCode: ");
        cardInfoBuilder.append(mPostalCode);
        cardInfoBuilder.append("\nFirstName: ");
        cardInfoBuilder.append(mFirstName);
        cardInfoBuilder.append("\nLastName: ");
        cardInfoBuilder.append(mLastName);
        cardInfoBuilder.append("\nSecureData: ");
        // The JSON payload is printed in full, through JSONObject's own toString.
        cardInfoBuilder.append(mSecureData);
        cardInfoBuilder.append("\nUnencryptedCardNo: ");
        cardInfoBuilder.append(mUnencryptedCardNo == null ? null : "****");
        cardInfoBuilder.append("\nCardIssuer: ");
        cardInfoBuilder.append(mCardIssuer);
        cardInfoBuilder.append("\nCard Type: ");
        cardInfoBuilder.append(mDataSourceType);
        cardInfoBuilder.append("\nEncryptionMode: ");
        cardInfoBuilder.append(mEncryptionMode);
        cardInfoBuilder.append("\nIsSignatureRequired: ");
        cardInfoBuilder.append(mIsSignatureRequired);
        cardInfoBuilder.append("\nWasPinRequired: ");
        cardInfoBuilder.append(mWasPinRequired);

        return cardInfoBuilder.toString();
    }
    
	public DataSourceType getDataSourceType() {
		return mDataSourceType;
	}

	public void setDataSourceType(DataSourceType dataSourceType) {
		this.mDataSourceType = dataSourceType;
	}
	
	public CardIssuer getCardIssuer() {
		return mCardIssuer;
	}

	public void setCardIssuer(CardIssuer cardIssuer) {
		this.mCardIssuer = cardIssuer;
	}
	
	public boolean isSignatureRequired() {
		return mIsSignatureRequired;
	}
	
	/**
	 * Setter without a "set" prefix; Builder.build() uses it to copy the builder's flag.
	 */
	public void signatureRequired(boolean isSignatureRequired) {
		this.mIsSignatureRequired = isSignatureRequired;
	}
	
	public boolean isPinRequired() {
		return mWasPinRequired;
	}
	
	/**
	 * Stores the PIN flag that isPinRequired returns.
	 */
	public void pinRequired(boolean wasPinRequired) {
		this.mWasPinRequired = wasPinRequired;
	}
	
	public String getFirstFourDigits() {
		return mFirstFourDigits;
	}

    /**
     * Collects card values in any order; anything not set stays null or false, except
     * encryptionMode, which starts as Encrypted.
     */
    public static class Builder {
    	private String firstName;
        private String lastName;
	    private String lastFourDigits; 
	    private String firstFourDigits; 
    	private String cvvNumber;
    	private String expiryDate;
    	private JSONObject secureData;
    	private String unencryptedCardNo;
    	private String postalCode;
    	private EncryptionMode encryptionMode = EncryptionMode.Encrypted;
    	private CardIssuer cardIssuer;
    	private DataSourceType dataSourceType;
    	private boolean isSignatureRequired;
        private boolean wasPinRequired;
    	
		public Builder setLastFour(String lFour) {
			this.lastFourDigits = lFour;
			return this;
		}
		public Builder setFirstFour(String fFour) {
			this.firstFourDigits = fFour;
			return this;
		}
		public Builder setPostalCode(String zipCode) {
			this.postalCode = zipCode;
			return this;
		}
		public Builder setCvv(String cvv) {
			this.cvvNumber = cvv;
			return this;
		}
		public Builder setExpiryDate(String expiryDate) {
			this.expiryDate = expiryDate;
			return this;			
		}
		/**
		 * Keeps the caller's JSONObject reference, so every card built from this builder shares
		 * that same object.
		 */
		public Builder setCardInvisibleData(JSONObject creditCardIvisiblePart) {
			this.secureData = creditCardIvisiblePart;
			return this;
		}
		
		public Builder setUnencryptedCardNo(String rawCreditCardNo) {
			this.unencryptedCardNo = rawCreditCardNo;
			return this;			
		}

		public Builder setNameOnCard(String firstName, String lastName){
		    this.firstName = firstName; 
		    this.lastName = lastName;
            return this; 
		}
		
		/**
		 * Overrides the Encrypted default carried into the built card.
		 */
		public Builder setEnvryptionMode(EncryptionMode encryptionMode) {
			this.encryptionMode = encryptionMode;
			return this;
		}
		
		public Builder setDataSourceType(DataSourceType type){
			this.dataSourceType = type;
			return this;
		}
		
		public Builder setSignatureRequired(boolean signatureRequired) {
			isSignatureRequired = signatureRequired;
			return this;
		}
		
		public Builder setPinRequired(boolean pinRequired) {
            wasPinRequired = pinRequired;
            return this;
        }

		public Builder setCardIssuer(CardIssuer cardIssuer) {
			this.cardIssuer = cardIssuer;
			return this;
		}

		/**
		 * Each call makes a new card from the builder's current values, so the builder can be
		 * reused. CVV is applied after the constructor because the constructor receives null for
		 * it.
		 */
		public PPCreditCard build() {
			PPCreditCard creditCard = new PPCreditCard(lastFourDigits, null);
			creditCard.setFirstFour(firstFourDigits);
			creditCard.setCVVNumber(cvvNumber);
			creditCard.setExpiryDate(expiryDate);
			creditCard.setCardHoldersName(firstName, lastName);
			creditCard.setSecureData(secureData);
			creditCard.setRawCardNumber(unencryptedCardNo);
			creditCard.setEncryptionMode(encryptionMode);
			creditCard.setPostalCode(postalCode);
			creditCard.setCardIssuer(cardIssuer);
			creditCard.setDataSourceType(dataSourceType);
			creditCard.signatureRequired(isSignatureRequired);
		    creditCard.pinRequired(wasPinRequired);
			return creditCard;
		}
	}
}
