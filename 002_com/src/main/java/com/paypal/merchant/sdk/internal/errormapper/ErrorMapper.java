/*
 * Turns a ServiceError into a caller-facing error of type E.
 */
package com.paypal.merchant.sdk.internal.errormapper;

import com.paypal.merchant.sdk.internal.exception.ServiceError;

public interface ErrorMapper<E> {

    E getError(ServiceError error);

}
