/*
 * Describes a tracked page by name, with an optional parent page that forms a chain and an
 * optional map of extra string details. Factories create it and setters can change it afterwards.
 */
package com.paypal.merchant.sdk.internal.tracking;

import com.paypal.merchant.sdk.tracking.Page;

import java.util.Map;

public class PageImpl implements Page {

    private PageImpl mParent;
    private String mName;
    /**
     * Stays null until withAdditionalInfo is called; the given map is stored as passed, not
     * copied.
     */
    private Map<String, String> mAdditionalInfo;

    private PageImpl(String name) {
        mName = name;
    }

    public static PageImpl createPage(String name) {
        return new PageImpl(name);
    }

    public static PageImpl createPage(String name, PageImpl parent) {
        return new PageImpl(name).withParent(parent);
    }

    /**
     * Returns this for chaining; passing null removes the parent, after which hasParent is false.
     */
    public PageImpl withParent(PageImpl parent) {
        mParent = parent;
        return this;
    }

    @Override
    public String getPageName() {
        return mName;
    }

    @Override
    public PageImpl getParent() {
        return mParent;
    }

    public boolean hasParent() {
        return null != mParent;
    }

    /**
     * Unlike withParent this returns nothing, so it cannot be chained.
     */
    public void withPageName(String pageName) {
        mName = pageName;
    }

    public void withAdditionalInfo(Map<String, String> additionalInfo) {
        mAdditionalInfo = additionalInfo;
    }

    public Map<String, String> getAdditionalInfo() {
        return mAdditionalInfo;
    }

}
