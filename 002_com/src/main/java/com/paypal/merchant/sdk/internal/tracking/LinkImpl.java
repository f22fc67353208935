/*
 * Names a tracked link and optionally ties it to a page; the factory methods build it and withPage
 * sets the page in chainable style.
 */
package com.paypal.merchant.sdk.internal.tracking;

import com.paypal.merchant.sdk.tracking.Link;

public class LinkImpl implements Link {

    private PageImpl mPage;
    private String mName;

    private LinkImpl(String name) {
        mName = name;
    }

    public static LinkImpl createLink(String name) {
        return new LinkImpl(name);
    }

    public static LinkImpl createLink(String name, PageImpl page) {
        return new LinkImpl(name).withPage(page);
    }

    /**
     * Overwrites any earlier page and returns this same instance, so the change is seen by every
     * holder of a shared link.
     */
    public LinkImpl withPage(PageImpl page) {
        mPage = page;
        return this;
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
