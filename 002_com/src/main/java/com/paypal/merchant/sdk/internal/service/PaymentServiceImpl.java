package com.paypal.merchant.sdk.internal.service;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PayCode;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.TransactionRecordImpl;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCaptureRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCaptureResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCapturedRefundRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCapturedRefundResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCashOrCheckPaymentResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCheckRefundEligibilityRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereCheckRefundEligibilityResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereFinalizePaymentRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereFinalizePaymentResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereTakePaymentRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereTakePaymentResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereVoidRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereVoidResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.RefundRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.RefundResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.SendReceiptRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.SendReceiptResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.CashOrCheckPaymentResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantCheckRefundEligibilityRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantCheckRefundEligibilityResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantFinalizePaymentRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantFinalizePaymentResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantSendReceiptRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantSendReceiptResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantTakePaymentRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.MerchantTakePaymentResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPCaptureRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPCaptureResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPCapturedRefundRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPCapturedRefundResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPRefundRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPRefundResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPVoidRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.NVPVoidResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.RefundInvoiceRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.RefundInvoiceResponse;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.math.BigDecimal;

public class PaymentServiceImpl implements PaymentService {
    /**
     * Tag passed to Logging.e when an operation is rejected for its credentials type; it is the
     * simple class name, so renaming the class changes the tag.
     */
    private static final String LOG_TAG = PaymentServiceImpl.class.getSimpleName();

    /**
     * Holds the one instance handed out by getInstance; it stays null until the first call and is
     * then shared by every later caller.
     */
    private static PaymentService sInstance = null;
    /**
     * Every request built in this class is submitted through this one ServiceInterface, fetched
     * from its own getInstance when the singleton is constructed, so changing it here switches the
     * transport for all operations at once.
     */
    private ServiceInterface mServiceInterface = ServiceInterfaceVolleyImpl.getInstance();

    /**
     * Creates the instance on the first call and returns that same object on each later call; the
     * constructor is private, so this is the only way to obtain one.
     */
    public static PaymentService getInstance() {
        if (null == sInstance) {
            sInstance = new PaymentServiceImpl();
        }
        return sInstance;
    }

    private PaymentServiceImpl() {

    }

