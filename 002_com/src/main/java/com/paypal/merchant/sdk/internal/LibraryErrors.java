/*
 * Holds the string error codes that the SDK assigns to its own failures and to some server
 * failures, and turns a raw code on a ServiceError into a broader CommonErrors category. Callers
 * pass a ServiceError whose code is already set to mapApiErrors. That method tests the code
 * against a fixed chain of literals and constants and writes the matching category back onto the
 * same object. The SDK's own codes use the five-digit 01xxx series, while the server codes are
 * longer. Both kinds are compared as text, never as numbers.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.internal.exception.ServiceError;

/**
 * Class {@code LibraryErrors} contains the list of error codes produced entirely by the SDK and mapping
 * of the server side errors
 */
public class LibraryErrors {
    //Errors that can be produce by the SDK

    public static final String MalformedURLError = "01001";
    /**
     * SDK-side codes run in sequence from 01001 upward and are plain strings, so a code like 01001
     * keeps its leading zero when compared. Only some of them have their own branch in
     * mapApiErrors; the rest end up as CommonErrors.ServiceError.
     */
    public static final String OutOfMemoryError = "01002";
    public static final String SocketTimeoutError = "01003";
    public static final String UnsupportedEncodingError = "01004";
    public static final String ClientProtocolError = "01005";
    public static final String IOError = "01006";
    public static final String KeyManagementError = "01007";
    public static final String NoSuchAlgorithmError = "01008";
    public static final String KeyStoreError = "01009";
    public static final String UnrecoverableKeyError = "01010";
    public static final String NoReplyError = "01011";
    public static final String NoCreateAccountKeyError = "01012";
    public static final String LoginFailureError = "01013";
    public static final String UnsupportedCountryError = "01014";
    public static final String UnsupportedCurrencyError = "01015";
    public static final String NoNetworkAvailableError = "01016";
    public static final String HistoryParseError = "01017";
    public static final String ClassCastError = "01018";
    public static final String GeneralExceptionError = "01019";
    public static final String JSONParseError = "01020";
    public static final String XMLParserConfigError = "01021";
    public static final String SAXParserError = "01022";
    public static final String NullPointerError = "01023";
    public static final String UnknownHostError = "01024";
    public static final String ClosedChannelError = "01025";
    public static final String ConnectionClosedError = "01026";
    public static final String SocketError = "01027";
    public static final String EOFError = "01028";
    public static final String HttpRetryError = "01029";
    public static final String InterruptedIOError = "01030";
    public static final String NoHttpResponseError = "01031";
    public static final String ProtocolError = "01032";
    public static final String SSLError = "01033";
    public static final String UnparsableServerError = "01034";
    public static final String AirplaneModeError = "01035";
    public static final String BindError = "01036";
    public static final String HttpHostConnectError = "01037";
    public static final String ConnectError = "01038";
    public static final String NoRouteToHostError = "01039";
    public static final String PortUnreachableError = "01040";

    /**
     * None of these three codes has a branch in mapApiErrors, so a ServiceError carrying one of
     * them is given CommonErrors.ServiceError.
     */
    public static final String MitekLibraryError = "01041";
    public static final String MitekExpiredToken = "01042";
    public static final String MitekIQAFailed = "01043";

    /**
     * Of this group, only NoTokenError is tested in mapApiErrors, where it becomes
     * CommonErrors.NoTokenError.
     */
    public static final String MetaRequestPrecondition = "01044";
    public static final String UnSupportedOperationError = "01045";
    public static final String NoTokenError = "01046";

    // In-flight errors
    public static final String RequestAlreadyInFlight = "01047";
    //Errors that reported by the Transaction Web Service

    public static final String AuthenticationFailure = "520003";
    /**
     * mapApiErrors tests these server codes through their constants rather than as inline
     * literals, and gives MerchantAccountLimited and BackDatedInvoice the enum values of the same
     * name.
     */
    public static final String MerchantAccountLimited = "550024";
    public static final String BackDatedInvoice = "570047";


