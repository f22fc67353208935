/*
 * Sends invoice create, update, delete, get, send and cancel operations to a backend and converts
 * an invoice into the JSON body some of those requests use. Each operation reads the current
 * credentials from SDKCore. OAuthCredentials select the Here* request and response classes,
 * HybridCredentials select the mobileacquiringapi classes, and any other value, including null,
 * throws a ServiceError before anything is submitted. On a supported path, a prebuilt request is
 * paired with an InternalServiceCallback that owns its response object and is passed to the shared
 * ServiceInterface. The result reaches the caller's ServiceCallback only through that callback's
 * invoke method.
 */
package com.paypal.merchant.sdk.internal.service;

import android.text.TextUtils;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.domain.shopping.DiscountImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.ShippingImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.TaxRateImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceCreateRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceCreateResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceDeleteRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceDeleteResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceGetRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceGetResponse;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceUpdateRequest;
import com.paypal.merchant.sdk.internal.service.impl.hereapi.HereInvoiceUpdateResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceCancelRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceCancelResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceCreateRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceCreateResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceDeleteRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceDeleteResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceGetRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceGetResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceSendRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceSendResponse;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceUpdateRequest;
import com.paypal.merchant.sdk.internal.service.impl.mobileacquiringapi.InvoiceUpdateResponse;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton with a private constructor. All operations share the one ServiceInterface that
 * the constructor obtains.
 */
public class InvoiceServiceImpl implements InvoiceService {

    private static final String LOG_TAG = InvoiceServiceImpl.class.getSimpleName();

    /**
     * Assigned once in the constructor and used only as the target of submit, so every operation
     * goes through the same transport object.
     */
    private ServiceInterface mServiceInterface;
    /**
     * Created when the class is initialized, so getInstance needs no locking and returns the same
     * object on every call.
     */
    private static InvoiceService instance = new InvoiceServiceImpl();

    /**
     * Private so the static field is the only instance; the Volley-backed ServiceInterface is
     * fetched here rather than per request.
     */
    private InvoiceServiceImpl() {
        mServiceInterface = ServiceInterfaceVolleyImpl.getInstance();


    }

    /**
     * Returns the eagerly built singleton; it is never null after class initialization.
     */
    public static InvoiceService getInstance() {
        return instance;
    }


    /**
     * Creates an invoice. On success the callback gets the response's InvoiceStatus; on failure it
     * gets null plus one or more errors. Throws synchronously instead of calling back when no
     * supported credentials are set.
     */
    @Override
    public void createInvoice(final InvoiceImpl inputInvoice, final ServiceCallback<InvoiceStatus> callback) {

        // Credentials are read on every call, so switching credentials in SDKCore changes the
        // backend used by the next request.
        Credentials credentials = SDKCore.getCredentials();

        // instanceof is false for null, so missing credentials fall through to the final else and
        // throw error 01046.
        if (credentials instanceof OAuthCredentials) {
            // Both the request and the response are built from the caller's invoice; neither is
            // sent or read until submit and invoke run.
            final HereInvoiceCreateRequest request = new HereInvoiceCreateRequest(inputInvoice);
            final HereInvoiceCreateResponse response = new HereInvoiceCreateResponse(inputInvoice);

            // The parameter of invoke shadows the outer final response. The code reads the object
            // passed in, while getResponse returns the prebuilt one.
            InternalServiceCallback serviceCallback = new InternalServiceCallback<HereInvoiceCreateResponse>() {
                @Override
                public void invoke(HereInvoiceCreateResponse response) {
                    // The request and response are logged first, whatever the outcome, so failed
                    // calls are recorded too.
                    Logging.logServiceCallResult(request, response, null);

                    // There are three outcomes: success delivers the status; failure with errors
                    // forwards each mapped error; failure without errors adds one generic
                    // UnknownError. Both failure cases deliver null.
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoiceStatus());
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        // Each backend ServiceError is translated by LibraryErrors.mapApiErrors
                        // before it is added. Two backend errors give two callback errors in the
                        // same order.
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        // Errors and the success flag are set before invoke, so they are already
                        // on the callback when the result is delivered.
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        // Ensures a failed call always carries at least one error. Code "-1" with
                        // UnknownError marks a failure the backend did not explain.
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                // Gives the service interface the response object created before submit, which the
                // callback is tied to.
                @Override
                public HereInvoiceCreateResponse getResponse() {
                    return response;
                }
            };

            // The outcome reaches the caller only through serviceCallback.invoke; createInvoice
            // itself returns nothing.
            mServiceInterface.submit(request, serviceCallback);

        } else if (credentials instanceof HybridCredentials) {
            // Same flow as the OAuth branch, but with the mobileacquiringapi request and response
            // types.
            final InvoiceCreateRequest request = new InvoiceCreateRequest(inputInvoice);
            final InvoiceCreateResponse response = new InvoiceCreateResponse(inputInvoice);

            InternalServiceCallback serviceCallback = new InternalServiceCallback<InvoiceCreateResponse>() {
                @Override
                public void invoke(InvoiceCreateResponse response) {
                    Logging.logServiceCallResult(request, response, null);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoiceStatus());
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public InvoiceCreateResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "createInvoice no supported authentication method specified");
            // Thrown synchronously, so the caller's callback is never invoked and no request is
            // submitted for unsupported credentials.
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }

    }



