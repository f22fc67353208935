package com.paypal.merchant.sdk.readers.chipnpin;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.CardReaderCapabilities;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.CardReaderServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.Bond;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.DeviceCapability;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.EMVConfigFile;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.TerminalKey;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives reader setup as a chain of async Bond calls, each started from the previous callback. The
 * order is EMV config version, P2PE check, battery level when unknown, software version, terminal
 * information when MPI is 30 or more, then update status. Results go to the
 * InitializationFlowController.
 */
public class MiuraSetupManager implements TerminalStatusListener {

    private static final String DEVICE_CHECK_M010 = "010";
    private static final int MIN_MPI_VERSION_CHECK = 30;
    private static final String DEVICE_M010 = "M010";
    private static final String DEVICE_M000 = "M000";

    private static final String LOG_TAG = MiuraSetupManager.class.getSimpleName();

    private Bond mBond;
    private InitializationFlowController mFlowController;
    private String mDeviceName;
    private ArrayList<EMVConfigFile> mEmvFiles;

    private TerminalStatusListener.P2PEStatus mP2PeStatus;

    /**
     * -1 means no level has been received yet. p2peDone uses it to decide whether to ask for the
     * battery first.
     */
    private int mBatteryLevel = -1;
    private CardReaderBatteryListener.CardReaderBatteryEvents mBatteryStatus;
    private CardReaderBatteryListener.CardReaderBatteryEvents mBatteryChargingState = CardReaderBatteryListener.CardReaderBatteryEvents.ChargingBattery;
    /**
     * While true, the next battery response goes to the app instead of advancing setup. It is set
     * back to false once that response has been delivered.
     */
    private boolean mBatteryLevelRequestFromApp = false;
    private ArrayList<MiuraSoftwareUpdateModule> mModules;

    private com.paypal.merchant.sdk.readers.chipnpin.MiuraMetaData mMiuraMetaData;

    private MiuraSetupManager.InitializationStates mInternalState;
    private boolean mNeedToCheckForSoftwareUpdate;

    public MiuraSetupManager() {
        mBond = Bond.getInstance(SDKCore.getContext());
        // Starting state. A software version response is accepted only after connected has
        // started the update check chain.
        mInternalState = MiuraSetupManager.InitializationStates.ConnectingToDevice;
    }

    public void initialize(InitializationFlowController initializationFlowController, BluetoothDevice device, boolean needToCheckForSoftwareUpdate) {
        mFlowController = initializationFlowController;
        mNeedToCheckForSoftwareUpdate = needToCheckForSoftwareUpdate;
        mBond.setTerminalStatusListener(this);
        mBond.connectToTerminal(device);
    }

    /**
     * The answer arrives through terminalBatteryLevelResponseReceived, which checks the flag set
     * below.
     */
    public void getBatteryLevel(){
        Logging.d(LOG_TAG, "getBatteryLevel IN");
        Logging.d(LOG_TAG, "Since we don't have the battery level we are calling Bond API: asyncGetTerminalBatteryLevel");
        mBond.asyncGetTerminalBatteryLevel();

        // Update the request by APP.
        mBatteryLevelRequestFromApp = true;
    }

    // - Termianl Status listener - Start


    @Override
    public void connecting(String deviceName) {

    }


    @Override
    public void connected(String deviceName) {

        Logging.d(LOG_TAG,"device is connected! deviceName = " + deviceName);
        // Case-sensitive substring test on the Bluetooth device name.
        if(deviceName == null || deviceName.contains("PayPal")==false){

            /**
             * Since we haven't recognized the connected device as a Card Reader
             * from the initial connection request we have to assume that is
             * something else.
             */
            mFlowController.deviceConnected(CardReaderListener.ReaderTypes.UnknownReader);
        }
        else{

            // we are succesfully connected and validated chip and pin reader
            // we have to emit Connected event to error listener.

            mDeviceName = deviceName;
            mFlowController.deviceConnected(CardReaderListener.ReaderTypes.ChipAndPinReader);

            // Only this branch starts the callback chain. Without it the metadata is never built
            // and metaDataAvailable is never called.
            if(mNeedToCheckForSoftwareUpdate){
                Logging.d(LOG_TAG,"Software update check is requested from application. Hence doing the software update check");
                mBond.asyncGetEMVConfigVersion();
                mInternalState = InitializationStates.FetchingTerminalSoftwareInfo;
            }
            else{
                Logging.d(LOG_TAG,"Software update check is not requested from the application. Hene not doing any check");
                mFlowController.setupCompleted(InitializationStates.ConnectedAndReady, null);
            }
        }
    }

