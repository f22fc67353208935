package com.paypal.merchant.sdk;

import android.content.Context;

import com.paypal.merchant.sdk.domain.Credentials;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.HybridCredentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.InvoiceFactory;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.PeripheralsManagerImpl;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;
import com.paypal.merchant.sdk.internal.authentication.AccessControlManagerImpl;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.HashMap;

/**
 * This class is the public entry point for the PayPalHereSDK
 */
public class PayPalHereSDK {
	/**
	 * Server names are public and non-final, so any caller can reassign them.
	 */
	public static String Sandbox = "Sandbox";
	public static String Live = "Live";

	/**
	 * prevent instantiating the class using the constructor
	 */
	private PayPalHereSDK(){}
	
	/**
	 * Set before the core is initialized and never cleared, so init runs its body at most once per
	 * process.
	 */
	private static boolean sdkInited = false;
	
	private static TransactionManager transactionManager = null;
	private static MerchantManager merchantManager = null;
	private static PeripheralsManager peripheralsManager = null;
	private static Credentials sCredentials = null;

	/**
	 * This method MUST be called prior to using any of the SDK APIs.  This method should
	 * be called once per application lifecycle.  Further calls are ignored.
	 * @param appContext - The context to store for async notifications/callbacks from the SDK.  It is
	 * 					the responsibility of the integrating client to keep the context alive for the 
	 * 					duration of the SDK use.
	 * @param serverName - The name of the server to set the SDK to use for server interactions. List of acceptable servers
	 * 					   available via getAvailableServers().  Can be changed later via setServerName.
	 */
	public static void init(Context appContext, String serverName){
		if(sdkInited){
			Logging.d("PPHSDK", "We're already inited.  We should never init twice!");
			return;
		}
		
		// Set before SDKCore.init runs, so if that call throws, later init calls still return
		// early and the managers stay null.
		sdkInited = true;
		
		SDKCore.init(appContext, serverName);
		
		// The managers are fetched only after SDKCore.init. Until then the getters below return
		// null, which setCredentials uses as its "not initialized" test.
		peripheralsManager = PeripheralsManagerImpl.getInstance();
		transactionManager = TransactionManagerImpl.getInstance();
		merchantManager = MerchantManagerImpl.getInstance();
	}
	
	/**
	 * Sets the credential for the current session
	 * @param credentials The credential to set for the current session.  
	 * @param defaultResponseHandler This gives the client call-back for an asynchronous way of receiving the response
	 */
	public static void setCredentials(final Credentials credentials, final DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>> defaultResponseHandler){
		
		// Precondition: init must have completed. All three managers are checked, though only the
		// merchant manager is used below.
		if((transactionManager == null) || (merchantManager == null) || (peripheralsManager == null)){
    		throw new RuntimeException("The SDK must be initialized before this API can be invoked");
    	}
		
		// The credentials reach the core before the null check below, so a null is stored there
		// before the exception is thrown. The core keeps them as OAuth or hybrid (session) credentials.
		sCredentials = credentials;
		SDKCore.setCredentials(null == credentials ? null : Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()
				? new OAuthCredentials(credentials.getAccessToken()) : new HybridCredentials(credentials.getSessionToken()));
		
		if (null == credentials) {
			throw new RuntimeException("can't invoke setCredentials with a null object!");
		}
		
		// Only OAUTH credentials start the lookups. For GMADAPTER or BOTH the method returns
		// without ever calling the handler.
		if (Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()) {
			// The access control manager checks the status, builds the merchant from the user info
			// and makes it active; a status other than Ready is refused there.
			AccessControlManagerImpl.getInstance().initializeMerchant(new DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>>() {
				@Override
				public void onSuccess(Merchant merchant) {
					// The handler runs before the invoice pool is initialized, so
					// the pool may not be ready inside onSuccess.
					defaultResponseHandler.onSuccess(merchant);

					//tell our invoice factory to initialize its invoice pool
					InvoiceFactory.getInstance().initializeInvoicePool();
				}

				@Override
				public void onError(PPError<MerchantManager.MerchantErrors> error) {
					defaultResponseHandler.onError(error);
				}
			});
		}
	}

	/**
	 * Method to obtain the Peripherals manager for the current session
	 * @return The Peripherals Manager to be used during the current session   
	 */
	public static PeripheralsManager getPeripheralsManager() {
		// Null until init has run. The same holds for the other two getters.
		return peripheralsManager;
	}
	
	/**
	 * Method to obtain the Card Reader manager
	 * @return The Card Reader Manager to be used during the current session
	 */
	public static CardReaderManager getCardReaderManager() {
		return CardReaderManagerImpl.getInstance();
	}

	/**
	 * Returns the referrer (partner) code of the active merchant, or null when there is none.
	 */
	public static String getReferrerCode() {
		Merchant merchant = (null == merchantManager) ? null : merchantManager.getActiveMerchant();
		return (null == merchant) ? null : merchant.getReferrerCode();
	}

	/**
	 * Tells the app, through the handler given with its credentials, that the token has expired.
	 */
	public static void notifyAuthenticationListeners() {
		if (null != sCredentials) {
			sCredentials.notifyTokenExpired();
		}
	}

	/**
	 * Returns the currently active Transaction Manager.  See {@link TransactionManager}
	 * @return returns the currently active Transaction Manager
	 */
	public static TransactionManager getTransactionManager(){
		return transactionManager;
	}
	
	
	/**
	 * Returns the currently active Merchant Manager.
	 * @return returns the currently active Merchant Manager
	 */
	public static MerchantManager getMerchantManager() {
		return merchantManager;
	}

	/**
	 * Returns a list of named servers with which a client can authenticate and
	 * perform operations with the SDK
	 * @return returns the list of available server names as an String array
	 */
	public static String[] getAvailableServers(){
		return AllServers.getAllConfiguredServers();
	}
	
	public static HashMap<String,String> getAllConfiguredServersMap() {
		return AllServers.getAllConfiguredServersMap();
	}

	/**
	 * Set the server name. 
	 * @param serverName the value provided needs to be in list of available Servers. List returned using getAvailableServers().
	 */
	public static void setServerName(String serverName) {
		// The name should be one of getAvailableServers().
		SDKCore.setNamedServer(serverName);
	}

	/**
	 * Retrieve the name of the server which is currently active.
	 * @return the name of the currently active server
	 */
	public static String getCurrentServer() {
		return SDKCore.getCurrentServerName();
	}
	
	/**
	 * Set the list of optional servers as a serialized JSON string.
	 */
	public static void setOptionalServerList(String serverListJSON) {
		SDKCore.setOptionalServerList(serverListJSON);
	}
}