    /**
     * Updates an existing invoice and reports its InvoiceStatus. The success and failure handling
     * is the same as in createInvoice, including a null result on failure.
     */
    @Override
    public void updateInvoice(final InvoiceImpl merchantInvoice, final ServiceCallback<InvoiceStatus> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            final HereInvoiceUpdateRequest request = new HereInvoiceUpdateRequest(merchantInvoice);
            // The OAuth update response is built without the invoice, unlike the Hybrid update
            // response at the matching step below.
            final HereInvoiceUpdateResponse response = new HereInvoiceUpdateResponse();

            InternalServiceCallback serviceCallback = new InternalServiceCallback<HereInvoiceUpdateResponse>() {
                @Override
                public void invoke(HereInvoiceUpdateResponse response) {
                    // Adds the invoice id to the log entry so the update can be traced by id.
                    String descriptionMessage = "withInvoiceID: " + merchantInvoice.getId();
                    Logging.logServiceCallResult(request, response, descriptionMessage);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoiceStatus());
                    } else if (!response.isSuccess() && response.hasErrors() == true) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public HereInvoiceUpdateResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);

        }else if (credentials instanceof HybridCredentials) {
            final InvoiceUpdateRequest request = new InvoiceUpdateRequest(merchantInvoice);
            // The Hybrid update response receives the invoice, as the create responses do.
            final InvoiceUpdateResponse response = new InvoiceUpdateResponse(merchantInvoice);

            InternalServiceCallback serviceCallback = new InternalServiceCallback<InvoiceUpdateResponse>() {
                @Override
                public void invoke(InvoiceUpdateResponse response) {
                    String descriptionMessage = "withInvoiceID: " + merchantInvoice.getId();
                    Logging.logServiceCallResult(request, response, descriptionMessage);
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoiceStatus());
                    } else if (!response.isSuccess() && response.hasErrors() == true) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public InvoiceUpdateResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);

        } else {
            Logging.e(LOG_TAG, "updateInvoice no supported authentication method specified");
            // Same 01046 error as the other operations when no supported credentials are set.
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }


    }

    /**
     * Deletes an invoice. The callback always gets a Boolean, true on success and false on either
     * failure outcome, never null.
     */
    @Override
    public void deleteInvoice(final InvoiceImpl invoice, final ServiceCallback<Boolean> callback) {
        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof OAuthCredentials) {
            final HereInvoiceDeleteRequest request = new HereInvoiceDeleteRequest(invoice);
            final HereInvoiceDeleteResponse response = new HereInvoiceDeleteResponse();

            InternalServiceCallback serviceCallback = new InternalServiceCallback<HereInvoiceDeleteResponse>() {
                @Override
                public void invoke(HereInvoiceDeleteResponse response) {
                    // The id is read when the response arrives, not when the request is built, so
                    // it reflects the invoice object's state at that time.
                    String descriptionMessage = "withInvoiceID: " + invoice.getId();
                    Logging.logServiceCallResult(request, response, descriptionMessage);

                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // Success is reported as true, not as an InvoiceStatus, because the
                        // callback type is Boolean.
                        callback.invoke(true);
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(false);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(false);
                    }
                }

                @Override
                public HereInvoiceDeleteResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {

            // Hybrid delete uses InvoiceDeleteRequest with the whole invoice and a response built
            // without it.
            final InvoiceDeleteRequest request = new InvoiceDeleteRequest(invoice);
            final InvoiceDeleteResponse response = new InvoiceDeleteResponse();

            InternalServiceCallback<InvoiceDeleteResponse> serviceCallback = new InternalServiceCallback<InvoiceDeleteResponse>() {
                @Override
                public void invoke(InvoiceDeleteResponse response) {
                    String descriptionMessage = "withInvoiceID: " + invoice.getId();
                    Logging.logServiceCallResult(request, response, descriptionMessage);

                    // On failure this branch invokes with false, as the OAuth path does.
                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(true);
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(false);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(false);
                    }
                }

                @Override
                public InvoiceDeleteResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);

        } else {
            Logging.e(LOG_TAG, "deleteInvoice: no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * Fetches an invoice by id. Success delivers response.getInvoice(); failure delivers null with
     * errors.
     */
    @Override
    public void getInvoice(final InvoiceImpl invoice, final ServiceCallback<InvoiceImpl> callback) {
        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof OAuthCredentials) {

            // Only the id goes into the request. The caller's invoice object goes to the response,
            // which returns the result through getInvoice.
            final HereInvoiceGetRequest request = new HereInvoiceGetRequest(invoice.getId());
            final HereInvoiceGetResponse response = new HereInvoiceGetResponse(invoice);

            InternalServiceCallback serviceCallback = new InternalServiceCallback<HereInvoiceGetResponse>() {
                @Override
                public void invoke(HereInvoiceGetResponse response) {
                    String descriptionMessage = "withInvoiceID: " + invoice.getId();
                    Logging.logServiceCallResult(request, response, descriptionMessage);

                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        // The delivered object comes from the response, not directly from the
                        // invoice argument.
                        callback.invoke(response.getInvoice());
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public HereInvoiceGetResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);
        } else if (credentials instanceof HybridCredentials) {
            // Hybrid fetch follows the same id-only request and invoice-holding response pattern.
            final InvoiceGetRequest request = new InvoiceGetRequest(invoice.getId());
            final InvoiceGetResponse response = new InvoiceGetResponse(invoice);

            InternalServiceCallback serviceCallback = new InternalServiceCallback<InvoiceGetResponse>() {
                @Override
                public void invoke(InvoiceGetResponse response) {
                    String descriptionMessage = "withInvoiceID: " + invoice.getId();
                    Logging.logServiceCallResult(request, response, descriptionMessage);

                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoice());
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public InvoiceGetResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);
        } else {
            Logging.e(LOG_TAG, "getInvoice: no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * Sends an invoice by id and reports the new InvoiceStatus. Only HybridCredentials are
     * supported.
     */
    @Override
    public void sendInvoice(final String invoiceID, final ServiceCallback<InvoiceStatus> callback) {
        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof OAuthCredentials) {
            Logging.e(LOG_TAG, "sendInvoice is not supported with OAuthCredentials");
            // OAuth credentials are rejected with 01045 (UnSupportedOperationError), unlike
            // missing credentials, which get 01046 (NoTokenError).
            throw new ServiceError("01045", "SendInvoice is not supported with this Authentication Method (OAUTH)", null, LibraryErrors.CommonErrors.UnSupportedOperationError);

        } else if (credentials instanceof HybridCredentials) {
            // The request is built from the id string alone, so no invoice object is needed to
            // send.
            final InvoiceSendRequest request = new InvoiceSendRequest(invoiceID);
            final InvoiceSendResponse response = new InvoiceSendResponse();

            InternalServiceCallback serviceCallback = new InternalServiceCallback<InvoiceSendResponse>() {
                @Override
                public void invoke(InvoiceSendResponse response) {
                    String descriptionMessage = "withInvoiceID: " + invoiceID;
                    Logging.logServiceCallResult(request, response, descriptionMessage);

                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoiceStatus());
                    } else if (!response.isSuccess() && response.hasErrors() == true) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public InvoiceSendResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);
        } else {
                Logging.e(LOG_TAG, "sendInvoice: no supported authentication methods specified");
                // Thrown synchronously like every other credential rejection, so the callback is
                // never reached.
                throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }

    }

    /**
     * Cancels an invoice by id. Like sendInvoice, it works only with HybridCredentials and
     * delivers the InvoiceStatus, or null on failure.
     */
    @Override
    public void cancelInvoice(final String merchantInvoiceID, final ServiceCallback<InvoiceStatus> callback) {
        Credentials credentials = SDKCore.getCredentials();

        if (credentials instanceof OAuthCredentials) {
            Logging.e(LOG_TAG, "cancelInvoice is not supported with oAuthCredentials");
            // Rejects OAuth with the same 01045 code that sendInvoice uses.
            throw new ServiceError("01045", "cancelInvoice is not supported with this Authentication Method (OAUTH)", null, LibraryErrors.CommonErrors.UnSupportedOperationError);

        } else if (credentials instanceof HybridCredentials) {
            // Only the id is carried; the response is created empty and read in invoke.
            final InvoiceCancelRequest request = new InvoiceCancelRequest(merchantInvoiceID);
            final InvoiceCancelResponse response = new InvoiceCancelResponse();

            InternalServiceCallback serviceCallback = new InternalServiceCallback<InvoiceCancelResponse>() {
                @Override
                public void invoke(InvoiceCancelResponse response) {
                    String descriptionMessage = "withInvoiceID: " + merchantInvoiceID;
                    Logging.logServiceCallResult(request, response, descriptionMessage);

                    if (response.isSuccess()) {
                        callback.setSuccess(true);
                        callback.invoke(response.getInvoiceStatus());
                    } else if (!response.isSuccess() && response.hasErrors() == true ) {
                        for (ServiceError error : response.getErrors()) {
                            callback.addError(LibraryErrors.mapApiErrors(error));
                        }
                        callback.setSuccess(false);
                        callback.invoke(null);
                    } else {
                        callback.addError(new ServiceError(
                                "-1",
                                "The response indicates a failure but provided no message.",
                                null,
                                LibraryErrors.CommonErrors.UnknownError));
                        callback.setSuccess(false);
                        callback.invoke(null);
                    }
                }

                @Override
                public InvoiceCancelResponse getResponse() {
                    return response;
                }
            };

            mServiceInterface.submit(request, serviceCallback);

        } else {
            Logging.e(LOG_TAG, "cancelInvoice: no supported authentication methods sepecified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }
    }

    /**
     * Every branch throws. Neither credential type is supported and missing credentials give
     * 01046, so the parameters and callback are never used.
     */
    @Override
    public void searchInvoices(String merchantEmail, String origin, int page, int pageSize, ServiceCallback<List<InvoiceImpl>> callback) {
        Credentials credentials = SDKCore.getCredentials();
        if (credentials instanceof OAuthCredentials) {
            Logging.e(LOG_TAG, "searchInvoices not supported with OAuthCredentials");
            throw new ServiceError("01045", "searchInvoices is not supported with this Authentication Method (OAUTH)", null, LibraryErrors.CommonErrors.UnSupportedOperationError);

        } else if (credentials instanceof HybridCredentials) {
            Logging.e(LOG_TAG, "searchInvoices not supported with HybridCredentials");
            // Hybrid is rejected here as well, with its own message but the same 01045 code.
            throw new ServiceError("01045", "SearchInvoice is not supported with this Authentication Method (Hybrid)", null, LibraryErrors.CommonErrors.UnSupportedOperationError);

        } else {
            Logging.e(LOG_TAG, "searchInvoices: no supported authentication method specified");
            throw new ServiceError("01046", "You are attempting to use a method with no authentication method specified.", null, LibraryErrors.CommonErrors.NoTokenError);
        }

    }


    /**
     * Static helpers that turn an InvoiceImpl and its merchant, buyer, items, discounts and
     * shipping into the JSON body, plus GMT timestamp formatting.
     */
    public static class Converters {
        /**
         * The pattern has no zone field. getGMTDateTimeString appends a literal "Z" after
         * formatting in GMT.
         */
        private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

        /**
         * Builds the invoice JSON. invoice and invoice.getMerchant() must be non-null, because
         * both are dereferenced without checks. Optional fields are added only when present or
         * valid.
         */
        public static JSONObject toJSONObject(InvoiceImpl invoice) {

            JSONObject invoiceAsJSON = new JSONObject();

            // Any JSONException ends the build early. The catch below prints the trace and the
            // fields already added are still returned.
            try {
                // Read once at the start and checked later to decide whether a dueDate is
                // attached.
                PaymentTerms terms = invoice.getPaymentTerms();

                invoiceAsJSON.put("merchantEmail", invoice.getMerchant().getEmail());
                // The currency comes from SDKCore's default, not from the invoice, so every
                // invoice is sent in the SDK-wide currency.
                invoiceAsJSON.put("currencyCode", SDKCore.getDefaultCurrency());
                // This field is a fixed value and does not depend on the invoice's PaymentTerms;
                // those terms only control whether dueDate is added below.
                invoiceAsJSON.put("paymentTerms", "DueOnReceipt");

                // Sent as the string "true" or "false", not as a JSON boolean.
                invoiceAsJSON.put("taxInclusive", invoice.getTaxInclusive()?"true":"false");
                // referrerCode is only sent when set
                if(!TextUtils.isEmpty(invoice.getReferrerCode())) {
                    invoiceAsJSON.put("referrerCode", invoice.getReferrerCode());
                }

                // Added only when set, as a GMT timestamp from getGMTDateTimeString.
                if(invoice.getInvoiceDate() != null){
                    Date dateTime = invoice.getInvoiceDate();
                    String dateTimeStr = getGMTDateTimeString(dateTime);
                    invoiceAsJSON.put("invoiceDate", dateTimeStr);
                }

                String logoUrl = invoice.getMerchant().getLogoUrl();
                if(logoUrl != null && logoUrl.contains("https://")) {
                    // optional parameter, only sent for https URLs
                    invoiceAsJSON.put("logoUrl", logoUrl);
                }

                // attach due date if terms say we should
                if(terms != null && terms.getTerms() != null && terms.getTerms().equals(PaymentTerms.DUE_ON_DATE_SPECIFIED.getTerms())) {
                    // When the terms ask for a specified due date but none is set, the current
                    // time is used, so the field is still present.
                    Date dateTime = invoice.getDueDate();
                    if( dateTime == null) {
                        dateTime = new Date();
                    }
                    String dateTimeStr = getGMTDateTimeString(dateTime);
                    invoiceAsJSON.put("dueDate", dateTimeStr);
                }

                // A non-null memo is sent as "note" even if it is empty; the same memo is sent
                // again as merchantMemo at the end, but only when it is not empty.
                if(invoice.getPrivateMemo() != null) {
                    invoiceAsJSON.put("note", invoice.getPrivateMemo());
                }

                // MerchantInfo object
                JSONObject merchantInfo = new JSONObject();
                // The merchant address is nested under merchantInfo only when present;
                // businessName is always put.
                Address currentAddress = invoice.getMerchant().getCurrentAddress();
                if (currentAddress != null) {
                    JSONObject address = addressToJson(currentAddress);
                    merchantInfo.put("address", address);
                }

                merchantInfo.put("businessName",invoice.getMerchant().getBusinessName());
                invoiceAsJSON.put("merchantInfo", merchantInfo);

                // billingInfo and payerEmail are both skipped when there is no buyer.
                if(invoice.getBuyerInfo() != null){
					BuyerInfo buyer = invoice.getBuyerInfo();
					JSONObject customerInfo = getCustomerInfoJson(invoice);
					invoiceAsJSON.put("billingInfo", customerInfo);

                    // A buyer without an email gets a fixed placeholder payerEmail, so the field
                    // is always present once billingInfo is sent.
                    if(null != buyer && null != buyer.getEmail()){
                        invoiceAsJSON.put("payerEmail", buyer.getEmail());
                    }else{
                        invoiceAsJSON.put("payerEmail", "noreply@invoices.example");
                    }
                }

                // Line items are collected first and then wrapped into the itemList object
                // together with the tip line.
                JSONArray itemList = new JSONArray();
                if(invoice != null){
                    // The tax flag is read once for the invoice. With tax disabled, no item
                    // carries tax fields even if it has a valid rate.
                    final boolean taxEnabled = invoice.getTaxEnabled();
                    for(InvoiceItem invoiceItem: invoice.getItems()){
                        JSONObject itemAsJSON = new JSONObject();
                        itemAsJSON.put("name", invoiceItem.getName());
                        // The quantity comes from the invoice's item-to-quantity mapping, not from
                        // the item, so the same item can carry different quantities on different
                        // invoices.
                        BigDecimal quantity = invoice.getQuantityForItem(invoiceItem);
                        itemAsJSON.put("quantity", BigDecimalUtils.formatAsDouble(quantity));
                        BigDecimal price = invoiceItem.getPrice();
                        itemAsJSON.put("unitPrice", BigDecimalUtils.formatAsDouble(price));
                        TaxRate tax = invoiceItem.getTaxRate();
                        // Tax fields are sent only when invoice tax is on and the item's rate
                        // passes TaxRateImpl.Validator.
                        if(taxEnabled && TaxRateImpl.Validator.isValid(tax)){
                            // attach tax information
                            itemAsJSON.put("taxName",tax.getName());
                            BigDecimal taxPercent = tax.getRateAsPercent();
                            itemAsJSON.put("taxRate", BigDecimalUtils.formatTaxAsString(taxPercent));
                        }
                        String desc = invoiceItem.getDescription();
                        if(desc != null){
                            itemAsJSON.put("description", desc);
                        }

                        // A valid line discount sets exactly one of two keys: discountAmount for
                        // Discount.Type.TotalOff, and discountPercent for any other type.
                        Discount itemDiscount = invoiceItem.getLineItemDiscount();
                        if(itemDiscount != null && DiscountImpl.Validator.isValid(itemDiscount)){
                            if(itemDiscount.getType().equals(Discount.Type.TotalOff)){
                                itemAsJSON.put("discountAmount", itemDiscount.getValue());
                            }else{
                                itemAsJSON.put("discountPercent", itemDiscount.getValue());
                            }
                        }

                        itemList.put(itemAsJSON);
                    }
                }

                // a tip is sent as a separate line item
                if (invoice != null) {
                    // A nonzero tip becomes an extra line named Gratuity with quantity 1, so it is
                    // added to the item totals.
                    if (invoice.getTipAmount() != null) {
                        BigDecimal tip = invoice.getTipAmount();
                        // compareTo ignores scale, so a tip of 0.00 counts as zero and is skipped;
                        // equals would treat 0.00 and 0 as different.
                        if ( !(tip == null || tip.compareTo(BigDecimal.ZERO) == 0)) {
                            JSONObject tipAsJSON = new JSONObject();
                            tipAsJSON.put("name", "Gratuity");
                            tipAsJSON.put("quantity", 1);
                            // The tip BigDecimal is put as is, unlike item prices, which go
                            // through BigDecimalUtils.formatAsDouble.
                            tipAsJSON.put("unitPrice", tip);
                            itemList.put(tipAsJSON);
                        }
                    }
                }

                // itemList attach the json array newly added pieces
                JSONObject items = new JSONObject().put("item", itemList);
                // Gives the nesting {"itemList":{"item":[...]}}; with no items and no tip, the
                // array is empty but still sent.
                invoiceAsJSON.put("itemList", items);

                // discounts
                Discount discount = invoice.getDiscount();
                // The invoice-level discount uses the same key rule as line discounts, but at the
                // top level.
                if(discount != null && DiscountImpl.Validator.isValid(discount)) {
                    if(discount.getType().equals(Discount.Type.TotalOff)) {
                        invoiceAsJSON.put("discountAmount", discount.getValue());
                    } else {
                        invoiceAsJSON.put("discountPercent",discount.getValue());
                    }
                }

                Shipping shipping = invoice.getShipping();
                // shippingAmount is added only for shipping that passes ShippingImpl.Validators;
                // tax fields also require hasTax.
                if(shipping != null && ShippingImpl.Validators.isValid(shipping)) {
                    invoiceAsJSON.put("shippingAmount", shipping.getCost());
                    if(ShippingImpl.Validators.hasTax(shipping)) {
                        String name = shipping.getTaxRate().getName();
                        // the shipping tax name is always sent as "ShipTax"
                        name = "ShipTax";
                        invoiceAsJSON.put("shippingTaxName", name);
                        // The rate string comes from TaxRateImpl's formatter, while item rates use
                        // BigDecimalUtils.formatTaxAsString.
                        String taxRateFormattedForAPI = TaxRateImpl.Formatter.formatTaxrateForHereAPI(shipping.getTaxRate());
                        invoiceAsJSON.put("shippingTaxRate", taxRateFormattedForAPI);
                    }
                }

                // Always true for every invoice built here.
                invoiceAsJSON.put("taxCalculatedAfterDiscount", true);

                String merchantMemo = invoice.getPrivateMemo();
                // TextUtils.isEmpty is true for null and for "", so an empty memo is left out here
                // but still sent as note above.
                if(!TextUtils.isEmpty(merchantMemo)) {
                    invoiceAsJSON.put("merchantMemo", merchantMemo);
                }

            } catch (JSONException ex) {
                // The exception is not rethrown, so callers cannot tell a partial object from a
                // complete one.
                ex.printStackTrace();
            }

            return invoiceAsJSON;
        }

        /**
         * Maps an Address to JSON. With Android's org.json, putting a null value removes the key,
         * so null address parts are left out rather than sent as null.
         */
        private static JSONObject addressToJson(Address currentAddress) throws JSONException {
            JSONObject address = new JSONObject();
            String userInputCity = currentAddress.getCity();
            // A null or empty city is replaced by "-", so the city key is always present.
            String city = TextUtils.isEmpty(userInputCity)? "-" : userInputCity;

            address.put("postalCode", currentAddress.getPostalCode());
            address.put("id", currentAddress.getId());
            address.put("city", city);
            address.put("state", currentAddress.getState());
            address.put("country", currentAddress.getCountryCode());
            // The country code is written under both "country" and "countryCode".
            address.put("countryCode", currentAddress.getCountryCode());
            address.put("line1", currentAddress.getLine1());
            address.put("line2", currentAddress.getLine2());
            return address;
        }

        /**
         * Builds billingInfo from the buyer's shipping details, or from fixed defaults when there
         * is no buyer or no shipping.
         */
        private static JSONObject getCustomerInfoJson(InvoiceImpl invoice) throws JSONException {
            JSONObject customerInfo = new JSONObject();
            BuyerInfo buyer = invoice.getBuyerInfo();

            // The buyer's names and phone are used only when buyer shipping exists; a buyer with
            // names but no shipping gets the placeholders.
            if(null != buyer && null!= buyer.getShipping()){
                Address currentAddress = buyer.getShipping().getAddress();
                if (currentAddress != null) {
                    JSONObject address = addressToJson(currentAddress);
                    customerInfo.put("address", address);
                }

                String invoiceBusinessName = buyer.getBusinessName();
                // An empty buyer business name is replaced by a fixed placeholder name, so
                // businessName is never blank in this branch.
                String businessName = TextUtils.isEmpty(invoiceBusinessName)? "PayPal Here Customer": invoiceBusinessName;
                customerInfo.put("firstName", buyer.getFirstName());
                customerInfo.put("lastName", buyer.getLastName());
                customerInfo.put("businessName", businessName);
                customerInfo.put("phone", buyer.getPhone());
            }else{
                // no buyer shipping info: fall back to the default buyer address and placeholder details
                Address currentAddress = BuyerInfoImpl.getBuyerDefaultAddress();
                // The default buyer address can be null; then billingInfo has no address key.
                if (currentAddress != null) {
                    JSONObject address = addressToJson(currentAddress);
                    customerInfo.put("address", address);
                }

                // Fixed placeholder name, business and phone values are sent, so these keys are
                // always present.
                customerInfo.put("firstName", "anonymous buyer");
                customerInfo.put("lastName", "anonymous buyer");
                customerInfo.put("businessName", "anonymous business");
                customerInfo.put("phone", "0000000000");
            }
            return customerInfo;
        }

        /**
         * Formats a Date as yyyy-MM-dd'T'HH:mm:ss in GMT and then appends "Z". For example, epoch
         * millisecond 0 gives "1970-01-01T00:00:00Z".
         */
        public static String getGMTDateTimeString(Date dateTime){
            // SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent
            // conversions from sharing formatter state.
            SimpleDateFormat dtFormatGmt = new SimpleDateFormat(DATE_TIME_FORMAT);
            dtFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            StringBuilder dateTimeStrBldr = new StringBuilder(dtFormatGmt.format(dateTime));
            // The "Z" is appended as text, because the pattern has no zone letter and the zone is
            // fixed to GMT on the line above.
            dateTimeStrBldr.append("Z");
            String dateTimeStr = dateTimeStrBldr.toString();
            return dateTimeStr;
        }

    }

}