    public static final String IllegalParameters = "600002";
    /**
     * The two PIN codes are seven characters long. Matching is by exact text, so a server code
     * must carry all seven characters to reach WrongOnlinePin or MaxPinAttemtpsReached.
     */
    public static final String WrongOnlinePin = "6000164";
    public static final String WrongOnlinePinMaxAttemptsReached = "6000165";


    /**
     * Categories that mapApiErrors stores on a ServiceError, so callers can branch on them instead
     * of raw codes. Most values that share a name with a code constant above are paired with that
     * constant; for example, the code 01038 (ConnectError) yields CommonErrors.ConnectError. A few
     * pairs differ in name, such as AuthenticationFailure giving AuthenticationError.
     */
    public enum CommonErrors {
        InvalidField, // field is invalid
        InvalidFieldType, // field is wrong type
        InvalidJson, // invalid JSON
        InvalidPhoneNumber, // invalid phone number
        InvalidInfo, // account info invalid
        MissingField, // missing request field
        AccountAlreadyActivated, // account already activated
        AccountRestricted, // account is restricted

        InvoiceAlreadyPaid, // invoice already paid
        BadCard, // card is invalid
        CardReaderDisabled, // card reader disabled
        CardDecryptionFailure, // card decryption failed
        PayUnknownAddress, // address not recognized
        PayUnregisteredAccount, // tried to pay unregistered account
        PayError, // generic error
        /**
         * Set by mapApiErrors for the server code 600012.
         */
        PayReturnedReferral,
        UnsupportedCardType,

        InvoiceInvalidId, // invalid ID on invoice
        InvoiceMerchantAccountRestricted, // account is restricted
        InvoiceMerchantEmailMismatch, // email address mismatch
        InvoiceMerchantPrimaryEmailNotConfirmed, // account's primary email must be confirmed
        FailedToGetInvoiceDetails,
        InvoiceCannotBePaid, // invoice is in an unexpected state

        OAuthInvalidToken, // invalid OAuth token
        OAuthMissingToken, // missing OAuth token
        OAuthScopeFailure, // invalid token scope

        AsfMissingCertificate, // device certificate not available
        AuthenticationError, // authentication failure

        /**
         * Set by mapApiErrors for the server code 600024.
         */
        UnsupportedRegion,
        TabCircularTab, // transferring to the same tab
        TabDisabled, // TAB flow unavailable
        TabNoFundingSource, // no funding source
        TabNotFound, // TAB not found

        LocationAlreadyExists,
        LocationClosed,
        LocationDeleted,
        LocationNotFound,
        LocationNotOwned,
        InvalidLocationUpdate,
        InvalidLatitude,
        InvalidLongitude,

        PayProcessingFailure, // error processing a payment
        ServiceError, // generic service error

        //Errors and known Failure Modes that can happen communicating with the server
        UnparsableServerError, // unparsable server response
        ConnectError, // Can't connect to the server

        AirplaneModeError, // airplane mode enabled
        NoNetworkAvailableError, // no network available
        SocketTimeoutError, // request timed out

        RequestAlreadyInFlight, // request already in flight

        NoTokenError,

        UnknownError, // unknown error
        UnSupportedOperationError,

        MerchantAccountLimited,
        BackDatedInvoice,
        InvoiceNumberAlreadyExists,
        WrongOnlinePin,
        MaxPinAttemtpsReached,
        /**
         * Set when the code is either 600168 or 600075.
         */
        RequestForContactTransaction
    }