    /**
     * Charges a card for the invoice, either as a sale or, when isAuthPayment is true, as an
     * authorization to be captured or voided later. Credentials are read on every call, so
     * switching them between calls switches which API is used. The outcome reaches the caller only
     * through callback: a record on success, and on failure either null or, for OAuth with listed
     * server errors, a record built from the failed response.
     */
    @Override
    public void takePaymentWithCard(final InvoiceImpl invoice, SecureCreditCard cardData,
            final ServiceCallback<TransactionRecord> callback, final boolean isAuthPayment) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // The Here request is built from the invoice and the secure card data; everything it
            // needs must be on it before the submit call at the end of this branch.
            final HereTakePaymentRequest request = new HereTakePaymentRequest(invoice, cardData);
            final HereTakePaymentResponse response = new HereTakePaymentResponse();
            request.setIsAuthPayment(isAuthPayment);
            // getResponse gives the service interface the empty response created above; invoke
            // receives a response as its parameter, which shadows that outer variable, so the code
            // inside reads only the parameter.
            InternalServiceCallback<HereTakePaymentResponse> serviceCallback =
                    new InternalServiceCallback<HereTakePaymentResponse>() {

                        @Override
                        public void invoke(HereTakePaymentResponse response) {
                            String actionId = isAuthPayment ? "HereAPIAuthorize" : "HereAPIPay";
                            actionId += "." + invoice.getPaymentMethod().toString().toUpperCase();
                            // Used only as extra text in the log entry; it does not affect the
                            // result passed to the caller.
                            String description = "withInvoiceID: " + invoice.getId();
                            Logging.logServiceCallResult(request, response, description);
                            // The success flag is set before the record is built and passed on, so
                            // it is already in place when the caller's invoke runs.
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // createTransactionRecord receives the transaction id, handle,
                                // auth code and response code from the response; the handle and
                                // response code are what the finalize methods send later, and the
                                // cast to TransactionRecordImpl is needed for the authorization
                                // setters below.
                                TransactionRecordImpl record = (TransactionRecordImpl) invoice
                                        .createTransactionRecord(response.getTransactionId(),
                                                response.getTransactionHandle(),
                                                response.getAuthCode(), response.getResponseCode());
                                // Keep the buyer's receipt customer id and preference token on the
                                // invoice for sending receipts.
                                invoice.getBuyerInfo().setReceiptCustomerId(response.getCustomerId());
                                invoice.getBuyerInfo()
                                        .setReceiptPreferenceToken(
                                                response.getReceiptPreferenceToken());
                                // For an authorization the server's id moves from transactionId to
                                // authorizationId. Example: a response with transaction id A1
                                // gives authorizationId A1 and transactionId null, and A1 is then
                                // what capturePayment and voidAuthorization send and what
                                // finalizePaymentForCard prefers.
                                if (isAuthPayment) {
                                    record.setAuthorizationId(response.getTransactionId());
                                    record.setTransactionId(null);
                                }
                                // The record is passed on only after the buyer info and, for an
                                // authorization, the id swap are done, so the caller receives it
                                // in its final form.
                                callback.invoke(record);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                // Each server error is mapped through LibraryErrors.mapApiErrors
                                // and added before the flag and result are set. Unlike most
                                // failure branches in this class, the caller still receives a
                                // record here, built from whatever id, handle, auth code and
                                // response code the failed response carries.
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(invoice.createTransactionRecord(
                                        response.getTransactionId(), response.getTransactionHandle(),
                                        response.getAuthCode(), response.getResponseCode()));
                            } else {
                                // A failure with no listed errors gets one synthetic error with
                                // code "-1" and the UnknownError category, so at least one error
                                // is added on this path; the result is null.
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereTakePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The Hybrid request is built from the same invoice and card data; its response
            // exposes txNum and txHandle where the Here response has transaction id and handle.
            final MerchantTakePaymentRequest request = new MerchantTakePaymentRequest(invoice,
                    cardData);
            final MerchantTakePaymentResponse response = new MerchantTakePaymentResponse();
            request.setIsAuthPayment(isAuthPayment);
            InternalServiceCallback<MerchantTakePaymentResponse> serviceCallback =
                    new InternalServiceCallback<MerchantTakePaymentResponse>() {

                        @Override
                        public void invoke(MerchantTakePaymentResponse response) {
                            String description = "withInvoiceID: " + invoice.getId();
                            Logging.logServiceCallResult(request, response, description);
                            // Unlike the OAuth branch, nothing is written to the invoice's buyer
                            // info here; receipt details reach the caller only inside the record,
                            // and only when the response carries a preference token.
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                String receiptPreferenceToken = response
                                        .getReceiptPreferenceToken();
                                TransactionRecordImpl transactionRecord;
                                // A token that passes StringUtil.isNotEmpty makes the five receipt
                                // fields from the response part of the record's buyer info;
                                // otherwise the record is created without buyer info.
                                if (StringUtil.isNotEmpty(receiptPreferenceToken)) {
                                    BuyerInfo.Builder buyerInfoBuilder = createBuyerInfoFromTakePayment(
                                            response);
                                    transactionRecord = (TransactionRecordImpl) invoice
                                            .createTransactionRecord(
                                                    response.getTxNum(),
                                                    response.getTxHandle(),
                                                    response.getAuthCode(),
                                                    response.getResponseCode(),
                                                    buyerInfoBuilder.build());
                                } else {
                                    transactionRecord = (TransactionRecordImpl) invoice
                                            .createTransactionRecord(response.getTxNum(),
                                                    response.getTxHandle(),
                                                    response.getAuthCode(),
                                                    response.getResponseCode());
                                }
                                // Same authorization swap as the OAuth branch, using txNum, so
                                // later capture and void calls find the id in getAuthorizationId
                                // under either credential type.
                                if (isAuthPayment) {
                                    transactionRecord.setAuthorizationId(response.getTxNum());
                                    transactionRecord.setTransactionId(null);
                                }
                                callback.invoke(transactionRecord);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                // Hybrid failures with listed server errors return null, not a
                                // record built from the failed response as the OAuth branch does.
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                // This branch adds no synthetic unknown error; it sets the flag
                                // first and then maps whatever getErrors returns.
                                callback.setSuccess(false);
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.invoke(null);
                            }

                        }

                        @Override
                        public MerchantTakePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            // Reached for any other credentials type and for null, since instanceof is false for
            // null; the callback is answered inside this call and no request is built.
            Logging.e(LOG_TAG, "takePaymentWithCard no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }
    }

    /**
     * Takes payment from a buyer identified by a check-in tab id instead of card data. The
     * invoice, auth flag and callback are used as in takePaymentWithCard, but the records created
     * here get only an id and, for Hybrid, optional buyer info; no handle, auth code or response
     * code is passed to createTransactionRecord.
     */
    @Override
    public void takePaymentWithCheckinId(final InvoiceImpl invoice, String tabId,
            final ServiceCallback<TransactionRecord> callback, final boolean isAuthPayment) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // tabId goes into the Here request constructor, whereas the Hybrid branch sets it
            // through setTab after construction.
            final HereTakePaymentRequest request = new HereTakePaymentRequest(invoice, tabId);
            final HereTakePaymentResponse response = new HereTakePaymentResponse();
            request.setIsAuthPayment(isAuthPayment);
            InternalServiceCallback<HereTakePaymentResponse> serviceCallback =
                    new InternalServiceCallback<HereTakePaymentResponse>() {

                        @Override
                        public void invoke(HereTakePaymentResponse response) {
                            String description = "withInvoiceID: " + invoice.getId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // Keep the buyer's receipt customer id and preference token on the
                                // invoice for sending receipts.
                                invoice.getBuyerInfo()
                                        .setReceiptCustomerId(response.getCustomerId());
                                invoice.getBuyerInfo()
                                        .setReceiptPreferenceToken(
                                                response.getReceiptPreferenceToken());
                                // Both are stored before the callback runs, so it can send a
                                // receipt. The record holds only the transaction id, and
                                // isAuthPayment has no effect on it here.
                                callback.invoke(
                                        invoice.createTransactionRecord(response.getTransactionId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                // Here a failure with listed errors returns null, unlike the card
                                // and pay-code OAuth branches, which still return a record.
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                // Same synthetic "-1" UnknownError entry as the other OAuth
                                // branches, so a failure without listed errors still reports one
                                // error.
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereTakePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The Hybrid request starts from the invoice only; the auth flag and tab id are set on
            // it before submit.
            final MerchantTakePaymentRequest request = new MerchantTakePaymentRequest(invoice);
            final MerchantTakePaymentResponse response = new MerchantTakePaymentResponse();
            request.setIsAuthPayment(isAuthPayment);
            request.setTab(tabId);
            InternalServiceCallback<MerchantTakePaymentResponse> serviceCallback =
                    new InternalServiceCallback<MerchantTakePaymentResponse>() {

                        @Override
                        public void invoke(MerchantTakePaymentResponse response) {
                            String description = "withInvoiceID: " + invoice.getId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                String receiptPreferenceToken = response
                                        .getReceiptPreferenceToken();
                                // The record is handled through the TransactionRecord interface,
                                // so no cast is needed; no authorization swap is applied here,
                                // even when isAuthPayment is true, so this code never sets an
                                // authorization id from txNum.
                                TransactionRecord transactionRecord;
                                if (StringUtil.isNotEmpty(receiptPreferenceToken)) {
                                    BuyerInfo.Builder buyerInfoBuilder = createBuyerInfoFromTakePayment(
                                            response);
                                    transactionRecord = invoice.createTransactionRecord(
                                            response.getTxNum(), buyerInfoBuilder.build());
                                } else {
                                    transactionRecord = invoice
                                            .createTransactionRecord(response.getTxNum());
                                }
                                // The caller receives a record made from txNum and, when a token
                                // came back, the buyer info built from the response.
                                callback.invoke(transactionRecord);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.setSuccess(false);
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.invoke(null);
                            }

                        }

                        @Override
                        public MerchantTakePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG,
                    "takePaymentWithCheckInId no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }
    }

    /**
     * Copies the five receipt fields of a take-payment response (preference token, masked phone,
     * calling code, masked email and customer id) into a new BuyerInfoImpl builder. The builder is
     * returned unbuilt and the caller calls build when it creates the record; callers use it only
     * when the token passes StringUtil.isNotEmpty.
     */
    private BuyerInfo.Builder createBuyerInfoFromTakePayment(MerchantTakePaymentResponse response) {
        BuyerInfo.Builder buyerInfoBuilder = new BuyerInfoImpl.Builder();
        buyerInfoBuilder.setReceiptPreferenceToken(response.getReceiptPreferenceToken());
        buyerInfoBuilder.setMaskedPhone(response.getMaskedPhone());
        buyerInfoBuilder.setPhoneCallingCode(response.getPhoneCallingCode());
        buyerInfoBuilder.setMaskedEmail(response.getMaskedEmail());
        buyerInfoBuilder.setReceiptCustomerId(response.getCustomerId());
        return buyerInfoBuilder;
    }

    /**
     * Same five fields as createBuyerInfoFromTakePayment, read from a
     * MerchantFinalizePaymentResponse; both Hybrid finalize branches use it to replace the buyer
     * info on the record they return.
     */
    private BuyerInfo.Builder createBuyerInfoFromFinalize(MerchantFinalizePaymentResponse response) {
        BuyerInfo.Builder buyerInfoBuilder = new BuyerInfoImpl.Builder();
        buyerInfoBuilder.setReceiptPreferenceToken(response.getReceiptPreferenceToken());
        buyerInfoBuilder.setMaskedPhone(response.getMaskedPhone());
        buyerInfoBuilder.setPhoneCallingCode(response.getPhoneCallingCode());
        buyerInfoBuilder.setMaskedEmail(response.getMaskedEmail());
        buyerInfoBuilder.setReceiptCustomerId(response.getCustomerId());
        return buyerInfoBuilder;
    }

    /**
     * Takes payment with a buyer's pay code, available only under OAuthCredentials. Hybrid
     * credentials get the same no-authentication-method error as missing credentials, not the
     * unsupported-operation error that doCashOrCheckRefund uses.
     */
    @Override
    public void takePaymentWithPayCode(final InvoiceImpl invoice, PayCode paycode,
            final ServiceCallback<TransactionRecord> callback, final boolean isAuthPayment) {
        Credentials credentials = SDKCore.getCredentials();
        // Guard clause: anything that is not OAuthCredentials, null included, is answered
        // synchronously, and the method returns before a request is built.
        if (!(credentials instanceof OAuthCredentials)) {
            Logging.e(LOG_TAG, "takePaymentWithPayCode no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
            return;
        }

        final HereTakePaymentRequest request = new HereTakePaymentRequest(invoice, paycode);
        final HereTakePaymentResponse response = new HereTakePaymentResponse();
        // The auth flag reaches the server only through the request; unlike takePaymentWithCard,
        // the success handler below does not call setAuthorizationId.
        request.setIsAuthPayment(isAuthPayment);
        InternalServiceCallback<HereTakePaymentResponse> serviceCallback =
                new InternalServiceCallback<HereTakePaymentResponse>() {

                    @Override
                    public void invoke(HereTakePaymentResponse response) {
                        String description = "withInvoiceID: " + invoice.getId();
                        Logging.logServiceCallResult(request, response, description);
                        if (response.isSuccess()) {
                            callback.setSuccess(true);
                            // Keep the buyer's receipt customer id and preference token on the
                            // invoice for sending receipts.
                            invoice.getBuyerInfo().setReceiptCustomerId(response.getCustomerId());
                            invoice.getBuyerInfo()
                                    .setReceiptPreferenceToken(response.getReceiptPreferenceToken());
                            callback.invoke(invoice.createTransactionRecord(
                                    response.getTransactionId(), response.getTransactionHandle(),
                                    response.getAuthCode(), response.getResponseCode()));
                        } else if (!response.isSuccess() && response.hasErrors()) {
                            for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                    .getErrors()) {
                                callback.addError(LibraryErrors.mapApiErrors(serviceError));
                            }
                            // As in the OAuth card path, a failure with listed errors still hands
                            // the caller a record built from the failed response's id, handle,
                            // auth code and response code.
                            callback.setSuccess(false);
                            callback.invoke(invoice.createTransactionRecord(
                                    response.getTransactionId(), response.getTransactionHandle(),
                                    response.getAuthCode(), response.getResponseCode()));
                        } else {
                            callback.addError(new ServiceError("-1",
                                    "The response indicates a failure but provided no message.",
                                    null, LibraryErrors.CommonErrors.UnknownError));
                            callback.setSuccess(false);
                            callback.invoke(null);
                        }
                    }

                    @Override
                    public HereTakePaymentResponse getResponse() {
                        return response;
                    }
                };
        mServiceInterface.submit(request, serviceCallback);

    }

    /**
     * Cash and check take the same path; takePayment receives only the invoice and callback, so
     * anything that tells the two apart has to be carried by the invoice.
     */
    @Override
    public void takePaymentWithCash(InvoiceImpl invoice,
            ServiceCallback<TransactionRecord> callback) {
        takePayment(invoice, callback);
    }

    /**
     * Identical to takePaymentWithCash apart from the interface method it implements.
     */
    @Override
    public void takePaymentWithCheck(InvoiceImpl invoice,
            ServiceCallback<TransactionRecord> callback) {
        takePayment(invoice, callback);
    }

    /**
     * Records a cash or check payment against the invoice with the API chosen by the credentials;
     * there is no auth flag, card or tab. A successful call yields a record created with an empty
     * id, because neither response type is asked for a transaction id.
     */
    private void takePayment(final InvoiceImpl invoice,
            final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            final HereTakePaymentRequest request = new HereTakePaymentRequest(invoice);
            // The request class is the one card payments use, but its response is parsed as
            // HereCashOrCheckPaymentResponse.
            final HereCashOrCheckPaymentResponse response = new HereCashOrCheckPaymentResponse();
            InternalServiceCallback<HereCashOrCheckPaymentResponse> serviceCallback =
                    new InternalServiceCallback<HereCashOrCheckPaymentResponse>() {

                        @Override
                        public void invoke(HereCashOrCheckPaymentResponse response) {
                            String description = "withInvoiceID: " + invoice.getId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.invoke(invoice.createTransactionRecord(""));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereCashOrCheckPaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // Hybrid uses the invoice-only MerchantTakePaymentRequest constructor, the same one
            // the Hybrid check-in path starts from, paired with CashOrCheckPaymentResponse.
            final MerchantTakePaymentRequest request = new MerchantTakePaymentRequest(invoice);
            final CashOrCheckPaymentResponse response = new CashOrCheckPaymentResponse();
            InternalServiceCallback<CashOrCheckPaymentResponse> serviceCallback =
                    new InternalServiceCallback<CashOrCheckPaymentResponse>() {

                        @Override
                        public void invoke(CashOrCheckPaymentResponse response) {
                            String description = "withInvoiceID: " + invoice.getId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // Same empty-id record as the OAuth branch; nothing from the
                                // response goes into it.
                                callback.invoke(invoice.createTransactionRecord(""));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.setSuccess(false);
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.invoke(null);
                            }

                        }

                        @Override
                        public CashOrCheckPaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "takePayment no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }
    }

    /**
     * Fails an operation without sending anything. It adds one error with code "01046" and the
     * NoTokenError category, sets success false and passes a null result, in the same order the
     * asynchronous handlers use. The callback runs inside the calling method, before that method
     * returns.
     */
    private void respondWith_NoAuthMethodSpecified(ServiceCallback<?> callback) {
        callback.addError(new ServiceError("01046",
                "You are attempting to use a method "
                        + "with no authentication method specified.",
                null, LibraryErrors.CommonErrors.NoTokenError));
        callback.setSuccess(false);
        callback.invoke(null);
    }

    /**
     * Same pattern with code "01045" and the UnSupportedOperationError category; in this class
     * only doCashOrCheckRefund calls it, for OAuth credentials.
     */
    private void respondWith_UnsupportedOperation(ServiceCallback<?> callback) {
        callback.addError(new ServiceError("01045",
                "this operation is not supported "
                        + "with the authentication method you are using.",
                null, LibraryErrors.CommonErrors.UnSupportedOperationError));
        callback.setSuccess(false);
        callback.invoke(null);
    }

    /**
     * Same pattern with the caller's message, code "01023" and the InvalidField category;
     * sendReceipt uses it when it has neither an invoice nor a record.
     */
    private void respondWith_ErrorMessage(ServiceCallback<?> callback, String errorMsg) {
        callback.addError(
                new ServiceError("01023", errorMsg, null, LibraryErrors.CommonErrors.InvalidField));
        callback.setSuccess(false);
        callback.invoke(null);
    }

    /**
     * Asks the server whether a card payment may be refunded and answers the callback with the
     * eligibility flag. Card data is unpacked before the credentials check and used only by the
     * Hybrid branch, while the OAuth branch passes the whole SecureCreditCard on, so cardData and
     * its secure data must be non-null under either type.
     */
    @Override
    public void doMerchantCheckRefundEligibility(SecureCreditCard cardData, final String invoiceId,
            final String transactionId, final ServiceCallback<Boolean> callback) {
        // Holds either the EMV data or the track data, never both: a non-empty emv value wins, and
        // the tracks are then not read.
        MerchantCheckRefundEligibilityRequest.CardDataForRefund cardDataForRefund = new MerchantCheckRefundEligibilityRequest.CardDataForRefund();
        String data = cardData.getSecureData().optString("emv");
        // Null and empty are both treated as absent. Example: emv empty, track1 empty and track2
        // present give a CardDataForRefund with only track2 set, because each track is set only
        // when non-empty.
        if (data == null || data.length() <= 0) {
            String track1 = cardData.getSecureData().optString("track1");
            String track2 = cardData.getSecureData().optString("track2");
            if (track1 != null && track1.length() > 0) {
                cardDataForRefund.setTrack1(track1);
            }
            if (track2 != null && track2.length() > 0) {
                cardDataForRefund.setTrack2(track2);
            }
        } else {
            cardDataForRefund.setEmv(data);
        }
        // These three strings go only into the Hybrid request: serial as the terminal id, and the
        // two presence values after conversion to Boolean below.
        String terminalId = cardData.getSecureData().optString("serial");
        String signatureRequired = cardData.getSecureData().optString("signaturePresent");
        String pinPresent = cardData.getSecureData().optString("pinPresent");

        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // The OAuth request takes the two ids and the full card object; cardDataForRefund and
            // the three strings read above are not passed to it.
            final HereCheckRefundEligibilityRequest request = new HereCheckRefundEligibilityRequest(
                    transactionId, invoiceId, cardData);

            final HereCheckRefundEligibilityResponse response =
                    new HereCheckRefundEligibilityResponse();
            InternalServiceCallback<HereCheckRefundEligibilityResponse> serviceCallback =
                    new InternalServiceCallback<HereCheckRefundEligibilityResponse>() {

                        @Override
                        public void invoke(HereCheckRefundEligibilityResponse response) {
                            String description = "forInvoiceID: " + invoiceId;
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The caller gets the response's eligibility value. The two
                                // failure branches differ: listed errors give a null result, while
                                // a failure without them gives false.
                                callback.invoke(response.getIsEligible());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.setSuccess(false);
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                // The success flag is false here even though a Boolean result is
                                // passed, so callers must check the flag and not rely on the
                                // result alone.
                                callback.invoke(false);
                            }
                        }

                        @Override
                        public HereCheckRefundEligibilityResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            final MerchantCheckRefundEligibilityRequest request;
            // Only the exact lowercase string "true" counts. "true" gives true, while null,
            // "false" or "TRUE" give false, because String.equals is case-sensitive.
            final Boolean signatureRequiredB = signatureRequired == null ? false
                    : signatureRequired.equals("true");
            final Boolean pinPresentB = pinPresent == null ? false : pinPresent.equals("true");
            // The Hybrid request gets the invoice id, card data, both flags, the terminal id and
            // the card's data source type; the transaction id parameter is not part of it.
            request = new MerchantCheckRefundEligibilityRequest(invoiceId, cardDataForRefund,
                    signatureRequiredB, pinPresentB, terminalId, cardData.getDataSourceType());
            final MerchantCheckRefundEligibilityResponse response =
                    new MerchantCheckRefundEligibilityResponse();
            InternalServiceCallback<MerchantCheckRefundEligibilityResponse> serviceCallback =
                    new InternalServiceCallback<MerchantCheckRefundEligibilityResponse>() {

                        @Override
                        public void invoke(MerchantCheckRefundEligibilityResponse response) {
                            String description = "forInvoiceID: " + invoiceId;
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.invoke(response.getIsEligible());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.setSuccess(false);
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.invoke(false);
                            }
                        }

                        @Override
                        public MerchantCheckRefundEligibilityResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG,
                    "doMerchantCheckRefundEligibility no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }
    }

    /**
     * Refunds a cash or check invoice by its id and answers with the invoice status the server
     * returns. Only Hybrid credentials send a request; OAuth gets the unsupported-operation error
     * and any other value the no-authentication error, both inside this call.
     */
    @Override
    public void doCashOrCheckRefund(final String invoiceId,
            final ServiceCallback<InvoiceStatus> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            Logging.e(LOG_TAG, "doCashOrCheckRefund is not supported for OAuthCredentials");
            respondWith_UnsupportedOperation(callback);
        } else if (credentials instanceof HybridCredentials) {
            // Only the invoice id is sent; no amount or transaction id is part of this request.
            final RefundInvoiceRequest request = new RefundInvoiceRequest(invoiceId);
            final RefundInvoiceResponse response = new RefundInvoiceResponse();
            InternalServiceCallback<RefundInvoiceResponse> serviceCallback =
                    new InternalServiceCallback<RefundInvoiceResponse>() {

                        @Override
                        public void invoke(RefundInvoiceResponse response) {
                            String descriptionMessage = "withInvoiceID: " + invoiceId;
                            Logging.logServiceCallResult(request, response, descriptionMessage);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The status comes straight from the response; no local invoice
                                // object is changed, since this method only has the id.
                                callback.invoke(response.getInvoiceStatus());
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public RefundInvoiceResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "doCashOrCheckRefund no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }

    }

    /**
     * Refunds an amount against a transaction id. Both branches send the id and amount unchanged
     * and answer success with a record built directly from the refund id, with null for the other
     * three constructor arguments, rather than one created through an invoice.
     */
    @Override
    public void doRefund(final String transactionId, final BigDecimal amount,
            final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // The amount is passed through as given; this method does not compare it with any
            // invoice total.
            final RefundRequest request = new RefundRequest(transactionId, amount);
            final RefundResponse response = new RefundResponse();
            InternalServiceCallback<RefundResponse> serviceCallback =
                    new InternalServiceCallback<RefundResponse>() {
                        @Override
                        public void invoke(RefundResponse response) {
                            String description = "withTransactionID: " + transactionId;
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.invoke(new TransactionRecordImpl(
                                        response.getTransactionIdForRefund(), null, null, null));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public RefundResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // NVPRefundRequest takes the same two values as the OAuth RefundRequest, and the
            // result handling below matches that branch, including the synthetic unknown error.
            final NVPRefundRequest request = new NVPRefundRequest(transactionId, amount);
            final NVPRefundResponse response = new NVPRefundResponse();
            InternalServiceCallback<NVPRefundResponse> serviceCallback =
                    new InternalServiceCallback<NVPRefundResponse>() {
                        @Override
                        public void invoke(NVPRefundResponse response) {
                            String description = "withTransactionID: " + transactionId;
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.invoke(new TransactionRecordImpl(
                                        response.getTransactionIdForRefund(), null, null, null));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public NVPRefundResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "doRefund no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }

    }

    /**
     * Completes a card payment with the buyer's signature and answers with a record that carries
     * the server's new transaction number. The two credential types differ in what they send and
     * in which record they return: OAuth returns a new record, while Hybrid updates and returns
     * the one passed in.
     */
    @Override
    public void finalizePaymentForCard(final TransactionRecord transactionRecord, String signature,
            final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            String trxnId;
            // An authorization record keeps its id in authorizationId with transactionId null, so
            // that id is preferred. Example: authorizationId A1 sends A1, while a sale record
            // whose authorizationId fails StringUtil.isNotEmpty sends its transactionId.
            if (StringUtil.isNotEmpty(transactionRecord.getAuthorizationId())) {
                trxnId = transactionRecord.getAuthorizationId();
            } else {
                trxnId = transactionRecord.getTransactionId();
            }

            // The Here request gets the invoice id, the chosen id, null in the third position, the
            // stored response code and the signature; the transaction handle is not sent on this
            // path.
            final HereFinalizePaymentRequest request = new HereFinalizePaymentRequest(
                    transactionRecord.getPayPalInvoiceId(), trxnId, null,
                    transactionRecord.getResponseCode(), signature);
            final HereFinalizePaymentResponse response = new HereFinalizePaymentResponse();
            InternalServiceCallback<HereFinalizePaymentResponse> serviceCallback =
                    new InternalServiceCallback<HereFinalizePaymentResponse>() {
                        @Override
                        public void invoke(HereFinalizePaymentResponse response) {
                            // Logged with the record's transaction id as it was before this call;
                            // for an authorization record that is null, which string concatenation
                            // prints as "null".
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The new txNum is set on a new TransactionRecordImpl constructed
                                // from the passed record, so this branch calls no setter on the
                                // caller's object.
                                TransactionRecord record = new TransactionRecordImpl(
                                        transactionRecord);
                                ((TransactionRecordImpl) record)
                                        .setTransactionId(response.getTxNum());
                                callback.invoke(record);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereFinalizePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The Hybrid request uses the transaction handle rather than an id, the literal action
            // "Sign", the response code and the signature.
            final MerchantFinalizePaymentRequest request = new MerchantFinalizePaymentRequest(
                    transactionRecord.getPayPalInvoiceId(), transactionRecord.getTransactionHandle(),
                    "Sign", transactionRecord.getResponseCode(), signature);
            final MerchantFinalizePaymentResponse response = new MerchantFinalizePaymentResponse();
            InternalServiceCallback<MerchantFinalizePaymentResponse> serviceCallback =
                    new InternalServiceCallback<MerchantFinalizePaymentResponse>() {
                        @Override
                        public void invoke(MerchantFinalizePaymentResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The passed record is cast and changed in place, so it must be a
                                // TransactionRecordImpl; the caller's object gains the new
                                // transaction id and possibly new buyer info, and that same object
                                // is the result.
                                TransactionRecordImpl transactionRecordImpl = (TransactionRecordImpl) transactionRecord;
                                transactionRecordImpl.setTransactionId(response.getTxNum());
                                String receiptPreferenceToken = response
                                        .getReceiptPreferenceToken();
                                // Buyer info is replaced only when a non-empty receipt preference
                                // token comes back; otherwise the record keeps the buyer info it
                                // had.
                                if (StringUtil.isNotEmpty(receiptPreferenceToken)) {
                                    BuyerInfo.Builder buyerInfoBuilder = createBuyerInfoFromFinalize(
                                            response);
                                    transactionRecordImpl.setBuyerInfo(buyerInfoBuilder.build());
                                }
                                callback.invoke(transactionRecord);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError es : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(es));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public MerchantFinalizePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "finalizePaymentForCard no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }
    }

    /**
     * Completes an EMV card payment by sending the EMV data, the signature and a caller-given
     * action, together with the invoice id, transaction handle and response code from the record.
     * Unlike finalizePaymentForCard, the OAuth branch sends the handle instead of choosing between
     * the authorization and transaction ids; each branch then handles its result as
     * finalizePaymentForCard does.
     */
    @Override
    public void finalizePaymentForEmv(final TransactionRecord transactionRecord, String emvData,
            String signature, String action, final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // Both branches pass the caller's action unchanged, so this method adds no fixed
            // action value of its own.
            final HereFinalizePaymentRequest request = new HereFinalizePaymentRequest(
                    transactionRecord.getPayPalInvoiceId(), transactionRecord.getTransactionHandle(),
                    action, transactionRecord.getResponseCode(), signature, emvData);
            final HereFinalizePaymentResponse response = new HereFinalizePaymentResponse();
            InternalServiceCallback<HereFinalizePaymentResponse> serviceCallback =
                    new InternalServiceCallback<HereFinalizePaymentResponse>() {
                        @Override
                        public void invoke(HereFinalizePaymentResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // As in finalizePaymentForCard, the txNum goes onto a new record,
                                // and the passed record is not the one handed back.
                                TransactionRecord record = new TransactionRecordImpl(
                                        transactionRecord);
                                ((TransactionRecordImpl) record)
                                        .setTransactionId(response.getTxNum());
                                callback.invoke(record);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereFinalizePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            final MerchantFinalizePaymentRequest request = new MerchantFinalizePaymentRequest(
                    transactionRecord.getPayPalInvoiceId(), transactionRecord.getTransactionHandle(),
                    action, transactionRecord.getResponseCode(), signature, emvData);
            final MerchantFinalizePaymentResponse response = new MerchantFinalizePaymentResponse();
            InternalServiceCallback<MerchantFinalizePaymentResponse> serviceCallback =
                    new InternalServiceCallback<MerchantFinalizePaymentResponse>() {
                        @Override
                        public void invoke(MerchantFinalizePaymentResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // Same in-place update as the Hybrid card finalize: the passed
                                // record must be a TransactionRecordImpl, and it is returned after
                                // its id and possibly its buyer info change.
                                TransactionRecordImpl transactionRecordImpl = (TransactionRecordImpl) transactionRecord;
                                transactionRecordImpl.setTransactionId(response.getTxNum());
                                String receiptPreferenceToken = response
                                        .getReceiptPreferenceToken();
                                if (StringUtil.isNotEmpty(receiptPreferenceToken)) {
                                    BuyerInfo.Builder buyerInfoBuilder = createBuyerInfoFromFinalize(
                                            response);
                                    transactionRecordImpl.setBuyerInfo(buyerInfoBuilder.build());
                                }
                                callback.invoke(transactionRecord);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError es : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(es));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public MerchantFinalizePaymentResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "finalizePaymentForEmv no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }

    }

    /**
     * Builds the payload a card payment request would carry, optionally with a signature, without
     * submitting anything. The request class follows the credentials as in takePaymentWithCard,
     * and for any other credentials value, null included, the result is null.
     */
    @Override
    public String getCardPaymentPayload(InvoiceImpl invoice, SecureCreditCard cardData,
            String signature) {
        Credentials credentials = SDKCore.getCredentials();
        String payload = null;
        if (credentials instanceof OAuthCredentials) {
            HereTakePaymentRequest request = new HereTakePaymentRequest(invoice, cardData);
            // The signature setter is skipped for null, so the payload then has whatever signature
            // state the new request holds.
            if (null != signature) {
                request.setSignature(signature);
            }
            payload = request.getPayloadAsString();
        } else if (credentials instanceof HybridCredentials) {
            MerchantTakePaymentRequest request = new MerchantTakePaymentRequest(invoice, cardData);
            if (null != signature) {
                request.setSignature(signature);
            }
            payload = request.getPayloadAsString();
        }
        return payload;
    }

    /**
     * Sends a receipt for a transaction record; the private overload takes the invoice from the
     * record and copies the record's buyer info onto it.
     */
    @Override
    public void sendReceipt(TransactionRecord record, String sendTo, boolean isEmail,
            String transactionType, final ServiceCallback<Boolean> callback) {
        sendReceipt(null, record, sendTo, isEmail, transactionType, callback);
    }

    /**
     * Sends a receipt for an invoice alone; with no record, the invoice's buyer info is left as it
     * is.
     */
    @Override
    public void sendReceipt(Invoice invoice, String sendTo, boolean isEmail, String transactionType,
            final ServiceCallback<Boolean> callback) {
        sendReceipt(invoice, null, sendTo, isEmail, transactionType, callback);
    }

    /**
     * Sends a receipt to sendTo, flagged as email or not by isEmail, for an invoice, a transaction
     * record or both, and answers true on success. At least one of the two must be non-null. When
     * a record is given, its buyer info is first set on the invoice, which changes that invoice
     * object for everything that holds it.
     */
    private void sendReceipt(final Invoice invoice, final TransactionRecord record, String sendTo,
            boolean isEmail, String transactionType, final ServiceCallback<Boolean> callback) {
        // Checked before the credentials, so this error is reported even when no credentials are
        // set.
        if (null == invoice && null == record) {
            respondWith_ErrorMessage(callback, "Invoice and record both are null");
            return;
        }
        // invoiceCopy is another reference to the same object, not a copy; it falls back to the
        // record's invoice when no invoice was passed.
        Invoice invoiceCopy = invoice;
        if (null == invoiceCopy && null != record) {
            invoiceCopy = record.getInvoice();
        }
        // When both arguments are given, the passed invoice, not the record's own invoice,
        // receives the record's buyer info. When only a record is given, record.getInvoice() must
        // be non-null, or setBuyerInfo throws a NullPointerException.
        if (record != null) {
            invoiceCopy.setBuyerInfo(record.getBuyerInfo());
        }

        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // With a record, the Here request is built from the record and invoiceCopy is not
            // passed, though its buyer info was still updated above.
            SendReceiptRequest req = null;
            if (record != null) {
                req = new SendReceiptRequest(record, sendTo, isEmail, transactionType);
            } else {
                req = new SendReceiptRequest(invoiceCopy, sendTo, isEmail, transactionType);
            }
            // The anonymous callback below may capture only effectively final locals, and req is
            // assigned twice, so this final copy is the variable it uses.
            final SendReceiptRequest request = req;

            final SendReceiptResponse response = new SendReceiptResponse();
            InternalServiceCallback<SendReceiptResponse> serviceCallback =
                    new InternalServiceCallback<SendReceiptResponse>() {

                        @Override
                        public void invoke(SendReceiptResponse response) {
                            // The log text prefers the record's transaction id and uses the
                            // invoice id only when no record was passed; the guard at the top
                            // makes sure one of the two is set.
                            String description = null;
                            if (null != record) {
                                description = "withTransactionID: " + record.getTransactionId();
                            } else if (null != invoice) {
                                description = "withInvoiceID: " + invoice.getId();
                            }
                            Logging.logServiceCallResult(request, response, description);
                            // Success passes true as the result; both failure branches pass null.
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.invoke(true);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public SendReceiptResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The Hybrid request is built from invoiceCopy alone, including the buyer info copied
            // from the record above; sendTo, isEmail and transactionType are not passed to it.
            final MerchantSendReceiptRequest request = new MerchantSendReceiptRequest(invoiceCopy);
            final MerchantSendReceiptResponse response = new MerchantSendReceiptResponse();
            InternalServiceCallback<MerchantSendReceiptResponse> serviceCallback =
                    new InternalServiceCallback<MerchantSendReceiptResponse>() {

                        @Override
                        public void invoke(MerchantSendReceiptResponse response) {
                            // Same log text rule as the OAuth branch, with the record's
                            // transaction id taking precedence over the invoice id.
                            String description = null;
                            if (null != record) {
                                description = "withTransactionID: " + record.getTransactionId();
                            } else if (null != invoice) {
                                description = "withInvoiceID: " + invoice.getId();
                            }
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                callback.invoke(true);
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public MerchantSendReceiptResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "sendReceipt no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }

    }

    /**
     * Captures an authorized payment, finally when isFinalCapture is true or partially otherwise,
     * and updates the invoice status on success. Both branches send the record's authorization id,
     * which takePaymentWithCard sets for authorization payments, together with the amount and the
     * final flag.
     */
    @Override
    public void capturePayment(final TransactionRecord transactionRecord, BigDecimal amount,
            final boolean isFinalCapture, final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            final HereCaptureRequest request = new HereCaptureRequest(
                    transactionRecord.getAuthorizationId(), amount, isFinalCapture);
            final HereCaptureResponse response = new HereCaptureResponse();
            InternalServiceCallback<HereCaptureResponse> serviceCallback =
                    new InternalServiceCallback<HereCaptureResponse>() {
                        @Override
                        public void invoke(HereCaptureResponse response) {
                            // For a record from a card authorization the logged transaction id is
                            // null, since the id was moved to authorizationId.
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The record's invoice is cast to InvoiceImpl and its status
                                // changed before the callback runs. Example: isFinalCapture false
                                // sets PARTIALLY_CAPTURED, and a later call with true sets PAID.
                                InvoiceImpl invoiceImpl = (InvoiceImpl) transactionRecord
                                        .getInvoice();
                                invoiceImpl.setStatus(isFinalCapture ? Invoice.Status.PAID
                                        : Invoice.Status.PARTIALLY_CAPTURED);
                                // The result is a new record created by the invoice from the
                                // capture id and the authorization id; this method calls no setter
                                // on the passed record.
                                callback.invoke(invoiceImpl.createTransactionRecord(
                                        response.getCaptureId(),
                                        transactionRecord.getAuthorizationId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereCaptureResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // The NVP request receives the same three values, and success handling matches the
            // OAuth branch step for step.
            final NVPCaptureRequest request = new NVPCaptureRequest(
                    transactionRecord.getAuthorizationId(), amount, isFinalCapture);
            final NVPCaptureResponse response = new NVPCaptureResponse();
            InternalServiceCallback<NVPCaptureResponse> serviceCallback =
                    new InternalServiceCallback<NVPCaptureResponse>() {
                        @Override
                        public void invoke(NVPCaptureResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                InvoiceImpl invoiceImpl = (InvoiceImpl) transactionRecord
                                        .getInvoice();
                                // Status is set before the callback runs here too, so both
                                // credential types leave the invoice in the same state.
                                invoiceImpl.setStatus(isFinalCapture ? Invoice.Status.PAID
                                        : Invoice.Status.PARTIALLY_CAPTURED);
                                callback.invoke(invoiceImpl.createTransactionRecord(
                                        response.getCaptureId(),
                                        transactionRecord.getAuthorizationId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError serviceError : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(serviceError));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public NVPCaptureResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "capturePayment no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }

    }

    /**
     * Voids an authorization, sets the record's invoice to CANCELED on success and answers with a
     * new record created from the void response id. OAuth sends the invoice grand total along with
     * the authorization id, while Hybrid sends the id alone.
     */
    @Override
    public void voidAuthorization(final TransactionRecord transactionRecord,
            final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // The grand total is read from the record's invoice when the request is built, so
            // getInvoice() must be non-null on this path.
            final HereVoidRequest request = new HereVoidRequest(
                    transactionRecord.getAuthorizationId(),
                    transactionRecord.getInvoice().getGrandTotal());
            final HereVoidResponse response = new HereVoidResponse();
            InternalServiceCallback<HereVoidResponse> serviceCallback =
                    new InternalServiceCallback<HereVoidResponse>() {
                        @Override
                        public void invoke(HereVoidResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                InvoiceImpl invoiceImpl = (InvoiceImpl) transactionRecord
                                        .getInvoice();
                                // The status changes before invoke, so the caller's callback
                                // already sees a CANCELED invoice.
                                invoiceImpl.setStatus(Invoice.Status.CANCELED);
                                // The returned record comes from the invoice and holds the void
                                // response id; the passed record is not modified.
                                callback.invoke(invoiceImpl.createTransactionRecord(response.getId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError es : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(es));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereVoidResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // NVPVoidRequest needs only the authorization id; no amount is sent on this path.
            final NVPVoidRequest request = new NVPVoidRequest(
                    transactionRecord.getAuthorizationId());
            final NVPVoidResponse response = new NVPVoidResponse();
            InternalServiceCallback<NVPVoidResponse> serviceCallback =
                    new InternalServiceCallback<NVPVoidResponse>() {
                        @Override
                        public void invoke(NVPVoidResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // The cast requires the record's invoice to be an InvoiceImpl, as
                                // in the OAuth branch.
                                InvoiceImpl invoiceImpl = (InvoiceImpl) transactionRecord.getInvoice();
                                invoiceImpl.setStatus(Invoice.Status.CANCELED);
                                callback.invoke(invoiceImpl.createTransactionRecord(response.getId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError es : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(es));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public NVPVoidResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "voidAuthorization no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }

    }

    /**
     * Refunds a captured payment and marks its invoice REFUNDED on success. Unlike capture and
     * void, it sends the record's transaction id, not the authorization id; OAuth also sends the
     * invoice's grand total as the amount, while Hybrid sends the id alone.
     */
    @Override
    public void refundCapturedPayment(final TransactionRecord transactionRecord,
            final ServiceCallback<TransactionRecord> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            // The amount is always the invoice's grand total at call time, so this branch has no
            // partial refund; doRefund takes an explicit amount instead.
            final HereCapturedRefundRequest request = new HereCapturedRefundRequest(
                    transactionRecord.getTransactionId(),
                    transactionRecord.getInvoice().getGrandTotal());
            final HereCapturedRefundResponse response = new HereCapturedRefundResponse();
            InternalServiceCallback<HereCapturedRefundResponse> serviceCallback =
                    new InternalServiceCallback<HereCapturedRefundResponse>() {
                        @Override
                        public void invoke(HereCapturedRefundResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                InvoiceImpl invoiceImpl = (InvoiceImpl) transactionRecord
                                        .getInvoice();
                                // The status change happens before invoke, matching capture and
                                // void, so the invoice is already REFUNDED when the caller's
                                // callback runs.
                                invoiceImpl.setStatus(Invoice.Status.REFUNDED);
                                callback.invoke(invoiceImpl.createTransactionRecord(response.getId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError es : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(es));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public HereCapturedRefundResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // NVPCapturedRefundRequest takes only the transaction id; no amount is given on this
            // path.
            final NVPCapturedRefundRequest request = new NVPCapturedRefundRequest(
                    transactionRecord.getTransactionId());
            final NVPCapturedRefundResponse response = new NVPCapturedRefundResponse();
            InternalServiceCallback<NVPCapturedRefundResponse> serviceCallback =
                    new InternalServiceCallback<NVPCapturedRefundResponse>() {
                        @Override
                        public void invoke(NVPCapturedRefundResponse response) {
                            String description =
                                    "withTransactionID: " + transactionRecord.getTransactionId();
                            Logging.logServiceCallResult(request, response, description);
                            if (response.isSuccess()) {
                                callback.setSuccess(true);
                                // Same cast and REFUNDED update as the OAuth branch, followed by a
                                // new record created from the response id.
                                InvoiceImpl invoiceImpl = (InvoiceImpl) transactionRecord.getInvoice();
                                invoiceImpl.setStatus(Invoice.Status.REFUNDED);
                                callback.invoke(invoiceImpl.createTransactionRecord(response.getId()));
                            } else if (!response.isSuccess() && response.hasErrors()) {
                                for (com.paypal.merchant.sdk.internal.exception.ServiceError es : response
                                        .getErrors()) {
                                    callback.addError(LibraryErrors.mapApiErrors(es));
                                }
                                callback.setSuccess(false);
                                callback.invoke(null);
                            } else {
                                callback.addError(new ServiceError("-1",
                                        "The response indicates a failure but provided no message.",
                                        null, LibraryErrors.CommonErrors.UnknownError));
                                callback.setSuccess(false);
                                callback.invoke(null);
                            }
                        }

                        @Override
                        public NVPCapturedRefundResponse getResponse() {
                            return response;
                        }
                    };
            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG,
                    "refundCapturedPayment no supported authentication method specified");
            respondWith_NoAuthMethodSpecified(callback);
        }
    }
}
