/*
 * Holds a tracked page error, a name together with its page, both fixed at creation through the
 * factory method.
 */
package com.paypal.merchant.sdk.internal.tracking;

import com.paypal.merchant.sdk.tracking.PageError;

@SuppressWarnings("unused")
public class PageErrorImpl implements PageError {

  private PageImpl mPage;
  private String mName;

  private PageErrorImpl(String name, PageImpl page) {
    mPage = page;
    mName = name;
  }

  /**
   * Takes the page first and the name second, the reverse of the constructor's order.
   */
  public static PageErrorImpl createPageError(PageImpl page, String name) {
    return new PageErrorImpl(name,page);
  }

  @Override
  public PageImpl getPage() {
    return mPage;
  }

  @Override
  public String getName() {
    return mName;
  }

}
