/*
 * Holds the identity, software, battery, security and connection details of one chip-and-PIN
 * terminal, read through the EMVDeviceData getters and changed through setters. The constructor
 * stores the values it is given, then builds one firmware version string from the OS and MPI
 * version strings. When the P2PE status is UNINITIALIZED, the constructor also marks an update as
 * mandatory and sets the connection status to MandatoryUpdate. Model and reader capabilities stay
 * null until their setters are called.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.CardReaderCapabilities;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.internal.util.MerchantUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.EMVConfigFile;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener;

import java.util.ArrayList;

public class MiuraMetaData implements EMVDeviceData {

    private static final String TERMINAL_OS = "OS";
    private static final String FIRMWARE_OS = "O";
    private static final String TERMINAL_MPI = "MPI";
    private static final String FIRMWARE_MPI = "M";

    /**
     * Starts as the constructor gives it, and afterwards can only be switched on through
     * setUpdateInfoChecked; nothing here switches it back off.
     */
    private boolean mUpdateInfoChecked;
    private String mDeviceName;
    private String mSerialNumber;
    private String mOSVersion;
    private String mFirmwareVersion;
    private String mModel;
    private String mMpiVersion;
    private TerminalStatusListener.P2PEStatus mMiuraP2peStatus;
    private ArrayList<EMVConfigFile> mEMVConfigFiles;
    /**
     * Becomes true through checkForRKI when the P2PE status is UNINITIALIZED, or through
     * setMandatoryUpdate; otherwise it stays false.
     */
    private boolean mUpdateIsMandatory;
    private int mLastKnownBatteryLevel;
    private CardReaderBatteryListener.CardReaderBatteryEvents mLastKnownBatteryStatus;
    /**
     * Null unless checkForRKI sets MandatoryUpdate or setConnectionStatus is called.
     */
    private CardReaderListener.EMVConnectionStatus mConnectionStatus;
    private CardReaderCapabilities mCardReaderCapabilities;

    public MiuraMetaData(String deviceName, String serialNumber, String operatingSystemVersion, String mpiVersion, TerminalStatusListener.P2PEStatus p2peStatus, ArrayList<EMVConfigFile> emvConfigFiles, int lastKnownBatteryLevel, CardReaderBatteryListener.CardReaderBatteryEvents lastKnownBatteryStatus, boolean updateInfoChecked) {
        mDeviceName = deviceName;
        mSerialNumber = serialNumber;
        mOSVersion = operatingSystemVersion;
        mMpiVersion = mpiVersion;
        mMiuraP2peStatus = p2peStatus;
        mEMVConfigFiles = emvConfigFiles;
        mLastKnownBatteryLevel = lastKnownBatteryLevel;
        mLastKnownBatteryStatus = lastKnownBatteryStatus;
        mUpdateInfoChecked = updateInfoChecked;
        // Must run after the OS and MPI fields are assigned, because it reads them through the
        // getters; a null OS or MPI version string throws a NullPointerException here.
        extractFirmwareVersion();
        // Runs after the P2PE status is stored, and overrides both the mandatory flag and the
        // connection status only when that status is UNINITIALIZED.
        checkForRKI();
    }

    public boolean isUpdateInfoChecked() {
        return mUpdateInfoChecked;
    }

    public void setUpdateInfoChecked() {
        mUpdateInfoChecked = true;
    }

    @Override
    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    @Override
    public int getLastKnownBatteryLevel() {
        return mLastKnownBatteryLevel;
    }

    public void setLastKnownBatteryLevel(int lastKnownBatteryLevel) {
        this.mLastKnownBatteryLevel = lastKnownBatteryLevel;
    }

    @Override
    public CardReaderBatteryListener.CardReaderBatteryEvents getLastKnownBatteryStatus() {
        return mLastKnownBatteryStatus;
    }

    public void setLastKnownBatteryStatus(CardReaderBatteryListener.CardReaderBatteryEvents lastKnownBatteryStatus) {
        this.mLastKnownBatteryStatus = lastKnownBatteryStatus;
    }

    @Override
    public CardReaderListener.EMVConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    @Override
    public CardReaderCapabilities getReaderCapabilities() {
        return mCardReaderCapabilities;
    }

    public void setReaderCapabilities(CardReaderCapabilities readerCapabilities) {
        this.mCardReaderCapabilities = readerCapabilities;
    }

    public void setConnectionStatus(CardReaderListener.EMVConnectionStatus mConnectionStatus) {
        this.mConnectionStatus = mConnectionStatus;
    }

    @Override
    public String getOSVersion() {
        return mOSVersion;
    }

    /**
     * Changing the OS or MPI version does not refresh mFirmwareVersion; call
     * extractFirmwareVersion again to rebuild it.
     */
    public void setOSVersion(String operatingSystemVersion) {
        mOSVersion = operatingSystemVersion;
    }

    @Override
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String terminalFirmwareVersion) {
        mFirmwareVersion = terminalFirmwareVersion;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public String getMPIVersion() {
        return mMpiVersion;
    }

    public void setMPIVersion(String mpiVersion) {
        this.mMpiVersion = mpiVersion;
    }

    public TerminalStatusListener.P2PEStatus getP2PEStatus(){
        return mMiuraP2peStatus;
    }

    public void setP2PEStatus(TerminalStatusListener.P2PEStatus p2peStatus){
        this.mMiuraP2peStatus = p2peStatus;
    }

    public ArrayList<EMVConfigFile> getEMVConfigFiles(){
        return mEMVConfigFiles;
    }

    public void setEMVConfigFiles(ArrayList<EMVConfigFile> emvConfigFiles){
        this.mEMVConfigFiles = emvConfigFiles;
    }

    public boolean isMandatoryUpdate() {
        return mUpdateIsMandatory;
    }

    public void setMandatoryUpdate(boolean isMandatoryUpdate) {
        this.mUpdateIsMandatory = isMandatoryUpdate;
    }

    /**
     * This API is used to prepare the firmware version from the terminal's OS version, MPI number.
     */
    public void extractFirmwareVersion(){

        /**
         * Terminal OS version details: 01-OS-3.05.03.03012-001
         */
        String osVersion = getOSVersion();
        // replaceAll treats "-" as a pattern that matches a literal dash, so
        // "01-OS-3.05.03.03012-001" becomes "01.OS.3.05.03.03012.001" and every field is separated
        // by dots.
        osVersion = osVersion.replaceAll("-", ".");

        // For that string indexOf returns 3. The version must contain "OS", because a missing
        // marker gives -1 and substring(-1) throws StringIndexOutOfBoundsException.
        int osPos = osVersion.indexOf(TERMINAL_OS);
        osVersion = osVersion.substring(osPos); // OS.3.05.03.03012.001
        osVersion = osVersion.replace(TERMINAL_OS, FIRMWARE_OS); // O.3.05.03.03012.001

        /**
         * Terminal MPI number: 20.0-MPI-M5 - type, numeric, and alphabetic characters separated by
         * periods and dashes
         */
        String mpiVersion = getMPIVersion();
        mpiVersion = mpiVersion.replaceAll("-", ".");

        // "20.0-MPI-M5" has become "20.0.MPI.M5", where "MPI" is found at index 5; if the marker
        // is missing, the substring call throws just as in the OS part.
        int mpiPos = mpiVersion.indexOf(TERMINAL_MPI);
        mpiVersion = mpiVersion.substring(mpiPos); // MPI.M5
        mpiVersion = mpiVersion.replace(TERMINAL_MPI, FIRMWARE_MPI); // M.M5

        /**
         * We are stitching the final firmware version here:
         * O.3.05.03.03012.001.M.M5
         */
        StringBuilder firmwareStr = new StringBuilder();
        firmwareStr.append(osVersion).append(".").append(mpiVersion);

        // Stored through the setter, so the derived value replaces whatever the constructor or an
        // earlier setFirmwareVersion call left there.
        setFirmwareVersion(firmwareStr.toString());
    }

    /**
     * Only ever raises the flags: for any status other than UNINITIALIZED, mUpdateIsMandatory and
     * mConnectionStatus keep their earlier values.
     */
    private void checkForRKI(){
        if(isRKINeeded()){
            mUpdateIsMandatory = true;
            mConnectionStatus = CardReaderListener.EMVConnectionStatus.MandatoryUpdate;
        }
    }

    /**
     * Returns true only for UNINITIALIZED; a null status or any other status gives false.
     */
    private boolean isRKINeeded(){
        if(mMiuraP2peStatus != null){

            if(mMiuraP2peStatus == TerminalStatusListener.P2PEStatus.UNINITIALIZED){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns P2PE Status based on the pin is enabled or not.
     * @return TerminalStatusListener.P2PEStatus
     */
    public TerminalStatusListener.P2PEStatus getP2PEstatusToBeCheckedAgainst(){
        // Depends only on the global online-PIN setting, not on this object: PIN_SRED_READY when
        // online PIN is enabled, otherwise SRED_READY. The setup manager compares the stored P2PE
        // status against this value.
        return (MerchantUtil.isOnlinePinEnabled()) ?
                TerminalStatusListener.P2PEStatus.PIN_SRED_READY:
                TerminalStatusListener.P2PEStatus.SRED_READY;
    }
}
