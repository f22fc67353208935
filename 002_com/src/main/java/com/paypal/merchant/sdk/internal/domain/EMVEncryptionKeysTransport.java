/*
 * Builds the key and certificate material exchanged with a terminal, in two directions. The list
 * constructor takes files read from the terminal, strips one trailing newline from each UTF-8
 * content, and files them by name into KSN and certificate fields that getContentForTag returns by
 * tag. The JSON constructor instead decodes named key entries into TerminalKey objects, collected
 * in call order in the list that getFinalEncryptionKeys returns. Each instance fills only one
 * side: the terminal constructor leaves the key list null, and the JSON constructor leaves every
 * tag's content null except the constant DUKPT channel.
 */
package com.paypal.merchant.sdk.internal.domain;

import android.util.Base64;

import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.TerminalKey;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EMVEncryptionKeysTransport
{

	private static final String LOG_TAG = "EMVEncryptionKeysTransport";

	private ArrayList<TerminalKey> mFinalEncryptionKeys;
	public static final String INIT_KSN_TAG = "init_KSN";
	public static final String DUKPT_CHANNEL_TAG = "dukptChannel";
	public static final String KEY_LOADING_CERT_TAG = "signedKeyLoadingCert";
	public static final String TERMINAL_CERT_TAG = "signedTerminalCert";
	public static final String PROD_SIGN_CERT_TAG = "signedProductSigningCert";

	private String mInitKSN;
	private String mSignedKeyLoadingCert;
	private String mSignedTerminalCert;
	private String mSignedProductSigningCert;

	/**
	 * When aFetchedFromTerminal is false the list is ignored and every field stays null. Files
	 * with any other name are skipped, and a repeated name overwrites the earlier content.
	 */
	public EMVEncryptionKeysTransport(ArrayList<TerminalKey> aKeysFetchedFromTerminal, boolean aFetchedFromTerminal)
	{
		if (aFetchedFromTerminal)
		{
			for (TerminalKey tk : aKeysFetchedFromTerminal)
			{
				Logging.i(LOG_TAG, "Adding key: " + tk);

				String fileName = tk.getFileName();
				// Strip a trailing new line character from the key content.
				String keyContent = EncodingUtils.getString(tk.getContent(), "UTF-8");
				if (keyContent.endsWith("\n"))
				{
					Logging.i(LOG_TAG, "Has new line : " + fileName);
					if (keyContent.length() > 0 && keyContent.charAt(keyContent.length() - 1) == '\n')
					{
						// Removes only one newline, so content ending in "\n\n" keeps one, and
						// content ending in "\r\n" keeps the "\r".
						keyContent = keyContent.substring(0, keyContent.length() - 1);
					}
				}

				if (fileName.equals("suggested-iksn.txt"))
				{
					mInitKSN = keyContent;
				}
				else if (fileName.equals("prod-sign.crt"))
				{
					mSignedProductSigningCert = keyContent;
				}
				else if (fileName.equals("terminal.crt"))
				{
					mSignedTerminalCert = keyContent;
				}
				else if (fileName.equals("temp-keyload.crt"))
				{
					mSignedKeyLoadingCert = keyContent;
				}
			}
		}
	}

	public EMVEncryptionKeysTransport(JSONObject jsonData)
	{
		mFinalEncryptionKeys = new ArrayList<TerminalKey>();

		// The first two entries arrive base64-encoded and are decoded to raw bytes, while the rest
		// are taken as UTF-8 text. A missing or malformed entry is logged and skipped, so the list
		// can hold fewer than six keys, still in this call order.
		putKey(jsonData, "encryptedTmk", true);
		putKey(jsonData, "tmkSignature", true);
		putKey(jsonData, "encryptedIdek", false);
		putKey(jsonData, "signedHsmPub", false);
		putKey(jsonData, "sredInitKSN", false);
		putKey(jsonData, "pinInitKSN", false);

		// encryptedIpek is requested only when online PIN is enabled, and it is appended after the
		// six entries above.
		if (MerchantUtil.isOnlinePinEnabled())
		{
			putKey(jsonData, "encryptedIpek", false);
		}
	}

	/**
	 * Each entry must be a JSON object with string fields "content" and "filename". A
	 * JSONException from any lookup abandons only this entry, before anything is added to the
	 * list.
	 */
	private void putKey(JSONObject jObj, String keyName, boolean isbase64Encoded)
	{
		try
		{
			JSONObject contentObj = jObj.getJSONObject(keyName);
			String content = contentObj.getString("content");
			String fname = contentObj.getString("filename");
			TerminalKey tk = new TerminalKey();
			tk.setFileName(fname);
			byte[] byteArray = null;

			if (isbase64Encoded)
			{
				byteArray = Base64.decode(content, Base64.DEFAULT);
			}
			else
			{
				byteArray = EncodingUtils.getBytes(content, "UTF-8");
			}

			tk.setContent(byteArray);
			mFinalEncryptionKeys.add(tk);
		}
		catch (JSONException e)
		{
			Logging.e("PPHSDK", e.getMessage());
		}
	}

	public ArrayList<TerminalKey> getFinalEncryptionKeys()
	{
		return mFinalEncryptionKeys;
	}

	/**
	 * Unknown tags yield null, and a null tag throws NullPointerException. DUKPT_CHANNEL_TAG
	 * returns a constant whichever constructor was used.
	 */
	public String getContentForTag(String aTagKey)
	{
		String retContent = null;

		if (aTagKey.equals(INIT_KSN_TAG))
		{
			retContent = mInitKSN;
		}
		else if (aTagKey.equals(DUKPT_CHANNEL_TAG))
		{
			retContent = "MIURA";
		}
		else if (aTagKey.equals(KEY_LOADING_CERT_TAG))
		{
			retContent = mSignedKeyLoadingCert;
		}
		else if (aTagKey.equals(TERMINAL_CERT_TAG))
		{
			retContent = mSignedTerminalCert;
		}
		else if (aTagKey.equals(PROD_SIGN_CERT_TAG))
		{
			retContent = mSignedProductSigningCert;
		}

		return retContent;
	}
}
