/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the client of the vendor's reader configuration web service. It answers "no configuration" for
 * every phone, so the reader keeps its default audio settings: the calls succeed and the answer
 * holds no reader configuration.
 */
package com.syvivia.mobile.android.scra;

class ConfigurationWS {

    /**
     * "OK", with the response left without configurations.
     */
    String getConfiguration(String username, String password, String address, ProcessMessageRequest request,
                            ProcessMessageResponse response, int timeout) {
        return "OK";
    }

    /**
     * The configuration XML for the phone: empty, as there is none.
     */
    String getConfigurationXML(String username, String password, String address, ProcessMessageRequest request,
                               ProcessMessageResponse response, int timeout) {
        return "";
    }

    /**
     * "OK", with the response left without configurations.
     */
    String setConfigurationResponse(String xml, ProcessMessageResponse response) {
        return "OK";
    }
}