    @Override
    public void connectionFailed() {
        // A failed connection is reported the same way as a lost one: Disconnected with no
        // modules.
        connectionLost();
    }

    @Override
    public void connectionLost() {
        mFlowController.setupCompleted(InitializationStates.Disconnected, null);
    }

    @Override
    public void batteryLow(int batteryLevel) {
        // Low-battery events reuse the battery response path. Unless the app asked for the level,
        // this requests the software version again, and that answer is ignored once
        // emitMiuraMetadata has run.
        terminalBatteryLevelResponseReceived(BatteryStatus.BATTERY_LOW, batteryLevel);
    }

    @Override
    public void updatingTerminal(long approxUpdateSize) {

    }

    @Override
    public void reportUpdateProgress(long sizeWritten) {

    }

    @Override
    public void terminalUpdated() {

    }

    @Override
    public void terminalUpdateFailed() {

    }

    @Override
    public void onConfirmPressed() {

    }

    @Override
    public void onCancelPressed() {

    }

    @Override
    public void onNumericDataReceived(String numericData) {

    }

    @Override
    public void onBackArrowPressed() {

    }

    @Override
    public void terminalBatteryLevelResponseReceived(BatteryStatus state, int level) {

        Logging.d(LOG_TAG, "We have now received the battery level. level = " + level);

        // Update the internal values.
        mBatteryLevel = level;
        // Any state not listed below keeps ChargingBattery. The level is stored whatever the
        // state.
        mBatteryChargingState = CardReaderBatteryListener.CardReaderBatteryEvents.ChargingBattery;
        switch (state) {
            case CHARGED_CONNECTED_TO_POWER:
                mBatteryChargingState = CardReaderBatteryListener.CardReaderBatteryEvents.ChargedBattery;
                break;
            case ON_BATTERY:
                mBatteryChargingState = CardReaderBatteryListener.CardReaderBatteryEvents.OnBattery;
                break;
            case BATTERY_LOW:
                mBatteryChargingState = CardReaderBatteryListener.CardReaderBatteryEvents.LowBattery;
                break;
        }

        // check if we have requested the battery level from the app.
        if(mBatteryLevelRequestFromApp){
            Logging.d(LOG_TAG,"Since the BatteryLevel is requested from APP we are sending it to APP. BatteryLevel: " + mBatteryLevel);
            mBatteryLevelRequestFromApp = false;
            mFlowController.batteryLevelReceived(mBatteryChargingState, mBatteryLevel);
        }
        else{
            Logging.d(LOG_TAG,"Since the BatteryLevel is not requested from APP we are proceeding further with next state machine state: asyncGetTerminalSoftwareVersion");
            // This call is what continues setup after p2peDone asked for the battery level.
            mBond.asyncGetTerminalSoftwareVersion();
        }

    }

    @Override
    public void getConfigurableImageResponseReceived(boolean success) {

    }

    @Override
    public void keyPressed(int keyPressed) {

    }

    @Override
    public void P2PEKeysInitialised(ArrayList<TerminalKey> terminalKeys) {

    }

    @Override
    public void P2PEStatusResponseReceived(P2PEStatus p2PEStatus) {

        Logging.d(LOG_TAG,"P2PEStatusResponseReceived callback has come through. status = " + p2PEStatus);

        // store the state and proceed with the next step
        mP2PeStatus = p2PEStatus;
        p2peDone();
    }