    /**
     * Writes a category onto the given error and returns that same instance, so callers may use
     * either the return value or the argument. The code is tested branch by branch from the top,
     * and the first match wins. Codes that match no branch, including SDK codes such as
     * MalformedURLError (01001), get CommonErrors.ServiceError. Both the error and its code must
     * be non-null, or the first equalsIgnoreCase call throws a NullPointerException.
     */
    public static ServiceError mapApiErrors(ServiceError error) {
        String errorCode = error.getErrorCode();
        // The SDK's own connectivity and request-state codes are checked first. For example, a
        // code of 01035 passes the first two tests, stops at the third and becomes
        // CommonErrors.AirplaneModeError.
        if (errorCode.equalsIgnoreCase(LibraryErrors.UnparsableServerError)) {
            error.setCommonError(CommonErrors.UnparsableServerError);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.ConnectError)) {
            error.setCommonError(CommonErrors.ConnectError);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.AirplaneModeError)) {
            error.setCommonError(CommonErrors.AirplaneModeError);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.NoNetworkAvailableError)) {
            error.setCommonError(CommonErrors.NoNetworkAvailableError);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.SocketTimeoutError)) {
            error.setCommonError(CommonErrors.SocketTimeoutError);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.RequestAlreadyInFlight)) {
            error.setCommonError(CommonErrors.RequestAlreadyInFlight);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.NoTokenError)) {
            error.setCommonError(CommonErrors.NoTokenError);
        } else if (errorCode.equalsIgnoreCase("580022") || errorCode.equalsIgnoreCase("580022")) {
            error.setCommonError(CommonErrors.InvalidField);
        } else if (errorCode.equalsIgnoreCase("600039")) {
            error.setCommonError(CommonErrors.InvalidFieldType);
        } else if (errorCode.equalsIgnoreCase("600038")) {
            error.setCommonError(CommonErrors.InvalidJson);
        } else if (errorCode.equalsIgnoreCase("580029")) {
            error.setCommonError(CommonErrors.MissingField);
        } else if (errorCode.equalsIgnoreCase("600043")) {
            error.setCommonError(CommonErrors.InvalidPhoneNumber);
        } else if (errorCode.equalsIgnoreCase("600005") || errorCode.equalsIgnoreCase("600005")) {
            error.setCommonError(CommonErrors.AccountAlreadyActivated);
        } else if (errorCode.equalsIgnoreCase("600021")) {
            error.setCommonError(CommonErrors.AccountRestricted);
        } else if (errorCode.equalsIgnoreCase("600037") || errorCode.equalsIgnoreCase("570065")) {
            error.setCommonError(CommonErrors.InvoiceAlreadyPaid);
        } else if (errorCode.equalsIgnoreCase("580031") || errorCode.equalsIgnoreCase("580031")) {
            error.setCommonError(CommonErrors.BadCard);
        } else if (errorCode.equalsIgnoreCase("600152")) {
            error.setCommonError(CommonErrors.CardReaderDisabled);
        } else if (errorCode.equalsIgnoreCase("600008")) {
            error.setCommonError(CommonErrors.PayUnknownAddress);
        } else if (errorCode.equalsIgnoreCase("600006")) {
            error.setCommonError(CommonErrors.PayUnregisteredAccount);
        } else if (errorCode.equalsIgnoreCase("600001") || errorCode.equalsIgnoreCase("600001")) {
            error.setCommonError(CommonErrors.PayError);
        } else if (errorCode.equalsIgnoreCase("600012")) {
            error.setCommonError(CommonErrors.PayReturnedReferral);
        } else if (errorCode.equalsIgnoreCase("600020") || errorCode.equalsIgnoreCase("600020")) {
            error.setCommonError(CommonErrors.UnsupportedCardType);
        } else if (errorCode.equalsIgnoreCase("600002") || errorCode.equalsIgnoreCase("600002")) {
            error.setCommonError(CommonErrors.PayProcessingFailure);
        } else if (errorCode.equalsIgnoreCase("600025") || errorCode.equalsIgnoreCase("600025")) {
            error.setCommonError(CommonErrors.CardDecryptionFailure);
        } else if (errorCode.equalsIgnoreCase("600036")) {
            error.setCommonError(CommonErrors.InvoiceInvalidId);
        } else if (errorCode.equalsIgnoreCase("600041")) {
            error.setCommonError(CommonErrors.InvoiceMerchantAccountRestricted);
        } else if (errorCode.equalsIgnoreCase("600040")) {
            error.setCommonError(CommonErrors.InvoiceMerchantEmailMismatch);
        } else if (errorCode.equalsIgnoreCase("600042")) {
            error.setCommonError(CommonErrors.InvoiceMerchantPrimaryEmailNotConfirmed);
        } else if (errorCode.equalsIgnoreCase("600013")) {
            error.setCommonError(CommonErrors.FailedToGetInvoiceDetails);
        } else if (errorCode.equalsIgnoreCase("600018")) {
            error.setCommonError(CommonErrors.InvoiceCannotBePaid);
        } else if (errorCode.equalsIgnoreCase("600032")) {
            error.setCommonError(CommonErrors.OAuthInvalidToken);
        } else if (errorCode.equalsIgnoreCase("600031")) {
            error.setCommonError(CommonErrors.OAuthMissingToken);
        } else if (errorCode.equalsIgnoreCase("600033")) {
            error.setCommonError(CommonErrors.OAuthScopeFailure);
        } else if (errorCode.equalsIgnoreCase("600034")) {
            error.setCommonError(CommonErrors.AsfMissingCertificate);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.AuthenticationFailure) || errorCode.equalsIgnoreCase(LibraryErrors.AuthenticationFailure)) {
            error.setCommonError(CommonErrors.AuthenticationError);
        } else if (errorCode.equalsIgnoreCase("600024")) {
            error.setCommonError(CommonErrors.UnsupportedRegion);
        } else if (errorCode.equalsIgnoreCase("600035")) {
            error.setCommonError(CommonErrors.TabCircularTab);
        } else if (errorCode.equalsIgnoreCase("600009")) {
            error.setCommonError(CommonErrors.TabDisabled);
        } else if (errorCode.equalsIgnoreCase("600030")) {
            error.setCommonError(CommonErrors.TabNoFundingSource);
        } else if (errorCode.equalsIgnoreCase("600010")) {
            error.setCommonError(CommonErrors.TabNotFound);
        } else if (errorCode.equalsIgnoreCase("600029")) {
            error.setCommonError(CommonErrors.LocationAlreadyExists);
        } else if (errorCode.equalsIgnoreCase("600026")) {
            error.setCommonError(CommonErrors.LocationClosed);
        } else if (errorCode.equalsIgnoreCase("600039")) {
            error.setCommonError(CommonErrors.LocationDeleted);
        } else if (errorCode.equalsIgnoreCase("600028")) {
            error.setCommonError(CommonErrors.LocationNotFound);
        } else if (errorCode.equalsIgnoreCase("600027")) {
            error.setCommonError(CommonErrors.LocationNotOwned);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.IllegalParameters)) {
            error.setCommonError(CommonErrors.InvalidLocationUpdate);
        } else if (errorCode.equalsIgnoreCase("520002")) {
            error.setCommonError(CommonErrors.InvalidLatitude);
        } else if (errorCode.equalsIgnoreCase("580022")) {
            error.setCommonError(CommonErrors.InvalidLongitude);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.MerchantAccountLimited)) {
            error.setCommonError(CommonErrors.MerchantAccountLimited);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.BackDatedInvoice)) {
            error.setCommonError(CommonErrors.BackDatedInvoice);
        } else if (errorCode.equalsIgnoreCase("580046")) {
            error.setCommonError(CommonErrors.InvoiceNumberAlreadyExists);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.WrongOnlinePin)) {
            error.setCommonError(CommonErrors.WrongOnlinePin);
        } else if (errorCode.equalsIgnoreCase(LibraryErrors.WrongOnlinePinMaxAttemptsReached)) {
            error.setCommonError(CommonErrors.MaxPinAttemtpsReached);
        } else if (errorCode.equals("600168") || errorCode.equals("600075")) {
            error.setCommonError(CommonErrors.RequestForContactTransaction);
        } else {
            // Fallback for every code not tested above, whether from the server or the SDK, so
            // every path through this method leaves a category set.
            error.setCommonError(CommonErrors.ServiceError);
        }
        return error;
    }
}
