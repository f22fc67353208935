// Stand-in for com.ebay.riskmodule.SourceApp of the device risk library, which is not served by
// Maven Central. Only the constant the SDK uses.
package com.ebay.riskmodule;

/**
 * The app that hands device data to the risk component.
 */
public enum SourceApp {
    PAYPAL
}