    @Override
    public void initP2PEFailed(InitP2PEException e) {

    }

    @Override
    public void importKeySuccessful() {

    }

    @Override
    public void importKeyFailed(ImportKeyException e) {

    }

    @Override
    public void P2PEFailed(P2PEException e) {

        Logging.d(LOG_TAG,"P2PEFailed callback has come through.");
        // A failed P2PE check counts as UNINITIALIZED, which makes MiuraMetaData mark the update
        // as mandatory. Setup still continues.
        mP2PeStatus = P2PEStatus.UNINITIALIZED;
        p2peDone();
    }

    @Override
    public void getTerminalSoftwareVersionResponseReceived(String serialNumber, String osVersion, String mpiVersion) {

        Logging.d(LOG_TAG,"And now we have the sofware version details! We have create the MiuraReaderMetaData with everything we have so far! MPIVersion = " + mpiVersion);

        // only create the metaData while the terminal software info is being fetched
        if(mInternalState != InitializationStates.FetchingTerminalSoftwareInfo){
            // emitMiuraMetadata moves the state on, so repeated version responses do not rebuild
            // the metadata.
            return;
        }

        // Captures the values gathered by the earlier steps. Later reassigning these fields does
        // not change the metadata.
        mMiuraMetaData = new MiuraMetaData(mDeviceName, serialNumber, osVersion, mpiVersion, mP2PeStatus, mEmvFiles, mBatteryLevel, mBatteryChargingState, false);

        /**
         * Proceeding to next step based on whether MPI Version is greater than or equal to 30 or not
         */
        if(isMPIVersionGreaterThan30(mpiVersion)) {
            Logging.d(LOG_TAG, "IN getTerminalSoftwareVersionResponseReceived. fetching terminal information.");
            mBond.asyncGetTerminalInformation();
        } else {
            // Below 30 the terminal information request is skipped, and capabilities are built
            // from a null info map.
            Logging.d(LOG_TAG, "IN getTerminalSoftwareVersionResponseReceived. Assuming connected Miura device to be M000.");
            setupMetaDataAndNotify(DEVICE_M000, null);
        }
    }

    /**
     * Compare the MPI version of terminal with 30 and return true if it's greater than or equal to it,
     * else return false.
     * @param vMpi
     * @return
     */
    private boolean isMPIVersionGreaterThan30(String vMpi){
        Logging.d(LOG_TAG, "MPI Version (full) of the terminal : " + vMpi);

        // Example: for "20.0-MPI-M5" the text after the last dash is "M5", giving 5, which is
        // below 30. With no dash, lastIndexOf returns -1 and the whole string is parsed.
        int mpiVersionStartIndex = vMpi.lastIndexOf("-");
        String mpiString = vMpi.substring(mpiVersionStartIndex + 1);

        int mpiVersionInInt = getMPIVersionFromString(mpiString);
        Logging.d(LOG_TAG, "MPI Version (integer part) of the terminal : " + mpiVersionInInt);

        // 30 itself passes.
        return mpiVersionInInt >= MIN_MPI_VERSION_CHECK;
    }

    /**
     * Parse the input string to get the integer value of the string. Will return 0, if no numeric part is present in the input.
     * @param vMPIString
     * @return
     */
        private int getMPIVersionFromString(String vMPIString){

        String mpi = "0";
        // Only the first run of digits counts, so "M5a12" gives 5. No digits gives 0, which counts
        // as below 30. A run too long for int makes parseInt throw NumberFormatException.
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(vMPIString);

        if(m.find()) {
            mpi = m.group();
        }

        return Integer.parseInt(mpi);
    }

