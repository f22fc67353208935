/*
 * Base for error mappers that read Android string resources; each construction stores SDKCore's
 * current context in a field shared by all mappers.
 */
package com.paypal.merchant.sdk.internal.errormapper;

import android.content.Context;

import com.paypal.merchant.sdk.internal.SDKCore;

public abstract class BaseErrorMapper implements ErrorMapper {

    private static Context sContext;

    public BaseErrorMapper() {
        sContext = SDKCore.getContext();
    }

    protected String getString(int resId) {
        return sContext.getResources().getString(resId);
    }

}
