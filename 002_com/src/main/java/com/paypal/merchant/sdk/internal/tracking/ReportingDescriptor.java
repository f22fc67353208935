/*
 * Logs a page view for whatever page getPageName returns; subclasses override that method, and the
 * base version reports TrackingPages.Unknown.
 */
package com.paypal.merchant.sdk.internal.tracking;

public class ReportingDescriptor {

  protected TrackingService mTrackingService;

  public ReportingDescriptor(TrackingService trackingService) {
    mTrackingService = trackingService;
  }

  public void logPageView() {
    mTrackingService.logPageView(getPageName());
  }

  public PageImpl getPageName() {
    return TrackingPages.Unknown;
  }

}
