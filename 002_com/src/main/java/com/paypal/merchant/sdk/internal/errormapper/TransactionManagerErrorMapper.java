/*
 * Maps a ServiceError to a PPError that carries a PaymentErrors category, the service's error
 * code, a user-facing message and a developer message. The category is picked from the error's
 * common-error value through one if-else chain. Branches that name a string resource also set the
 * message, and every other branch falls back to the generic text. Messages come from
 * BaseErrorMapper.getString, which needs the SDK context captured when the single instance is
 * first built.
 */
package com.paypal.merchant.sdk.internal.errormapper;

import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.LibraryErrors;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.util.StringUtil;

/**
 * Maps service errors to payment errors.
 * <p/>
 * {@hide}
 */
public class TransactionManagerErrorMapper extends BaseErrorMapper {

    private static TransactionManagerErrorMapper sInstance;

    private TransactionManagerErrorMapper()
    {

    }

    /**
     * Synchronized lazy creation gives one instance per process; the first call runs the base
     * constructor, which captures the SDK context at that moment.
     */
    public static synchronized TransactionManagerErrorMapper getInstance() {
        if (sInstance == null) {
            sInstance = new TransactionManagerErrorMapper();
        }
        return sInstance;
    }

    @Override
    public PPError<PaymentErrors> getError(ServiceError serviceError)
    {
        LibraryErrors.CommonErrors error = null;
        PaymentErrors paymentError = null;
        PPError<PaymentErrors> transactionError = null;
        // An empty message marks that no specific text was chosen, and the generic message
        // replaces it further down.
        String errorMessage = "";

        serviceError.getErrorCode();

        error = serviceError.getCommonError();
        if(error == null)
        {
            // A service error with no common-error value is reported as an invalid operation.
            paymentError = PaymentErrors.InvalidOperation;
        }
        else if(error == LibraryErrors.CommonErrors.UnparsableServerError)
        {
            paymentError = PaymentErrors.ServerError;
        }
        else if(error == LibraryErrors.CommonErrors.ConnectError || error == LibraryErrors.CommonErrors.AirplaneModeError)
        {
            // Connection and airplane-mode failures share NetworkError with the generic message;
            // only the no-network case below has its own text.
            paymentError = PaymentErrors.NetworkError;
        }
        else if(error == LibraryErrors.CommonErrors.NoNetworkAvailableError)
        {
            errorMessage = getString(R.string.sdk_no_network_available);
            paymentError = PaymentErrors.NetworkError;
        }
        else if(error == LibraryErrors.CommonErrors.SocketTimeoutError)
        {
            paymentError = PaymentErrors.NetworkTimeout;
        }
        else if(error == LibraryErrors.CommonErrors.PayError ||
                error == LibraryErrors.CommonErrors.PayReturnedReferral ||
                error == LibraryErrors.CommonErrors.PayUnknownAddress ||
                error == LibraryErrors.CommonErrors.PayUnregisteredAccount )
        {
            // These payment failures are all declined with the generic message; the card and
            // processing cases that follow are also declined but each has its own text.
            paymentError = PaymentErrors.PaymentDeclined;
        }
        else if(error == LibraryErrors.CommonErrors.BadCard)
        {
            errorMessage = getString(R.string.sdk_finalize_transaction_failure);
            paymentError = PaymentErrors.PaymentDeclined;
        }
        else if(error == LibraryErrors.CommonErrors.PayProcessingFailure)
        {
            errorMessage = getString(R.string.sdk_payment_processing_failure);
            paymentError = PaymentErrors.PaymentDeclined;
        } else  if (error == LibraryErrors.CommonErrors.CardReaderDisabled)
        {
            errorMessage = getString(R.string.sdk_disabled_emv_terminal);
            paymentError = PaymentErrors.PaymentDeclined;
        }
        else if(error == LibraryErrors.CommonErrors.CardDecryptionFailure)
        {
            errorMessage = getString(R.string.sdk_decryption_failure);
            paymentError = PaymentErrors.PaymentDeclined;
        }
        else if(error == LibraryErrors.CommonErrors.UnsupportedCardType)
        {
            errorMessage = getString(R.string.sdk_unsupported_card_type);
            paymentError = PaymentErrors.PaymentDeclined;
        }
        else if (error == LibraryErrors.CommonErrors.InvalidField ||
                error == LibraryErrors.CommonErrors.InvalidFieldType ||
                error == LibraryErrors.CommonErrors.InvalidJson ||
                error == LibraryErrors.CommonErrors.MissingField ||
                error == LibraryErrors.CommonErrors.InvalidPhoneNumber ||
                error == LibraryErrors.CommonErrors.InvalidInfo)
        {
            // Malformed or invalid request data is reported as a configuration problem, not as a
            // decline.
            paymentError = PaymentErrors.BadConfiguration;
        }
        else if(error == LibraryErrors.CommonErrors.InvoiceAlreadyPaid ||
                error == LibraryErrors.CommonErrors.InvoiceInvalidId ||
                error == LibraryErrors.CommonErrors.InvoiceCannotBePaid ||
                error == LibraryErrors.CommonErrors.InvoiceMerchantAccountRestricted ||
                error == LibraryErrors.CommonErrors.InvoiceMerchantEmailMismatch ||
                error == LibraryErrors.CommonErrors.InvoiceMerchantPrimaryEmailNotConfirmed)
        {
            // Invoice problems here use the generic message, while a duplicate invoice number and
            // a back-dated invoice share this category but carry their own text.
            paymentError = PaymentErrors.InvalidInvoiceDetail;
        }
        else if(error == LibraryErrors.CommonErrors.InvoiceNumberAlreadyExists)
        {
            errorMessage = getString(R.string.sdk_invoice_number_already_exists);
            paymentError = PaymentErrors.InvalidInvoiceDetail;
        }
        else if(error == LibraryErrors.CommonErrors.MerchantAccountLimited)
        {
            errorMessage = getString(R.string.sdk_merchant_account_limited);
            // A limited merchant account is the only case with its own category.
            paymentError = PaymentErrors.MerchantAccountLimited;
        }
        else if(error == LibraryErrors.CommonErrors.BackDatedInvoice)
        {
            errorMessage = getString(R.string.sdk_back_dated_invoice);
            paymentError = PaymentErrors.InvalidInvoiceDetail;
        }
        else
        {
            // Any common error not listed above falls through to Unknown.
            paymentError = PaymentErrors.Unknown;
        }
        // The developer message prefers the details and uses the plain message only when the
        // details are null or empty.
        String developerErrorMessage = StringUtil.isNotEmpty(serviceError.getDetails()) ?
                        serviceError.getDetails() : serviceError.getMessage();

        errorMessage = (StringUtil.isNotEmpty(errorMessage) ? errorMessage : getString(R.string.sdk_generic_error));
        // The service's error code is passed through unchanged, whichever category was chosen.
        transactionError = new PPError<PaymentErrors>(paymentError, serviceError.getErrorCode(), errorMessage);
        transactionError.setDeveloperErrorMessage(developerErrorMessage);
        return transactionError;
    }
}
