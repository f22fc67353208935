/*
 * Callback contract for reporting page views, link events and page errors.
 */
package com.paypal.merchant.sdk.internal.tracking;

public interface InternalTrackingListener {

    void onLogPageView(PageImpl page);

    void onLogLink(LinkImpl link);

    void onLogErrorPageView(PageErrorImpl pageError);

}
