package com.paypal.merchant.sdk.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.ebay.riskmodule.SourceApp;
import com.paypal.android.lib.riskcomponent.RiskComponent;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DeviceCompatibility;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.OAuthCredentials;
import com.paypal.merchant.sdk.internal.compatibility.DeviceCompatibilityPrivate;
import com.paypal.merchant.sdk.internal.compatibility.DeviceCompatibilityServiceImpl;
import com.paypal.merchant.sdk.internal.domain.Country;
import com.paypal.merchant.sdk.internal.service.AllServers;
import com.paypal.merchant.sdk.internal.service.GooglePlayLocationServiceImpl;
import com.paypal.merchant.sdk.internal.service.LocationService;
import com.paypal.merchant.sdk.internal.service.LocationServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceInterface;
import com.paypal.merchant.sdk.internal.service.ServiceInterfaceVolleyImpl;
import com.paypal.merchant.sdk.internal.tracking.TrackingService;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.tracking.TrackingListener;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKCore {
	static private  Context                     mContext;
    static private  PerCountryInterface         m_pci = new PerCountryInterfaceImpl();
    static private  String                      mAppID;
    static private  String                      mVersion;
    static private String                       mVersionForAutomatedTestRunner;
    static private  boolean                     mSDKDebugFlag = false;
    static private  String                      sdkVersion    = "1.6.4";

    private static ServiceInterface volleyServiceInterface;
    private static final String INSTALL_GUID = "InstallationGUID";
    private static final String FORCE_UPGRADE_ON_MEPDI = "ForceUpgradeOnNextMEPDI";

    private static Credentials sCredentials;
    private static MerchantManager merchantManager;

    private static final String LOG_TAG = SDKCore.class.getSimpleName();

    private static final String LOG_PROPERTIES_DIR = "raw/log.properties";
    private static final String SDK_FEATURE_MAP_DIR = "raw/sdk_feature_map.json";
    private static final String IS_DEBUG ="isDebug";


    /* This field is set through setNetworkAvailable */
    private static boolean isNetworkAvailable = true;

    private static  String         sEMVConfigStage;
    private static  ArrayList<String> sEMVConfigStages     = new ArrayList<>();
    private static  LocationService mLocationService;

    private static double mLastKnownLatitude;
    private static double mLastKnownLongitude;
    private static NetworkConnectivityReceiver mNetworkConnectivityReceiver = NetworkConnectivityReceiver.getInstance();
    private static Context sReceiverContext;

    private static DeviceCompatibilityPrivate sDeviceCompatibility;

    private static TrackingService mTrackingService;

    private SDKCore() {}

    public enum SwitchableFeatures {
        HereApiSignatureOnTakePayment,
    }

    /**
     * This asks ConnectivityManager every time and never reads the field set by
     * setNetworkAvailable; the two are kept apart. It needs init to have stored a context.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    public static void setNetworkAvailable(boolean isAvailable) {
        Logging.d(LOG_TAG + " setNetworkAvailable", "isAvailable : " + isAvailable);
        isNetworkAvailable = isAvailable;
    }

    public static void init(Context c, String appID, String serverToUse){
        setAppID(appID);
        init(c,serverToUse);
    }


    /**
     *
     * @param c
     * @param serverToUse
     * Sets the server to use to the given name and initializes the SDK components
     */
    public static void init(Context c, String serverToUse) {
        // The context is stored first because every later step reaches it through getContext(),
        // including the service inits, the preference reads and the receiver registration.
        mContext = c;
        // The threshold goes back to zero on every init, so a value from
        // setSignatureThresholdValue only lasts if it is set after init.
        mSignatureThreshold = BigDecimal.ZERO;

        /**
         * NOTE check that we are not in a release/live build
         */
         if(SDKCore.isDebug())
             nukeSSLErrors();

        volleyServiceInterface = ServiceInterfaceVolleyImpl.getInstance();
        volleyServiceInterface.init(SDKCore.getContext());
        Logging.init(c);
        // The debug flag must be read before setNamedServer decides on the mock server.
        setupDebugFromProperty();

        // The server table must exist before setNamedServer looks a name up in it.
        AllServers.Init();
        setNamedServer(serverToUse);

        // The GUID must be stored before the risk component below reads it through
        // getInstallationGUID().
        setupInstallGUID();

        // mVersion is filled here so that getVersion() has a value when the risk component is
        // initialised below.
        setApplicationInfo();
        initNetworkConnectivityReceiver();

        mLocationService = getLocationServiceInstance();
        mLocationService.startLocationService();
        mLocationService.getCurrentLocation();

        merchantManager = MerchantManagerImpl.getInstance();

        // Initialize the risk component (run on the calling thread).
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RiskComponent.getInstance().init(mContext, getInstallationGUID(), SourceApp.PAYPAL, getVersion());
            }
        });
        thread.run();

        SDKFeatureMap.getInstance().initialize();
        DeviceCompatibilityServiceImpl.getInstance().fetchDeviceCompatibilityMap();

        mTrackingService = TrackingService.getInstance();
    }

    public static void setDeviceCompatibilityModel(DeviceCompatibilityPrivate compatibilityModel) {
        sDeviceCompatibility = compatibilityModel;
    }

    public static DeviceCompatibility getDeviceCompatibilityModel() {
        return sDeviceCompatibility;
    }

    private static LocationService getLocationServiceInstance() {
        // Use the Google Play location service if its provider is enabled, otherwise the default implementation.
        if(GooglePlayLocationServiceImpl.getInstance().isLocationProviderEnabled()) {
            return GooglePlayLocationServiceImpl.getInstance();
        } else {
            return LocationServiceImpl.getInstance();
        }
    }

    public static LocationService getLocationService() {
        return mLocationService;
    }

    /**
     * Initialise the network broadcast receiver to listen to connectivity changes.
     */
    private static void initNetworkConnectivityReceiver() {
        IntentFilter mIFNetwork = new IntentFilter();
        mIFNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each init call registers the shared receiver instance for CONNECTIVITY_ACTION broadcasts
        // on the stored context, after removing the registration made by an earlier init.
        if (null != sReceiverContext) {
            try {
                sReceiverContext.unregisterReceiver(mNetworkConnectivityReceiver);
            } catch (IllegalArgumentException e) {
                Logging.e(LOG_TAG + " initNetworkConnectivityReceiver", "error: " + e.getMessage());
            }
        }
        SDKCore.getContext().registerReceiver(mNetworkConnectivityReceiver, mIFNetwork);
        sReceiverContext = SDKCore.getContext();
    }

    public static void addTrackingListener(TrackingListener trackingListener) {
        mTrackingService.addTrackingListener(trackingListener);
    }

    public static void removeTrackingListener(TrackingListener trackingListener) {
        mTrackingService.removeTrackingListener(trackingListener);
    }

    public static TrackingService getTrackingService() {
        return mTrackingService;
    }

    /**
     * Unlike setNamedServer, this leaves the mock flag untouched.
     */
    public static void setServerUrl(String appID, String appUrl) {
        mAppID = appID;
        AllServers.setServerToUseGivenServiceName(appUrl);
    }

    /**
     * Selects the server that the SDK will connect to
     * (see {@link PayPalHereSDK} for the publicly accessible server names).
     * @param newName
     *  Also records whether the mock server ("MockServer") is being used; this only applies in debug.
     */
    public static void setNamedServer(String newName) {
        // A null name is ignored, so the current server and the mock flag stay as they were.
        if(null == newName) {
            return;
        }

        // The mock flag can only become true in a debug build, and the "MockServer" name is
        // matched ignoring case.
        if(SDKCore.isDebug()) {
            if ((newName.equalsIgnoreCase("MockServer"))) {
                mIsMockServerBeingUsed = true;
            } else {
                mIsMockServerBeingUsed = false;
            }
        } else {
            mIsMockServerBeingUsed = false;
        }

        AllServers.setServerToUseGivenServiceName(newName);
    }

    /**
     *
     * @param merchantCountryCode
     * Sets the fake access token that mock server uses to return with the fake country response.
     */
    public static void setMerchantCountryForMock(String merchantCountryCode) {
        if(!isDebug()) {
            return ;
        }

        // Any code other than "UK" or "AU" falls back to the US token. The code must not be null,
        // because equalsIgnoreCase is called on it.
        if(merchantCountryCode.equalsIgnoreCase("UK")) {
            sFakeAccessTokenForMockServer = MOCK_ACCESS_TOKEN_UK_ACCOUNT;
        } else if(merchantCountryCode.equalsIgnoreCase("AU")) {
            sFakeAccessTokenForMockServer = MOCK_ACCESS_TOKEN_AU_ACCOUNT;
        } else {
            sFakeAccessTokenForMockServer = MOCK_ACCESS_TOKEN_US_ACCOUNT;
        }
    }

    static public Merchant getActiveMerchant(){
       return merchantManager.getActiveMerchant();
    }

    /**
     * The app context being used for this activity
     * @return
     */
    static public Context getContext() { return mContext; }

    /**
     * Returns the stage/sandbox/live name for the current server the SDK is hitting
     * @return
     */
    public static String getCurrentServerName() { return AllServers.getServerName(); }

    public static boolean isLiveServer()        { return AllServers.isLive(); }

    /**
     * Returns the version of the host application
     * @return
     */
    static public  String getVersion()          {
        // The test-runner version is only used when no package version could be read.
        if((null == mVersion) && (null != mVersionForAutomatedTestRunner)) {
            return mVersionForAutomatedTestRunner;
        } else {
            return mVersion;
        }
    }

    /**
     * Retrieves the Major-Minor part of the application version. __e.g. 1.1__
     * @return
     */
    public String getVersionShort() {
        // The version is split on literal dots. "1.6.4" gives "1.6", "2" gives "2", and an empty
        // version gives "".
        String[] v = mVersion.split("[\\.]");
        if (v.length >= 2)
            return v[0] + "." + v[1];

        if (v.length == 1)
            return v[0];

        return null;

    }

    static private void setApplicationInfo()
    {
        PackageManager m = mContext.getPackageManager();
        try
        {
            String s = mContext.getPackageName();
            PackageInfo i = m.getPackageInfo(s, 0);
            // If the package lookup fails, the exception is only printed and mVersion keeps
            // whatever value it had before.
            mVersion = i.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

   /**
    * test method, NOT IN PUBLIC API
    * @param version
    */

    static public void setApplicationVersion(String version)
    {
        mVersionForAutomatedTestRunner = version;
    }

    static public String getAppID() { return mAppID;}

    static public void setAppID(String appID)       { mAppID = appID; }

    /**
     * Retrieves directory of the library functions files on the device
     * @return
     */
    static public String getLibraryDir() { return "lib"; }

    /**
     * Retrieves the name of the files that controls preferences used across all of the AppHerePayments SDK
     * @return
     */
    static public String getPrefsFile()    { return "libPrefs"; }

    public static PerCountryInterface getPerCountryInterface() { return m_pci; }

    public static Country getCurrentCountry() {
        return m_pci.getDefaultCountry();
    }

    public static Currency getDefaultCurrency() {
        // The active merchant's currency wins, and the currency of the default country is only the
        // fallback.
        Merchant m = merchantManager.getActiveMerchant();
        if (m != null && m.getMerchantCurrency() != null) {
            return m.getMerchantCurrency();
        }
        return m_pci.getCurrencyForCountry(getCurrentCountry());
    }

    static private void setupInstallGUID() {
        // The UUID is only generated when none is stored yet, so a later init reuses the same GUID
        // for this installation.
        String guid = getInstallationGUID();
        if (guid == null)
            setPreference(getContext(), INSTALL_GUID, (UUID.randomUUID()).toString());
    }

    /**
     * Retrieves the GUID for this installation (a random UUID generated at init() / first run).
     * @return
     */
    static public String getInstallationGUID() {
        return getStringPreference(getContext(), INSTALL_GUID, null);
    }

    /**
     * Retrieves the boolean flag to indicate whether there is a forceupgrade on the next MEPDIUpdate
     * @return
     */
    static public boolean getForceUpgradeOnNextMEPDI() {
        // An unset preference gives Boolean(null), which is false. Only the string "true", in any
        // case, reads as true.
        return ((new Boolean(getStringPreference(getContext(), FORCE_UPGRADE_ON_MEPDI, null))).booleanValue());
    }

    /**
     * Sets a string parameter indicating that a MEPDIUpdate needs to be performed on the next connection even if it is not required
     * @param value - set to true to indicate that a MEPDI Update will need to be forced done on the next MEPDI cycle.
     */
    static public void setForceUpgradeOnNextMEPDI(boolean value) {
        setPreference(getContext(),FORCE_UPGRADE_ON_MEPDI, (new Boolean(value)).toString());
    }

    static public boolean isDebug() { return mSDKDebugFlag; }
    // Loads the log properties file, reads the debug flag from it and logs its contents.
    private static void setupDebugFromProperty(){
        Properties prop = new Properties();
        InputStream in = null;
        try{
            // A missing resource makes getResourceAsStream return null, and load then throws. That
            // is caught and logged, and the empty Properties is still logged below.
            in = SDKCore.class.getClassLoader().getResourceAsStream(LOG_PROPERTIES_DIR);
            prop.load(in);
        }catch (Exception e){
            Logging.e(LOG_TAG + " setupDebugFromProperty", "error: " + e.getMessage());
        }finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logging.e(LOG_TAG + " setupDebugFromProperty", "error: " + e.getMessage());
                }
            }
        }
        mSDKDebugFlag = Boolean.parseBoolean(prop.getProperty(IS_DEBUG));
        Logging.d(LOG_TAG + " setupDebugFromProperty", "prop: " + prop.toString());
       }

    /*******************************************************************************************************
     *
     * Shared preferences
     * -------------------------
     * Preferences stored in the shared SDK preferences file.
     *
     */

    static private String getStringPreference(Context c, String key, String defVal)
    {
        SharedPreferences sp = c.getSharedPreferences(getPrefsFile(), Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    static private void setPreference(Context c, String key, String s)
    {
        SharedPreferences sp = c.getSharedPreferences(getPrefsFile(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, s);
        // commit() writes synchronously and returns only once the write has finished, unlike
        // apply().
        ed.commit();
    }

    /**
     * Sets an optional list of servers from JSON.
     *
     * @param json
     */
    public static void setOptionalServerList(String json) {
        AllServers.setOptionalServerList(json);
    }

    public static Credentials getCredentials() {
        return sCredentials;
    }

    public static void setCredentials(Credentials credentials) {
        // When the mock server is in use and a fake token has been chosen, the caller's
        // credentials are replaced. setMerchantCountryForMock must therefore run before this
        // method.
        if(SDKCore.isMockServerBeingUsed() && StringUtil.isNotEmpty(sFakeAccessTokenForMockServer)) {
            credentials = new OAuthCredentials(sFakeAccessTokenForMockServer);
        }
        sCredentials = credentials;
    }

    /**
     * Expects "sdk_token=<environment>:<base64 payload>", where the payload decodes to a JSON
     * array of exactly three entries: auth token, expiry seconds and refresh URL. Example: decoded
     * ["abc","28800","<refresh url>"] gives OAuthCredentials("abc", "<refresh url>", "28800").
     */
    public static Credentials setCredentialsFromCompositeStrFromMidtierServer(String compositeStringFromMidtierServer, DefaultResponseHandler<Merchant,
            PPError<MerchantManager.MerchantErrors>> responseHandler) {

        Credentials credentials = null;

        StringTokenizer tokenizer = new StringTokenizer(compositeStringFromMidtierServer, ":");
        // Fewer than two ':'-separated tokens cannot hold both the environment and the payload, so
        // this returns before any token is read.
        if((null != tokenizer) && (tokenizer.countTokens() < 2)){
            Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer total tokens is <2. Hence can not set the credentials. Size: "
                + tokenizer.countTokens());
            responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InsufficientCredentialsInformation));
            return null;
        }

        /**
         * Parsing the First token. First token will have information about Sandbox/Live. Possible values Sandbox/Live
         */
        String token = tokenizer.nextToken();
        final String token_identifier= "sdk_token=";
        if(!StringUtil.isEmpty(token) && token.startsWith(token_identifier)) {
            String environment = token.substring(token_identifier.length());
            final String sandbox_str = "sandbox";
            final String live_str = "live";
            if(StringUtil.isEmpty(environment)) {
                Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer environment is null or empty");
                responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InvalidEnvironment));
                return null;
            }

            // Only "sandbox" and "live" switch the server, and they must match exactly; any other
            // non-empty environment leaves the current server in place.
            if(environment.equals(sandbox_str)) {
                SDKCore.setNamedServer(PayPalHereSDK.Sandbox);
            } else if(environment.equals(live_str)) {
                SDKCore.setNamedServer(PayPalHereSDK.Live);
            }
        } else {
            Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer first token is null or doesnt start with token identifier " +
                    "(" + token_identifier + ")");
            responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InvalidCredentialsFormat));
            return null;
        }

        /**
         * Second token is the important token for OAuth. First parameter is Auth Token. Second parameter is Expiry Seconds.
         * Third parameter is Refresh URL.
         */
        token = tokenizer.nextToken();
        if(StringUtil.isEmpty(token)) {
            Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer second token is null or empty");
            responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InsufficientCredentialsInformation));
        }

        boolean errorReported = false;
        try {
            // A flags value of 0 is Base64.DEFAULT, the standard alphabet with padding.
            String decodedCompositeStr = new String(Base64.decode(token, 0));
            JSONArray tokenArray = new JSONArray(decodedCompositeStr);
            if((null != tokenArray) && (tokenArray.length() != 3)) {
                Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer accesstoken array size is !=3 which is wrong.");
                responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InsufficientCredentialsInformation));
                errorReported = true;
                return null;
            }

            final String authToken = tokenArray.get(0).toString();
            final String expiry = tokenArray.get(1).toString();
            final String refreshURL = tokenArray.get(2).toString();

            // The expiry is not checked here, but the auth token and the refresh URL must both be
            // non-empty.
            if(!StringUtil.isEmpty(authToken) && !StringUtil.isEmpty(refreshURL)) {
                credentials = new OAuthCredentials(authToken, refreshURL, expiry);
            } else {
                Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer authtoken or refreshURL is null or empty");
                responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InvalidCredentials));
                errorReported = true;
            }

        } catch (JSONException e) {
            Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer JSONException while parsing the access tokens");
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            Logging.e(LOG_TAG, "setCredentialsFromCompositeStringFromMidtierServer second token is not valid Base64");
            e.printStackTrace();
            return null;
        } finally {
            if(null != credentials) {
                return credentials;
            } else if(!errorReported) {
                responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.InvalidCredentials));
            }
        }
        return null;
    }

    public static void setOptionalEMVConfigJSON(String configJson)
    {
        try {
            JSONObject json = new JSONObject(configJson);
            // Expected shape: {"config_stages":[{"name":"..."}]}. Names are appended and the list
            // is never cleared, so repeated calls add duplicates. If parsing fails part way, the
            // names added before the failure stay in the list.
            JSONArray servers = json.getJSONArray("config_stages");
            if(servers != null)
            {
                for (int i = 0; i < servers.length(); i++)
                {
                    JSONObject serverDesc = (JSONObject)servers.get(i);
                    String name = serverDesc.getString("name");
                    sEMVConfigStages.add(name);
                }
            }
        }
        catch(JSONException jsne)
        {
            Logging.d("PayPal", "Unable to parse server list: " + jsne.toString());
        }
    }

    public static ArrayList<String> getEMVConfigStages() {
        // This returns the backing list itself, so changes made by a caller affect later reads.
        return sEMVConfigStages;
    }

    public static String getEMVConfigStage() {
        // The default is chosen once and then cached, so switching servers afterwards does not
        // change it until setEMVConfigStage is called.
        if(null == sEMVConfigStage) {
            if(isLiveServer() || AllServers.isSandbox()) {
                sEMVConfigStage = "production";
            } else {
                sEMVConfigStage = "dev-stage-3";
            }
        }
        return sEMVConfigStage;
    }

    public static boolean setEMVConfigStage(String configStageName) {
        if(!SDKCore.isDebug()) {
            return false;
        }

        // On live or sandbox only "production" and "production-stage" are accepted. A null name is
        // accepted and resets the stage, so the next getEMVConfigStage recomputes the default.
        if((isLiveServer() || AllServers.isSandbox()) && (null != configStageName) &&
                ((!configStageName.equals(SOFTWARE_REPO_LIVE)) && (!configStageName.equals(SOFTWARE_REPO_LIVE_STAGE)))){
            return false;
        }

        sEMVConfigStage = configStageName;
        return true;
    }

    /**
     * Every feature is reported as disabled, whatever the argument.
     */
    public static boolean featureEnabled(SwitchableFeatures feature) {
        // Default is false
        return false;
    }

    public static void setLastKnownLocation(double latitude, double longitude) {
        mLastKnownLatitude = latitude;
        mLastKnownLongitude = longitude;
    }

    public static double getLastKnownLatitude() {
       return mLastKnownLatitude;
    }

    public static double getLastKnownLongitude() {
        return mLastKnownLongitude;
    }

    public static String getVersionString() {
        return sdkVersion;
    }

    private static void nukeSSLErrors() {
        try {
            // Use the platform's default trust managers to validate certificate chains
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            // This replaces the process-wide default factory, so it affects every
            // HttpsURLConnection opened afterwards, not just the SDK's own. Any failure is ignored
            // and the previous factory stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (Exception e) {
            // don't care
        }
    }


    private static String mLoggingGuid;

    /**
     * Notify SDK to let UI app level automated test cases to run on Miura reader running emulation simulation.
     */
    private static boolean mIsMiuraEmulationForAutomationTestingEnabled = false;
    /**
     * Enables simulation of miura for automation testing
     */
    public static void setMiuraSimulationForAutomationTesting() {
        mIsMiuraEmulationForAutomationTestingEnabled = true;
    }
    /**
     * Query method to return whether the SDK is running it's automation test UI test cases with emulation set or not.
     */
    public static boolean isMiuraEmulationForAutomationTestingEnabled() {
        return  mIsMiuraEmulationForAutomationTestingEnabled;
    }

    /**
     * Determines whether Mock server is being used or not.
     */
    private static boolean mIsMockServerBeingUsed = false;

    /**
     * Public API : If Mock server is being used or not.
     * @return
     * true If the application is using Mock Server, otherwise false.
     */
    public static boolean isMockServerBeingUsed() {
        // Outside debug builds this is always false, whatever the stored flag says.
        if(!isDebug()){
            return false;
        }

        return mIsMockServerBeingUsed;
    }

    /**
     * Minimum charge amount which requires a signature; set to zero in init.
     */
    private static BigDecimal mSignatureThreshold;
    public static void setSignatureThresholdValue(BigDecimal thresholdValue) {
        mSignatureThreshold = thresholdValue;
    }

    public static BigDecimal getSignatureThreshold() {
        return mSignatureThreshold;
    }

    private static boolean mEnableContactlessPayments = true;
    public static void enableContactlessPayments(boolean flag){
           mEnableContactlessPayments = flag;
    }

    public static boolean isContactLessPaymentsEnabled() {
        return mEnableContactlessPayments;
    }

    public static void setLoggingGUID(String guid){
        mLoggingGuid = guid;
    }

    public static String getLoggingGUID(){
        return mLoggingGuid;
    }
    private static String sFakeAccessTokenForMockServer;
    private static final String MOCK_ACCESS_TOKEN_US_ACCOUNT = "SDK_SIMULATOR_ACCESS_TOKEN_US_ACCOUNT";
    private static final String MOCK_ACCESS_TOKEN_UK_ACCOUNT = "SDK_SIMULATOR_ACCESS_TOKEN_UK_ACCOUNT";
    private static final String MOCK_ACCESS_TOKEN_AU_ACCOUNT = "SDK_SIMULATOR_ACCESS_TOKEN_AU_ACCOUNT";

    private static final String SDK_VERSION = "sdkVersion";
    private static final String SOFTWARE_REPO_STAGE_DEFAULT_VALUE = "dev-stage-3";
    private static final String SOFTWARE_REPO_LIVE = "production";
    private static final String SOFTWARE_REPO_LIVE_STAGE = "production-stage";

}