    private void emitMiuraMetadata()
    {
        // The app receives the metadata before the update status is known. isUpdateInfoChecked is
        // still false at this point.
        mFlowController.metaDataAvailable(mMiuraMetaData);

        // get software information from online platform
        mInternalState = InitializationStates.DeterminingSoftwareStatus;

        if(SDKCore.isMockServerBeingUsed()) {
            // With the mock server the service call is skipped and the result is handled as
            // success with no modules.
            handleSoftwareStatusResponse(new ArrayList<MiuraSoftwareUpdateModule>(), new ArrayList<ServiceError>());
        }
        else {
            // This compares the status stored in the metadata, while checkP2PStatus compares
            // mP2PeStatus. Both come from the same P2PE response unless setP2PEStatus is called.
            if (mMiuraMetaData.getP2PEStatus() == mMiuraMetaData.getP2PEstatusToBeCheckedAgainst()) {
                Logging.d(LOG_TAG, " Checking Software Update ");
                determineSoftwareStatus();
            } else {
                Logging.d(LOG_TAG, " NOT checking Software Update, since RKI is required");
                mInternalState = InitializationStates.ConnectedButUpdatesRequired;
                checkP2PStatus();
            }
        }
    }

    private void handleSoftwareStatusResponse(ArrayList<MiuraSoftwareUpdateModule> softwareUpdateModuleArrayList, List<ServiceError> errorList) {

        // Set whether or not the call returned errors.
        mMiuraMetaData.setUpdateInfoChecked();
        mInternalState = InitializationStates.SoftwareStatusReceived;

        // On errors no modules are reported, and the outcome depends only on the P2PE status.
        if (errorList.size() > 0) {
            mModules = null;
            checkP2PStatus();
        }
        else {

            mModules = softwareUpdateModuleArrayList;
            Logging.d(LOG_TAG, "determineSoftwareStatus: Modules to be updated Size: " + mModules.size());

            if(mModules != null && mModules.size() > 0){

                for (int i = 0; i < mModules.size(); i++) {

                    Logging.d(LOG_TAG, "Module to be updated. Name: " + mModules.get(i).getName() + " Version: " + mModules.get(i).getVersion());
                }

                // Means we DO HAVE updates need to be applied.
                InitializationStates mUpdateRequiredFlag;

                // determine if it's a simple recommendation
                // or if we should prevent using the terminal
                // until the update has been applied.
                if (mMiuraMetaData.isMandatoryUpdate()) {
                    // The mandatory flag comes from the RKI check in the MiuraMetaData constructor
                    // or from setMandatoryUpdate.
                    mUpdateRequiredFlag = InitializationStates.ConnectedButUpdatesRequired;
                    mInternalState = InitializationStates.ConnectedButUpdatesRequired;
                } else {
                    mUpdateRequiredFlag = InitializationStates.ConnectedButUpdatesRecommended;
                    mInternalState = InitializationStates.ConnectedButUpdatesRecommended;
                }

                mFlowController.setupCompleted(mUpdateRequiredFlag, mModules);
                // Cleared after handing off so a later checkP2PStatus does not resend the same
                // list.
                mModules = null;
            }
            else {
                checkP2PStatus();
            }
        }
    }

    protected void checkP2PStatus(){

        // ConnectedAndReady only when the P2PE status equals the one expected for the online PIN
        // setting. Otherwise the required state carries mModules, which is null or empty on the
        // paths in this class.
        if(mP2PeStatus == mMiuraMetaData.getP2PEstatusToBeCheckedAgainst()){
            mFlowController.setupCompleted(InitializationStates.ConnectedAndReady, null);
        }
        else{

            // mark it as connected but requires updates
            mFlowController.setupCompleted(InitializationStates.ConnectedButUpdatesRequired, mModules);
            mModules = null;
        }

    }

    private void determineSoftwareStatus() {
        CardReaderServiceImpl.getInstance().determineSoftwareStatus(mMiuraMetaData, new ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>>() {
            @Override
            public void invoke(ArrayList<MiuraSoftwareUpdateModule> modulesToBeUpdated) {
                MiuraSetupManager.this.handleSoftwareStatusResponse(modulesToBeUpdated, getErrors());
            }
        });
    }

