package com.lanlazo.paypal;

/**
 * Contains the result of a login request. In addition to the general result,
 * it holds the EULA version and its create and accept dates.
 */
public class LoginResult extends Result {
    /**
     * The three EULA values are stored as raw element text and are never parsed into dates.
     */
    public String eulaVersion;
    public String eulaCreate;
    public String eulaAccept;
    
}
