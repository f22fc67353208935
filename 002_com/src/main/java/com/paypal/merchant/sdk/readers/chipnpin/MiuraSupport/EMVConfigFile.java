package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport;

/**
 * Name and version of one EMV configuration file on the terminal.
 */
public class EMVConfigFile {

    private final String fileName;
    private final String fileVersion;

    public EMVConfigFile(String fileName, String fileVersion) {
        this.fileName = fileName;
        this.fileVersion = fileVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileVersion() {
        return fileVersion;
    }
}
