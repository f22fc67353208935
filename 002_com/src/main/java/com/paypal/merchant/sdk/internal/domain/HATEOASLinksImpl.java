/*
 * Represents one hypermedia link (href, relation, HTTP method) and parses arrays of them from
 * JSON. Converters.fromJson walks the array in order and requires each element to be an object
 * with string href, rel and method fields. It builds one link per element with the no-argument
 * constructor and the setters.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HATEOASLinksImpl implements HATEOASLinks
{
	private static final String LOG_TAG = "PPHSDK+HATEOASLinksImpl";
	private String mHref;
	private String mRel;
	private String mMethod;

	public HATEOASLinksImpl()
	{

	}

	public HATEOASLinksImpl(String href, String rel, String method)
	{
		this.mHref = href;
		this.mRel = rel;
		this.mMethod = method;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHref()
	{
		return mHref;
	}

	public void setHref(String href)
	{
		this.mHref = href;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRel()
	{
		return mRel;
	}

	public void setRel(String rel)
	{
		this.mRel = rel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHttpMethod()
	{
		return mMethod;
	}

	public void setHttpMethod(String method)
	{
		this.mMethod = method;
	}

	public static class Converters
	{

		/**
		 * @param linksJsonArray
		 *            Links array in JSON format.
		 * @return List<HATEOASLinks>.
		 */
		public static List<HATEOASLinks> fromJson(JSONArray linksJsonArray)
		{
			List<HATEOASLinks> hateoasLinks = new ArrayList<HATEOASLinks>();
			// A single try wraps the whole loop, so the first malformed element stops parsing.
			// Links before it are returned and it and all later ones are dropped; for example, a
			// bad element at index 2 of 5 yields 2 links. An empty array gives an empty list.
			try
			{
				for (int i = 0; i < linksJsonArray.length(); i++)
				{
					JSONObject link = linksJsonArray.getJSONObject(i);

					HATEOASLinksImpl hateoasLink = new HATEOASLinksImpl();
					hateoasLink.setHref(link.getString("href"));
					hateoasLink.setRel(link.getString("rel"));
					hateoasLink.setHttpMethod(link.getString("method"));

					hateoasLinks.add(hateoasLink);
				}
			}
			catch (JSONException e)
			{
				Logging.e(LOG_TAG, "Error parsing Json. " + e);
			}

			return hateoasLinks;
		}
	}
}
