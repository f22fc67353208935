package com.paypal.merchant.sdk.internal.domain;

/**
 * A link with its target, its relation and the HTTP method to use.
 */
public interface HATEOASLinks
{

	/**
	 * This returns a href.
	 */
	public String getHref();

	/**
	 * This returns relationship.
	 */
	public String getRel();

	/**
	 * This returns http method.
	 */
	public String getHttpMethod();

}