    /**
     * The step after the P2PE answer. The software version is requested directly only if a battery
     * level already arrived, for example from a low-battery event.
     */
    private void p2peDone() {

        // If the device connected alreday had the battery level available
        // then ask for Software Info immediatley.
        // else ask for the battery level first
        if(-1 == mBatteryLevel)
        {
            Logging.d(LOG_TAG, "Since we don't have the battery level readily available calling bond API: asyncGetTerminalBatteryLevel");
            mBond.asyncGetTerminalBatteryLevel();
        }
        else
        {
            Logging.d(LOG_TAG, "Since we already have the battery level available calling bond API: asyncGetTerminalSoftwareVersion");
            mBond.asyncGetTerminalSoftwareVersion();
        }

    }

    @Override
    public void getEMVConfigVersionResponseReceived(ArrayList<EMVConfigFile> arrayList) {

        // set the config files.
        Logging.d(LOG_TAG,"config version is received! # files received = " + arrayList.size());
        // Kept for MiuraMetaData. The P2PE check is chained only after this list arrives.
        mEmvFiles = arrayList;

        // ask for P2PE information.
        Logging.d(LOG_TAG,"Checking for P2PE");
        mBond.checkP2PE();
    }

    /**
     * Get the terminal info map and use it to construct MiuraCardReaderCapabilities to be provided to
     * MiuraMetaData object. If terminal model cannot be figured out from the information, treat it as M000.
     * @param deviceInfoMap
     */
    @Override
    public void getTerminalInformationResponseReceived(Map<DeviceCapability, String> deviceInfoMap) {

        // M000 covers a null map, a missing HARDWARE entry and any hardware text without "010".
        String model = DEVICE_M000;
        if(deviceInfoMap != null) {
            if (deviceInfoMap.containsKey(DeviceCapability.HARDWARE)) {
                String vHardwareInfo = deviceInfoMap.get(DeviceCapability.HARDWARE);
                // Substring match, so "010" anywhere in the hardware text means M010.
                if (vHardwareInfo.contains(DEVICE_CHECK_M010)) {
                    model = DEVICE_M010;
                }
            }
        }

        Logging.d(LOG_TAG, "In asyncGetTerminalSoftwareVersion. Miura Device Model : " + model);
        setupMetaDataAndNotify(model, deviceInfoMap);
    }

    /**
     * Based on the model and device information being provided, create appropriate MiuraCardReaderCapabilities object.
     * Set this to the MiuraMetaData object. Send the metaData object to the upper layer.
     * Also notify the upper layer about the Connected state.
     */
    private void setupMetaDataAndNotify(String model, Map<DeviceCapability, String> deviceInfoMap) {

        // set this value to the MiuraMetaData object.
        mMiuraMetaData.setModel(model);

        // create miura card reader capabilities and set them on the metadata.
        CardReaderCapabilities readerCapabilities = new MiuraCardReaderCapabilities(model, deviceInfoMap);
        mMiuraMetaData.setReaderCapabilities(readerCapabilities);
        Logging.logMiuraTerminalCapabilities(readerCapabilities.toString());

        emitMiuraMetadata();
        // Sent after emitMiuraMetadata returns. When that method finishes synchronously (mock
        // server or P2PE mismatch), the final state is reported before Connected.
        mFlowController.setupCompleted(InitializationStates.Connected, null);
    }

    // - Termianl Status listener - End

    public interface InitializationFlowController {
        void metaDataAvailable(MiuraMetaData miuraMetaData);
        void batteryLevelReceived(CardReaderBatteryListener.CardReaderBatteryEvents events, int batteryLevel);
        void setupCompleted(InitializationStates internalStates, ArrayList<MiuraSoftwareUpdateModule> softwareUpdateModuleArrayList);
        void deviceConnected(CardReaderListener.ReaderTypes pinAndTapReader);
    }

    public enum InitializationStates {
        ConnectingToDevice,
        Connected,
        Disconnected,
        FetchingTerminalSoftwareInfo,
        DeterminingSoftwareStatus,
        SoftwareStatusReceived,
        ConnectedButUpdatesRequired,
        ConnectedButUpdatesRecommended,
        ConnectedAndReady
    }
}
