/*
 * Updates a Bluetooth card reader as a state machine. It downloads each software module's files
 * over HTTP into app storage, then pushes them to the reader one module at a time through the Bond
 * layer, rebooting and reconnecting after each module. It can also set configurable screen images,
 * and it runs remote key injection when the reader's P2PE status differs from the target. Finally
 * it re-reads the reader's versions and asks the backend to confirm that nothing is left. Steps
 * are serialized as messages on one shared looper thread, and Bond and backend callbacks either
 * post PROGRESS_TO_NEXT_STEP or call the next step directly. A listener must be set, and
 * initialize must be called before BEGIN_SOFTWARE_UPDATE is sent.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.domain.EMVEncryptionKeysTransport;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.CardReaderService;
import com.paypal.merchant.sdk.internal.service.CardReaderServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.internal.util.SDKAssert;
import com.paypal.merchant.sdk.internal.util.StringUtil;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.Bond;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.ConfigurableImage;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.ConfigurableImageUtils;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.DeviceCapability;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.EMVConfigFile;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.TerminalKey;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners.TerminalStatusListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements TerminalStatusListener; the overridden callbacks below carry the reader's replies
 * back into the state machine.
 */
public class MiuraReaderUpdater implements TerminalStatusListener {
    private static final String LOG_TAG = "PPHSDK - " +
            MiuraReaderUpdater.class.getSimpleName();
    /**
     * Subdirectory of the app's internal files directory that holds the downloaded module files;
     * cleanupLocalStorageDir deletes its contents whenever the updater resets.
     */
    private static final String LOCAL_DOWNLOADED_DIRECTORY = "software_modules";
    /**
     * Module name that triggers image configuration and the short reconnect path.
     * shouldConfigureImages matches it ignoring case, while checkForConfigModule requires an exact
     * match.
     */
    private static final String CONFIG_MODULE = "Miura_CONFIG";

    private static final String THREAD_NAME = "ReaderUpdaterThread";
    /**
     * With a limit of 1, retryUpdate restarts the whole update once when the backend still lists
     * modules after an apparently finished update; the next such result is reported as a
     * confirmation failure.
     */
    private static final int MAXIMUM_SOFTWARE_UPDATE_RETRY_COUNT = 1;

    /**
     * Sub-step of remote key injection. It is read only in P2PEStatusResponseReceived, where
     * INITIALIZING_P2PE stops a repeated status reply from calling initP2PE twice.
     */
    private enum P2PE_INSTALL_STATUS {
        UNKNOWN,
        CHECKING_P2PE_STATUS,
        INITIALIZING_P2PE,
        DOWNLOADING_DUKPT_FILES,
        WRITING_DUKPT_FILES,
        P2PE_INSTALL_DONE
    }

    /**
     * Message codes posted to the shared handler; these two are public so that owners can start or
     * cancel an update through sendMessage.
     */
    public static final int BEGIN_SOFTWARE_UPDATE = 1;
    public static final int CANCEL_SOFTWARE_UPDATE = 2;

    /**
     * INIT_READER_UPDATER obtains the Bond and marks the install as in progress;
     * PROGRESS_TO_NEXT_STEP runs progressToNextStep for the current state.
     */
    private static final int INIT_READER_UPDATER = 51;
    private static final int PROGRESS_TO_NEXT_STEP = 52;
    /**
     * Milliseconds before the first reconnect attempt after a reboot. With the 6000 ms retry
     * period and 50 attempts, a reader that never returns fails the update after 55 s + 49 × 6 s =
     * 349 s.
     */
    public static final int LONG_RESET_READER_DELAY = 55000;
    /**
     * Milliseconds to wait after rebooting from the config module before the single reconnect
     * attempt.
     */
    public static final int SHORT_RESET_READER_DELAY = 15000;
    public static final int RECONNECT_RETRY_PERIOD = 6000;

    /**
     * Each module counts as two UI steps, install and reboot. For example, 2 modules plus key
     * injection give 2 × 2 + 3 = 7 steps.
     */
    private static final int NUM_STEPS_PER_MODULE = 2;
    private static final int NUM_STEPS_FOR_RKI = 3;

    /**
     * Set only on the instance whose constructor started the looper thread.
     */
    Thread mReaderUpdaterThread = null;
    /**
     * One handler and looper thread is shared by all instances. Each message carries its updater
     * in obj, so the steps of several updaters run one after another on the same thread.
     */
    private static Handler sUpdaterHandler;
    /**
     * Set true when INIT_READER_UPDATER is handled, and false only by resetUpdater.
     */
    private boolean mInstallInProgress;

    /**
     * Cleared on every reset, so each new BEGIN_SOFTWARE_UPDATE queries the reader's battery
     * before doing any work.
     */
    private boolean mIsBatteryLevelReceived = false;
    private BluetoothDevice mDeviceBeingUpdated;

    /**
     * Replaced by initialize, setupModulesToUpdate and backend replies. It may be null, in which
     * case downloading and installing are skipped and the flow goes straight to the key checks.
     */
    private ArrayList<MiuraSoftwareUpdateModule> mModulesToUpdate;
    private ArrayList<TerminalKey> mInitialEncryptionKeys;
    private ArrayList<TerminalKey> mFinalEncryptionKeys;
    /**
     * Images still to be set on the reader, consumed from the front, one per callback.
     */
    private ArrayList<ConfigurableImage> mConfigurableImages;

    private MiuraSoftwareUpdateModule mCurrentModule;
    private Bond mBond;

    /**
     * Zero-based index of the module being installed. terminalUpdated advances it before the
     * reboot, so during a restart it points one past the module just installed.
     */
    private int mCurrentUpdateIndex;
    /**
     * One-based index of the module being downloaded, so
     * mModulesToUpdate.get(mCurrentDownloadIndex - 1) is the current module.
     */
    private int mCurrentDownloadIndex;
    private MiuraReaderUpdaterStates mCurrentState;
    private ReaderUpdaterListener mReaderUpdaterListener;
    private MiuraMetaData mDeviceMetaData;
    /**
     * Repeating reconnect timer that exists only while the updater waits for the reader to return
     * after a reboot. Its presence also tells connectionLost and onWakeupTimerFired that a restart
     * is pending.
     */
    private ScheduledExecutorService _reconnectService = null;
    private P2PE_INSTALL_STATUS _p2peInstallStatus = P2PE_INSTALL_STATUS.UNKNOWN;
    private int mSoftwareUpdateRetryCount = 0;

    /**
     * Last P2PE status reported by the reader; it is written back into the metadata when the
     * updated terminal info is read.
     */
    private P2PEStatus mP2PEstatus;
    /**
     * Target P2PE status. Any difference from the reader's status adds the key injection steps and
     * makes initialize fetch the module list from the backend first.
     */
    private P2PEStatus mP2PEstatusToBeCheckedAgainst;

    /**
     * Tells connectionLost that a dropped Bluetooth link is expected because the reader was told
     * to reset. Any other loss of the link fails the update.
     */
    private boolean mRebootIssued = false;

    /**
     * UI step counters; reportNextStepForUIUpdate never lets mCurrentStepForUIUpdate pass
     * mTotalStepsToFinishUpdate.
     */
    private int mTotalStepsToFinishUpdate = 0, mCurrentStepForUIUpdate = 0;

    /**
     * Only the first construction starts the looper thread. It holds the class monitor, starts the
     * thread and waits on that monitor, which releases it so the thread can build sUpdaterHandler
     * inside its own synchronized block and notify. Later instances find the handler already set
     * and reuse it.
     */
    public MiuraReaderUpdater() {
        synchronized (MiuraReaderUpdater.class) {
            if (sUpdaterHandler == null) {
                mReaderUpdaterThread = new Thread(new ReaderUpdaterThread());
                mReaderUpdaterThread.setName(THREAD_NAME);
                mReaderUpdaterThread.start();
                try {
                    MiuraReaderUpdater.class.wait();
                } catch (InterruptedException e) {
                    Logging.logSWUpdateErrorMessage("InterruptedException " +
                            "exception while waiting for thread creation in MiuraReader Updater");
                }
            }
        }
    }

    public boolean isInstallInProgress() {
        return mInstallInProgress;
    }

    /**
     * Only replaces the module list and posts no message; unlike initialize, it leaves the device,
     * metadata and state unchanged. A null list is stored and nothing is logged.
     */
    public void setupModulesToUpdate(ArrayList<MiuraSoftwareUpdateModule> upModulesToUpdate) {
        mModulesToUpdate = upModulesToUpdate;
        if (null == upModulesToUpdate) {
            return;
        }
        Logging.logSWUpdateInfoMessage("Setting " + upModulesToUpdate.size() + " modules to be updated");
        for (MiuraSoftwareUpdateModule module : upModulesToUpdate) {
            Logging.logSWUpdateInfoMessage("Setting Software module to be updated. Module Name: " + module.getName());
        }
    }

    /**
     * Records the device, metadata and target P2PE status, then posts INIT_READER_UPDATER, which
     * obtains the Bond on the updater thread. Clearing the state means an earlier user cancel no
     * longer blocks setInstallState. If the reader's P2PE status differs from the target,
     * fetchModules makes the next begin ask the backend for the module list, replacing the list
     * passed in here.
     */
    public void initialize(BluetoothDevice device, MiuraMetaData deviceMetaData, ArrayList<MiuraSoftwareUpdateModule> modulesToUpdate) {
        Logging.logSWUpdateInfoMessage("Initializing the MiuraReaderUpdater Device: " + device.getName());
        mDeviceMetaData = deviceMetaData;
        mModulesToUpdate = modulesToUpdate;
        mDeviceBeingUpdated = device;
        mP2PEstatus = mDeviceMetaData.getP2PEStatus();
        mP2PEstatusToBeCheckedAgainst = deviceMetaData.getP2PEstatusToBeCheckedAgainst();
        if (mP2PEstatus != mP2PEstatusToBeCheckedAgainst) {
            fetchModules = true;
        }
        Logging.d(LOG_TAG, "Sending the message INIT_READER_UPDATER");
        mCurrentState = null;
        mSoftwareUpdateRetryCount = 0;
        // This message is queued ahead of any later BEGIN_SOFTWARE_UPDATE, so the Bond exists by
        // the time the begin message is handled.
        sendMessage(INIT_READER_UPDATER);
    }

    /**
     * Posts to the shared handler with this instance in obj, so the handler thread dispatches the
     * message to this updater. It relies on the constructor having created sUpdaterHandler.
     */
    public void sendMessage(int type) {
        Message msg = sUpdaterHandler.obtainMessage(type);
        msg.obj = this;
        sUpdaterHandler.sendMessage(msg);
    }

    public void setReaderUpdaterListener(ReaderUpdaterListener manager) {
        mReaderUpdaterListener = manager;
    }

    /**
     * Builds a comma-joined list of module names, for example "A,B", and appends ",RKI" when the
     * reader is UNINITIALIZED, giving "A,B,RKI". The step total passed along is whatever
     * mTotalStepsToFinishUpdate holds when this runs.
     */
    private void notifyProcessBegin() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mModulesToUpdate.size(); i++) {
            sb.append(mModulesToUpdate.get(i).getName());
            if (i != mModulesToUpdate.size() - 1) {
                sb.append(",");
            }
        }
        if (mP2PEstatus == P2PEStatus.UNINITIALIZED) {
            sb.append(",");
            sb.append("RKI");
        }
        Logging.logSWUpdateInfoMessage("Notifying about software update process TotalStepsToFinishUpdate: " + mTotalStepsToFinishUpdate);
        mReaderUpdaterListener.onUpgradeProcessBegin(sb.toString(), mTotalStepsToFinishUpdate);
    }

    private void addStepsForRKI() {
        // Compares the live metadata status, not mP2PEstatus, with the target. Each call adds
        // three more steps, so it runs once per update, after the module steps have been set.
        if (mDeviceMetaData.getP2PEStatus() != mP2PEstatusToBeCheckedAgainst) {
            Logging.logSWUpdateInfoMessage("Adding the steps to update RKI");
            // RKI takes its own steps: init P2PE, fetch the keys, inject the keys
            mTotalStepsToFinishUpdate = mTotalStepsToFinishUpdate + NUM_STEPS_FOR_RKI;
        }
    }

    /**
     * Reached once every file is downloaded. With no module list, it skips installation and goes
     * straight to the P2PE check. Otherwise it announces the process, resets the install index and
     * computes the step total before installing the first module.
     */
    private void postDownloadFinish() {
        if (mModulesToUpdate == null) {
            addStepsForRKI();
            onModuleUpdateDone();
            return;
        }
        notifyProcessBegin();
        mReaderUpdaterListener.onDownloadCompleted();
        Logging.logSWUpdateInfoMessage("Downloading of all the files completed. Starting the installation process");
        mCurrentUpdateIndex = 0;
        // For example, 3 modules give 6 steps, plus 3 from addStepsForRKI when key injection is
        // needed.
        mTotalStepsToFinishUpdate = NUM_STEPS_PER_MODULE * mModulesToUpdate.size();
        addStepsForRKI();
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateInstallingFiles);
        resumeInstall();
    }

    /**
     * Re-entered after each module's reboot and reconnect through processConnectAfterRestart, or
     * directly when a module has nothing to install. Once the index reaches the list size, it
     * moves on to image configuration or the key checks.
     */
    private void resumeInstall() {
        Logging.logSWUpdateInfoMessage("Starting to install file. CurrentUpdateIndex: " +
                mCurrentDownloadIndex + " ModulesToUpdate Size: " + mModulesToUpdate.size());

        if (mCurrentUpdateIndex < mModulesToUpdate.size()) {
            installUpdateFiles();
        } else {
            checkForConfigurableImages();
        }
    }

    /**
     * Image configuration runs as its own step through a posted message; without images, the flow
     * goes straight to the P2PE check.
     */
    private void checkForConfigurableImages() {
        boolean shouldConfigureImages = shouldConfigureImages();
        if (shouldConfigureImages) {
            Logging.d(LOG_TAG, "progressToNextStep, " +
                    "CurrentState:eUpdateStateInstallingFiles. mInstallInProgress " +
                    "is FALSE. Hence changing the state to eUpdateStateConfiguringImages");
            setInstallState(MiuraReaderUpdaterStates.eUpdateStateConfiguringImages);
            sendMessage(PROGRESS_TO_NEXT_STEP);
        } else {
            Logging.d(LOG_TAG, "progressToNextStep, " +
                    "CurrentState:eUpdateStateInstallingFiles. mInstallInProgress is FALSE. " +
                    "Hence changing the state to eUpdateStateInitializingEncryptionKeys");
            onModuleUpdateDone();
        }
    }

    /**
     * Looks for a module named like CONFIG_MODULE, in any case, that has a "bitmaps.cfg"
     * sub-component. Only then are image entries parsed from that module's URLs, and it returns
     * true only if at least one entry was found. As a side effect it sets mConfigurableImages.
     */
    private boolean shouldConfigureImages() {
        for (MiuraSoftwareUpdateModule module : mModulesToUpdate) {
            if (module.getName().equalsIgnoreCase(CONFIG_MODULE)) {
                ArrayList<MiuraSoftwareUpdateModule.SubComponent> subComponents =
                        module.getSubComponents();
                if (subComponents != null) {
                    for (MiuraSoftwareUpdateModule.SubComponent component : subComponents) {
                        if (component.getName().equalsIgnoreCase("bitmaps.cfg")) {
                            mConfigurableImages = ConfigurableImageUtils.parseImageUrls(module
                                    .getModuleUpdateUrls());
                            return mConfigurableImages != null && mConfigurableImages.size() > 0;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * If no total was set because the module path never ran, the RKI steps become the total, for
     * example 3. Each call advances and reports one step but stops at the total, so extra calls
     * are silent.
     */
    private void reportNextStepForUIUpdate() {
        if (mTotalStepsToFinishUpdate == 0) {
            addStepsForRKI();
        }
        if (mCurrentStepForUIUpdate == mTotalStepsToFinishUpdate) {
            return;
        }
        // Pre-increment, so the first call reports step 1.
        mReaderUpdaterListener.onInstallModuleBegin(++mCurrentStepForUIUpdate, mTotalStepsToFinishUpdate);
        Logging.logSWUpdateInfoMessage("Reporting UI about begin of installing the module. mCurrentStepForUIUpdate: " + mCurrentStepForUIUpdate + " mTotalStepsToFinishUpdate: " + mTotalStepsToFinishUpdate);
    }

    /**
     * Starts the key phase. The status comes back through P2PEStatusResponseReceived, which either
     * starts key injection or skips to refreshing the terminal info.
     */
    private void onModuleUpdateDone() {
        Logging.logSWUpdateInfoMessage("Installation of all modules completed. Now checking for P2PE status");
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateInitializingEncryptionKeys);
        _p2peInstallStatus = P2PE_INSTALL_STATUS.CHECKING_P2PE_STATUS;
        mBond.checkP2PE();
    }

    /**
     * Once the state is eUpdateStateUserCancelled, every later change is ignored and not reported,
     * so callbacks still in flight cannot move a cancelled run forward. Only initialize and
     * resetUpdater, which write mCurrentState directly, clear it.
     */
    private synchronized void setInstallState(MiuraReaderUpdaterStates state) {
        if (mCurrentState != null && mCurrentState == MiuraReaderUpdaterStates.eUpdateStateUserCancelled) {
            return;
        }
        mCurrentState = state;
        mReaderUpdaterListener.onStatusChanged(state);
    }

    /**
     * Runs the work for the current state. It is usually called on the updater thread through
     * PROGRESS_TO_NEXT_STEP, but downloads call it directly to move to the next module.
     * mCurrentState must be non-null here, because switching on a null enum throws
     * NullPointerException.
     */
    private void progressToNextStep() {
        Logging.logSWUpdateInfoMessage("Progressing to next step. CurrentState: " + mCurrentState);
        switch (mCurrentState) {
            case eUpdateStateInitializing:
                Logging.d(LOG_TAG, "progressToNextStep, CurrentState:eUpdateStateInitializing");
                if (areAllFilesDownloaded()) {
                    Logging.logSWUpdateInfoMessage("Download of all files completed. Proceeding further to postDownload process");
                    postDownloadFinish();
                } else {
                    Logging.logSWUpdateInfoMessage("Starting to download the one of the file in background");
                    // Downloads start at module 1 because mCurrentDownloadIndex is one-based.
                    mCurrentDownloadIndex = 1;
                    setInstallState(MiuraReaderUpdaterStates.eUpdateStateDownloadingFiles);
                    downloadFilesInBackground();
                }
                break;
            case eUpdateStateCollectingFileSizes:
                Logging.d(LOG_TAG, "progressToNextStep, CurrentState:eUpdateStateCollectingFileSizes");
                // Collecting the file sizes doesnt have any further work and will not get used up
                // for now. Ignore it
                break;
            // Each finished module re-enters here from downloadFilesInCurrentStep. The index moves
            // to the next module until the counts in areAllFilesDownloaded match.
            case eUpdateStateDownloadingFiles:
                if (areAllFilesDownloaded()) {
                    Logging.logSWUpdateInfoMessage("Download of all files completed. Proceeding further to postDownload process");
                    postDownloadFinish();
                } else {
                    Logging.logSWUpdateInfoMessage("Starting to download the one of the file in background");
                    mCurrentDownloadIndex++;
                    downloadFilesInBackground();
                }
                break;
            case eUpdateStateInstallingFiles:
                Logging.logSWUpdateInfoMessage("Starting to install one of the file");
                resumeInstall();
                break;
            // Set when the backend module lookup in beginSoftwareUpdate fails. Because the message
            // is non-empty, the listener receives this text rather than a module name.
            case eUpdateStateSoftwareStatusCheckFailed:
                onUpdateFailed("Unable to fetch software update status");
                break;
            case eUpdateStateConfiguringImages:
                Logging.d(LOG_TAG, "progressToNextStep, CurrentState:eUpdateStateConfiguringImages");
                configureImages();
                break;
            case eUpdateStateInitializingEncryptionKeys:
                // The keys arrive through P2PEKeysInitialised, which posts this step; without them
                // nothing advances.
                if (null != mInitialEncryptionKeys) {
                    Logging.logSWUpdateInfoMessage("Starting to fetch reader files related to dukput keys from network");
                    fetchReaderFilesFromNetwork();
                } else {
                    Logging.logSWUpdateErrorMessage("Current state is set to UpdateStateInitializingEncryptionKeys but mInitialEncryptionKeys is null. Deadlock!!!");
                }
                break;
            case eUpdateStateFetchingEncryptionKeys:
                // mFinalEncryptionKeys comes from the backend exchange in
                // fetchReaderFilesFromNetwork. The state switches to injecting once the import
                // starts, and importKeySuccessful then rechecks P2PE.
                if (null != mFinalEncryptionKeys) {
                    Logging.logSWUpdateInfoMessage("Starting to import(write)/inject dukput files/keys to reader");
                    _p2peInstallStatus = P2PE_INSTALL_STATUS.WRITING_DUKPT_FILES;
                    mBond.asyncImportDUKPTKeys(mFinalEncryptionKeys);
                    reportNextStepForUIUpdate();
                    setInstallState(MiuraReaderUpdaterStates.eUpdateStateInjectingEncryptionKeys);
                } else {
                    Logging.logSWUpdateErrorMessage("Current state is set to UpdateStateFetchingEncryptionKeys but mFinalEncryptionKeys is null. Deadlock!!!");
                }
                break;
            // Reached when the recheck after the import reports the target status.
            case eUpdateStateInjectingEncryptionKeys:
                Logging.logSWUpdateInfoMessage("Key Injection successful. Now proceeding further to fetch the updated terminal info");
                setInstallState(MiuraReaderUpdaterStates.eUpdateStateFetchingUpdatedTerminalInfo);
                mReaderUpdaterListener.onKeyInjectionSuccessful();
                sendMessage(PROGRESS_TO_NEXT_STEP);
                break;
            // The reconnection is driven by connection callbacks and the wakeup timer, not by this
            // step.
            case eUpdateStateRestartingTerminal:
                Logging.logSWUpdateInfoMessage("Restarting the terminal");
                break;
            // Starts the read chain: EMV config versions, then software versions, then backend
            // confirmation in getTerminalSoftwareVersionResponseReceived.
            case eUpdateStateFetchingUpdatedTerminalInfo:
                Logging.logSWUpdateInfoMessage("Fetching the updated terminal info from terminal");
                mBond.asyncGetEMVConfigVersion();
                break;
            // Final step. It clears the mandatory-update flag, hands back the refreshed metadata
            // and resets, which also deletes the downloaded files.
            case eUpdateStateDone:
                Logging.logSWUpdateInfoMessage("Software Update Process Success");
                mDeviceMetaData.setMandatoryUpdate(false);
                mReaderUpdaterListener.onTerminalReadyForTransaction(mDeviceMetaData);
                resetUpdater();
                break;
            default:
                Logging.logSWUpdateErrorMessage("ProcessToNextStep " +
                        "Default case. Dead Lock!!!");
        }
    }

    /**
     * Compares the total number of expected files across all modules with the total already
     * downloaded. For example, modules expecting 3 and 2 files with 3 and 1 downloaded give 5
     * against 4, so downloading continues. A null or empty list counts as done, so the flow moves
     * on to key handling.
     */
    private boolean areAllFilesDownloaded() {
        Logging.d(LOG_TAG, "areAllFilesDownloaded IN");
        int totalFiles = 0;
        int downloadedFiles = 0;
        if (null != mModulesToUpdate) {
            Logging.logSWUpdateInfoMessage("areAllFilesDownloaded. Modules to update size: " +
                    mModulesToUpdate.size());
            if (0 == mModulesToUpdate.size()) {
                Logging.d(LOG_TAG, "areAllFilesDownloaded mModulesToUpdate" +
                        " Size is Zero. Means we don't have modules to update. So Continuing to update Encryption Keys");
                return true;
            }
            for (int i = 0; i < mModulesToUpdate.size(); i++) {
                totalFiles += mModulesToUpdate.get(i).getUpdateFilesCount();
            }
            for (int j = 0; j < mModulesToUpdate.size(); j++) {
                downloadedFiles += mModulesToUpdate.get(j).getDownloadedFilesCount();
            }
            Logging.logSWUpdateInfoMessage("areAllFilesDownloaded Total Files: " +
                    totalFiles + " Downloaded Files: " + downloadedFiles);
            return totalFiles == downloadedFiles;
        } else {
            Logging.logSWUpdateErrorMessage("areAllFilesDownloaded: mModulesToUpdate is null. Warning!! Warning!!");
            return true;
        }
    }

    private void downloadFilesInBackground() {
        Logging.d(LOG_TAG, "downloadFilesInBackground IN. Calling " +
                "downloadFilesInCurrentStep");
        downloadFilesInCurrentStep();
    }

    /**
     * Runs on the updater thread and blocks it while each file of the current module is fetched in
     * turn. The first failed file stops the module and resets the whole updater, and an index past
     * the end of the list fails the update.
     */
    private void downloadFilesInCurrentStep() {
        Logging.d(LOG_TAG, "downloadFilesInCurrentStep IN");
        if (mCurrentDownloadIndex > mModulesToUpdate.size()) {
            onUpdateFailed("Update failed");
            return;
        }
        mCurrentModule = mModulesToUpdate.get(mCurrentDownloadIndex - 1);
        ArrayList<String> urlsToFetch = mCurrentModule.getModuleUpdateUrls();
        Logging.logSWUpdateInfoMessage("Starting to download the files of the current module: " +
                mCurrentModule.getName() + " No of files in current module: " +
                urlsToFetch.size());
        for (int i = 0; i < urlsToFetch.size(); i++) {
            String urlToFetch = urlsToFetch.get(i);
            Logging.logSWUpdateInfoMessage("Downloading the file: " + urlToFetch);
            // The listener receives the one-based module number and the module count, not file
            // numbers, once per file.
            mReaderUpdaterListener.onDownloadFileBegin(mCurrentDownloadIndex, mModulesToUpdate.size());
            File newFile = downloadFile(urlToFetch);
            if (newFile == null) {
                Logging.logSWUpdateErrorMessage("Download failed for the file: " + urlToFetch);
                downloadFailed(urlToFetch);
                return;
            }
        }

        Logging.logSWUpdateInfoMessage("Downloading all the files of the current module " +
                "completed. Module Name: " + mCurrentModule.getName());

        // Called directly rather than posted, so all modules download in one chain of nested calls
        // on this thread.
        progressToNextStep();
    }

    /**
     * Reports the module number and the failing URL, then resets, which deletes every file already
     * downloaded.
     */
    private void downloadFailed(String filename) {
        Logging.logSWUpdateErrorMessage("Download failed for the file: " + filename +
                " Informing the same to listener and resetting the updater. Exiting...");
        mReaderUpdaterListener.onDownloadFailed(mCurrentDownloadIndex, mModulesToUpdate.size(), filename);
        resetUpdater();
    }

    /**
     * Stores the file under a name built from the module name, version and the URL's file name,
     * replacing an older copy. A 200 response with at least one header returns the file after
     * adding its size to the module's total and its URL-to-file pair to the module's map. Any
     * other outcome, including any exception, returns null. Streams that were opened and the
     * connection manager are closed in finally.
     */
    private File downloadFile(String urlToFetch) {
        Logging.logSWUpdateInfoMessage("Starting to download the file: " + urlToFetch);
        File downloadedFile = null;
        HttpClient httpClient = null;
        HttpGet httpGet = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        Header[] headers = null;
        File fileToWrite = null;
        FileOutputStream fileOutputStream = null;
        DataInputStream dataInputStream = null;
        String storedFilename = null;
        MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(mCurrentDownloadIndex - 1);
        storedFilename = currentModule.getName() + currentModule.getVersion() +
                currentModule.getFileName(urlToFetch);
        fileToWrite = new File(getLocalStorageDir(), storedFilename);
        try {
            Logging.logSWUpdateInfoMessage("downloadFile: Storing the downloaded file to the local path: " +
                    fileToWrite.getAbsolutePath());

            if (fileToWrite != null && fileToWrite.exists()) {
                Logging.logSWUpdateInfoMessage("downloadFile: Already file " +
                        fileToWrite.getAbsolutePath() + " exist at this location. Hence deleting.");
                // If the old copy cannot be deleted, a current-time prefix gives the file a fresh
                // name instead.
                boolean deleted = fileToWrite.delete();
                if (!deleted) {
                    storedFilename = System.currentTimeMillis() +
                            currentModule.getFileName(urlToFetch);
                    fileToWrite = new File(getLocalStorageDir(), storedFilename);
                    Logging.logSWUpdateInfoMessage("downloadFile: Attempt to delete the file failed. Hence storing at different location: " +
                            fileToWrite.getAbsolutePath());

                }
            }
            httpClient = new DefaultHttpClient();
            httpGet = new HttpGet(urlToFetch);
            response = httpClient.execute(httpGet);
            // Only HTTP 200 counts; any other status code returns null.
            if (null != response && response.getStatusLine().getStatusCode() == 200) {

                entity = response.getEntity();
                headers = response.getAllHeaders();
                if (null != headers && headers.length > 0) {
                    // HttpEntity reports a negative length when the server sent none, and that
                    // value is passed to onDownloadProgress as the total.
                    long totalSize = entity.getContentLength();
                    dataInputStream = new DataInputStream(entity.getContent());

                    int readCount = 0, totalReadSoFar = 0;
                    byte buffer[] = new byte[10240];
                    fileOutputStream = new FileOutputStream(fileToWrite);

                    // Reads in chunks of up to 10240 bytes until read returns 0 or -1, flushing
                    // and reporting each chunk. With full reads, a 25,000-byte file reports 10240,
                    // 20480 and then 25000.
                    while ((readCount = dataInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, readCount);
                        totalReadSoFar += readCount;
                        fileOutputStream.flush();
                        mReaderUpdaterListener.onDownloadProgress(totalReadSoFar, totalSize);
                    }
                    Logging.logSWUpdateInfoMessage("downloadFile: Download complete. URL:" + urlToFetch +
                            " .Saved to File: " + storedFilename + " Bytes Written to File: " + totalReadSoFar);

                    entity.consumeContent();
                    // The module's total size, later used by updateModule and install progress,
                    // grows by the bytes actually written, not by the Content-Length.
                    currentModule.addToTotalSize(totalReadSoFar);
                    currentModule.addToFileUrlMap(urlToFetch, fileToWrite);
                    downloadedFile = fileToWrite;
                } else {
                    Logging.logSWUpdateErrorMessage("downloadFile: file download failed. " +
                            "No response from server for download GET request");
                    downloadedFile = null;
                }
            } else {
                // A null response also lands here; reading its status then throws, and the catch
                // block turns that into a null result.
                Logging.logSWUpdateErrorMessage("downloadFile: File download GET request failed." +
                        " Status Code: " + response.getStatusLine().getStatusCode());
                downloadedFile = null;
            }
        } catch (Exception e) {
            Logging.logSWUpdateErrorMessage("downloadFile: Exception while downloading the file. " +
                    "Exception:  " + e.getMessage());
            downloadedFile = null;
        } finally {
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
                if (null != dataInputStream) {
                    dataInputStream.close();
                }
            } catch (IOException ioex) {
                Logging.d(LOG_TAG, "downloadFile: IOException while closing the " +
                        "file streams. Exception: " + ioex.getMessage());
            }
            if (null != httpClient) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return downloadedFile;
    }

    /**
     * Returns <files dir>/software_modules, creating it on first use; downloads and the free-space
     * check share this path.
     */
    private File getLocalStorageDir() {
        Logging.d(LOG_TAG, "getLocalStorageDir IN");
        File localFilesDir = null;
        String localFilesDirPath = null;
        Context context = SDKCore.getContext();
        localFilesDirPath = context.getFilesDir().getAbsolutePath() + "/" + LOCAL_DOWNLOADED_DIRECTORY;
        localFilesDir = new File(localFilesDirPath);
        if (!localFilesDir.exists()) {
            localFilesDir.mkdirs();
        }
        Logging.logSWUpdateInfoMessage("getLocalStorageDir returning " + localFilesDir.getAbsolutePath());
        return localFilesDir;
    }

    /**
     * Deletes the direct entries and then the directory itself; the results of the individual
     * deletes are not checked.
     */
    private void cleanupLocalStorageDir() {
        Logging.logSWUpdateInfoMessage("cleanupLocalStorageDir IN");
        File localFilesDir = null;
        String localFilesDirPath = null;
        Context context = SDKCore.getContext();
        localFilesDirPath = context.getFilesDir().getAbsolutePath() + "/" + LOCAL_DOWNLOADED_DIRECTORY;
        localFilesDir = new File(localFilesDirPath);
        if (localFilesDir.exists() && localFilesDir.isDirectory()) {
            File[] files = localFilesDir.listFiles();
            for (File file : files) {
                Logging.logSWUpdateInfoMessage("cleanupLocalStorageDir deleting the file " + file.getAbsolutePath());
                file.delete();
            }
        }
        localFilesDir.delete();
    }

    /**
     * Before API 18 (JELLY_BEAN_MR2), StatFs offers only block size and free block count, so their
     * product gives the free bytes; later versions report bytes directly. The byte count is
     * divided by 1024 × 1024, so 52,428,800 bytes give 50.0.
     */
    private double getAvailableSizeInKB() {
        File path = getLocalStorageDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0, availableBlocks = 0, bytesAvailable = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            bytesAvailable = blockSize * availableBlocks;
        } else {
            bytesAvailable = stat.getAvailableBytes();
        }
        return (bytesAvailable / (1024.f * 1024.f));
    }

    /**
     * Each module starts at step index × 2 + 1, so the second module (index 1) reports step 3 and
     * its reboot in terminalUpdated reports step 4. Every file is handed to the Bond under its
     * URL's file name, with each entry removed through the iterator after it is read. The result
     * comes back through reportUpdateProgress and then terminalUpdated or terminalUpdateFailed.
     */
    private void installUpdateFiles() {
        mCurrentStepForUIUpdate = mCurrentUpdateIndex * NUM_STEPS_PER_MODULE;
        reportNextStepForUIUpdate();
        MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(mCurrentUpdateIndex);
        HashMap<String, File> fileUrlMap = currentModule.getFileUrlMap();
        // A module that lists no files has nothing to install.
        if (null == fileUrlMap) {
            // A skipped module's steps are never reported. The next module's step is recomputed
            // from its index, so the count jumps, for example from 1 to 3.
            mCurrentUpdateIndex++;
            resumeInstall();
            return;
        }
        Logging.logSWUpdateInfoMessage("Installing the module to reader. Module Name: " +
                currentModule.getName() + " No of files in module: " + fileUrlMap.size());
        Iterator it = fileUrlMap.entrySet().iterator();
        Map.Entry<String, File> pair = null;
        File file = null;
        String remoteFileUrl = null;
        while (it.hasNext()) {
            pair = (Map.Entry) it.next();
            file = pair.getValue();
            remoteFileUrl = pair.getKey();
            it.remove();
            Logging.logSWUpdateInfoMessage("Pushing the file: " + remoteFileUrl + " to reader");
            mBond.addUpdateFile(currentModule.getFileName(remoteFileUrl), file);
        }
        // getTotalSize is the sum of the bytes written while this module downloaded.
        mBond.updateModule(currentModule.getTotalSize());
        Logging.logSWUpdateInfoMessage("Install of the current module is done. Module Name: " + currentModule.getName());
    }

    /**
     * Called once the reader is back after a reboot. It returns to the installing state, stops the
     * reconnect timer and posts a step, so resumeInstall continues with the module after the one
     * just installed.
     */
    synchronized void processConnectAfterRestart() {
        Logging.logSWUpdateInfoMessage("Processing connect After Restart and shutting down wake up timer");
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateInstallingFiles);
        shutdownWakeupTimer();
        sendMessage(PROGRESS_TO_NEXT_STEP);
    }

    /**
     * Also clears mRebootIssued, so later Bluetooth drops count as unexpected again; exceptions
     * from shutting down the executor are swallowed.
     */
    synchronized void shutdownWakeupTimer() {
        mRebootIssued = false;
        try {
            if (_reconnectService != null) {
                Logging.logSWUpdateInfoMessage("Shutting down the reconnect service");
                _reconnectService.shutdown();
                _reconnectService = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only while a restart is awaited; in any other state the reconnection is logged and
     * ignored.
     */
    private void onConnectedAfterRestart() {
        Logging.logSWUpdateInfoMessage("onConnectedAfterRestart. Shutting down wake up timer");
        shutdownWakeupTimer();
        if (mCurrentState == MiuraReaderUpdaterStates.eUpdateStateRestartingTerminal) {
            Logging.logSWUpdateInfoMessage("onConnectedAfterRestart. CurrentState is UpdateStateRestartingTerminal. Hence proceeding further");
            processConnectAfterRestart();
        } else {
            Logging.logSWUpdateErrorMessage("onConnectedAfterRestart: CurrentState != UpdateStateRestartingTerminal. Hence not doing anything.");
        }
    }

    /**
     * Runs on the reconnect executor's thread every RECONNECT_RETRY_PERIOD. While the reader is
     * disconnected it asks the Bond to connect, and it fails the update on the 50th tick. Once the
     * reader is connected and the timer still exists, it resumes the install. It synchronizes on
     * this instance, as shutdownWakeupTimer and processConnectAfterRestart do.
     */
    synchronized void onWakeupTimerFired(int numberOfRetries, int MAX_RETRIES) {
        Logging.logSWUpdateInfoMessage("onWakeupTimerFired numberOfRetries: " + numberOfRetries + " MaxRetries: " + MAX_RETRIES);
        if (!mBond.isTerminalConnected()) {
            // numberOfRetries counts every tick, so the 50th tick fails the update even if earlier
            // ticks started connect attempts.
            if (numberOfRetries == MAX_RETRIES) {
                shutdownWakeupTimer();
                setInstallState(MiuraReaderUpdaterStates.eUpdateStateRestartFailed);
                onUpdateFailed("");
                Logging.logSWUpdateErrorMessage("onWakeupTimerFired: maxRetries reached trying to connect to terminal. Hence failing the update");
            } else {
                Logging.logSWUpdateInfoMessage("onWakeupTimerFired: Calling Bond layer to connectToTerminal");
                mBond.connectToTerminal(mDeviceBeingUpdated);
            }
        } else if (_reconnectService != null) {
            Logging.logSWUpdateInfoMessage("onWakeupTimerFired: Terminal already connected. proceeding further calling onConnectedAfterRestart");
            onConnectedAfterRestart();
        }
    }

    /**
     * Replaces any running timer. The runnable keeps its own attempt counter, which reaches 1 on
     * the first run after LONG_RESET_READER_DELAY.
     */
    private void startWakeupTimer() {
        Logging.logSWUpdateInfoMessage("startWakeupTimer: Starting Wakeup Timer");
        final int MAX_RETRIES = 50;
        if (null != _reconnectService) {
            Logging.logSWUpdateInfoMessage("startWakeupTimer: reconnectService!= null. Hence shutting down reconnectService first");
            shutdownWakeupTimer();
        }

        // Set after the shutdown above, because shutdownWakeupTimer clears this flag.
        mRebootIssued = true;

        final Runnable retry = new Runnable() {
            int numberOfRetries = 0;

            @Override
            public void run() {
                numberOfRetries++;
                onWakeupTimerFired(numberOfRetries, MAX_RETRIES);
            }
        };
        // The executor is created and stored under the instance lock that shutdownWakeupTimer and
        // onWakeupTimerFired also take.
        synchronized (this) {
            _reconnectService = Executors.newSingleThreadScheduledExecutor();
            _reconnectService.scheduleAtFixedRate(retry, LONG_RESET_READER_DELAY, RECONNECT_RETRY_PERIOD, TimeUnit.MILLISECONDS);
            Logging.logSWUpdateInfoMessage("startWakeupTimer: starting the reconnectService with wakeupDelay: " + LONG_RESET_READER_DELAY);
        }
    }

    /**
     * Looks at the module just installed, at mCurrentUpdateIndex - 1, because terminalUpdated has
     * already advanced the index. The config module gets one connect attempt after 15 s on a
     * single-use executor; every other module starts the repeating wakeup timer.
     */
    private void checkForConfigModule() {
        MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(mCurrentUpdateIndex - 1);
        if (currentModule.getName().equals(CONFIG_MODULE)) {
            final Runnable delayedExecute = new Runnable() {
                @Override
                public void run() {
                    Logging.logSWUpdateInfoMessage("Currently installed module is config module. Hence calling the bond layer to connect to terminal after SHORT_RESET_READER_DELAY");
                    mBond.connectToTerminal(mDeviceBeingUpdated);
                }
            };
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            executorService.schedule(delayedExecute, SHORT_RESET_READER_DELAY, TimeUnit.MILLISECONDS);
            // Shutting down right after scheduling still lets the already scheduled task run,
            // which is the default policy of ScheduledThreadPoolExecutor.
            executorService.shutdown();
            Logging.logSWUpdateInfoMessage("Currently installed module is Config module. Hence scheduling the runnable with wakeupDelay: " + SHORT_RESET_READER_DELAY);
        } else {
            startWakeupTimer();
        }
    }

    /**
     * Reports the module's second UI step and enters the restarting state before the reset, so the
     * expected loss of connection is treated as a reboot.
     */
    private void rebootReader() {
        reportNextStepForUIUpdate();
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateRestartingTerminal);
        mBond.resetDevice();
        mRebootIssued = true;
        Logging.logSWUpdateInfoMessage("rebootReader: Reboot issued to reader");
    }

    /**
     * Configures the front image. getConfigurableImageResponseReceived removes it on success and
     * calls back here, so images are set one per round trip until the list is empty and the P2PE
     * check starts.
     */
    private void configureImages() {
        if (mConfigurableImages.size() > 0) {
            ConfigurableImage image = mConfigurableImages.get(0);
            mBond.asyncConfigureImageOnTerminal(image.getScreenIndex(), image.getImageName());
        } else {
            Logging.d(LOG_TAG, "progressToNextStep, " +
                    "CurrentState:eUpdateStateInstallingFiles. mInstallInProgress " +
                    "is FALSE. Hence changing the state to eUpdateStateInitializingEncryptionKeys");
            onModuleUpdateDone();
        }
    }

    //Miura Updater callbacks starts
    @Override
    public void connecting(String deviceName) {
        Logging.d(LOG_TAG, "connecting IN. Device Name: " + deviceName);
    }

    @Override
    public void connected(String deviceName) {
        Logging.logSWUpdateInfoMessage("Got connected callback from bond layer. Calling getTerminalBatteryLevel");
        mBond.asyncGetTerminalBatteryLevel();
    }

    @Override
    public void connectionFailed() {
        Logging.logSWUpdateInfoMessage("Failed to connect to terminal. May be terminal is still in reboot cycle. Let's wait and see..");
    }

    @Override
    public void connectionLost() {
        if (!mRebootIssued) {
            Logging.logSWUpdateErrorMessage("Bluetooth connection lost with terminal and we are not expecting it now. Hence failing the update");
            onUpdateFailed("");
        } else if (_reconnectService == null) {
            Logging.logSWUpdateInfoMessage("Bluetooth connection lost with terminal and we are expecting it to happen. Starting the wake up timer to check for reader after some time");
            startWakeupTimer();
        }
    }

    @Override
    public void batteryLow(int batteryLevel) {
        Logging.logSWUpdateErrorMessage("batteryLow: Got low battery warning from terminal. Level: " + batteryLevel);
        terminalBatteryLevelResponseReceived(BatteryStatus.BATTERY_LOW, batteryLevel);
    }

    @Override
    public void updatingTerminal(long updateSize) {
        Logging.d(LOG_TAG, "updatingTerminal IN updateSize: " + updateSize);
    }

    @Override
    public void reportUpdateProgress(long sizeWrittenSoFar) {
        Logging.d(LOG_TAG, "reportUpdateProgress. sizeWrittenSoFar: " + sizeWrittenSoFar);
        MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(mCurrentUpdateIndex);
        mReaderUpdaterListener.onInstallProgress((int) sizeWrittenSoFar, currentModule.getTotalSize());
    }

    @Override
    public void terminalUpdated() {
        MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(mCurrentUpdateIndex);
        mReaderUpdaterListener.onInstallCompleted(currentModule.getName());
        Logging.logSWUpdateInfoMessage("Terminal got updated with current module: " + currentModule.getName() + ". Issuing reboot to the terminal");
        mCurrentUpdateIndex++;
        rebootReader();
        checkForConfigModule();
    }

    @Override
    public void terminalUpdateFailed() {
        MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(mCurrentUpdateIndex);
        Logging.logSWUpdateErrorMessage("Terminal Update failed for the current module: " + currentModule.getName() + ". Failing the update process");
        onUpdateFailed("");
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
    public void terminalBatteryLevelResponseReceived(BatteryStatus batteryStatus, int batteryLevel) {
        mIsBatteryLevelReceived = true;
        if (batteryLevel <= 20 && batteryStatus == BatteryStatus.ON_BATTERY) {
            Logging.logSWUpdateErrorMessage("Terminal battery level is <=20. Hence not starting the update and resetting the reader updater. " +
                    "Failing the software update");
            mReaderUpdaterListener.onLowBatteryLevel(batteryLevel);
            resetUpdater();
        } else if (mCurrentState != null && mCurrentState == MiuraReaderUpdaterStates.eUpdateStateRestartingTerminal) {
            Logging.logSWUpdateInfoMessage("Got the battery level response after restarting the terminal as expected. Hence calling processConnectAfterRestart");
            processConnectAfterRestart();
        } else {
            Logging.logSWUpdateInfoMessage("Got the battery level and it is good to go. Hence starting software update process");
            sendMessage(BEGIN_SOFTWARE_UPDATE);
        }
    }

    @Override
    public void getTerminalSoftwareVersionResponseReceived(String serialNumber, String OSVersion, String mpiVersion) {
        Logging.logSWUpdateInfoMessage("getTerminalSoftwareVersionResponseReceived IN. MPIVersion = " + mpiVersion + " OSVersion: " + OSVersion + " SerialNumber: " + serialNumber);
        if (mDeviceMetaData != null && mCurrentState == MiuraReaderUpdaterStates.eUpdateStateFetchingUpdatedTerminalInfo) {
            mDeviceMetaData.setSerialNumber(serialNumber);
            mDeviceMetaData.setOSVersion(OSVersion);
            mDeviceMetaData.setSerialNumber(serialNumber);
            mDeviceMetaData.setMPIVersion(mpiVersion);
            mDeviceMetaData.extractFirmwareVersion();
            // Stores the status last reported by the reader, which after a successful injection is
            // the target status.
            mDeviceMetaData.setP2PEStatus(mP2PEstatus);
            mDeviceMetaData.setMandatoryUpdate(false);
            CardReaderService cardReaderService = CardReaderServiceImpl.getInstance();
            cardReaderService.determineSoftwareStatus(mDeviceMetaData, new ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>>() {
                @Override
                public void invoke(ArrayList<MiuraSoftwareUpdateModule> miuraSoftwareUpdateModules) {
                    Logging.logSWUpdateInfoMessage("invoke of determineSoftwareStatus. Success: " +
                            isSuccess() + " Response Size: " + (null != miuraSoftwareUpdateModules ? miuraSoftwareUpdateModules.size() : null));
                    List<ServiceError> errors = getErrors();
                    if (errors.size() <= 0) {
                        if (miuraSoftwareUpdateModules != null && miuraSoftwareUpdateModules.size() <= 0) {
                            Logging.logSWUpdateInfoMessage("invoke of determineSoftwareStatus: response size is <=0. Hence changing the mCurrentState to eUpdateStateDone");
                            onSuccessfulConfirmationOfSWUpdate();
                        } else {
                            Logging.logSWUpdateInfoMessage("invoke of determineSoftwareStatus: Error during software update. The update seems to have completed but, the verification with the backend tells otherwise.");
                            // The backend's list replaces the modules, so a retry downloads and
                            // installs exactly what the backend still reports as missing.
                            mModulesToUpdate = miuraSoftwareUpdateModules;
                            if (null != mModulesToUpdate) {
                                Logging.logSWUpdateErrorMessage("invoke of determineSoftwareStatus: still the backend says the udpate is needed for following files");
                                for (MiuraSoftwareUpdateModule module : mModulesToUpdate) {
                                    Logging.logSWUpdateErrorMessage("invoke of determineSoftwareStatus: Module Name: " + module.getName());
                                    ArrayList<String> urlsToFetch = module.getModuleUpdateUrls();
                                    for (String url : urlsToFetch) {
                                        Logging.logSWUpdateErrorMessage("invoke of determineSoftwareStatus: ModuleName: " + module.getName() + " File Name: " + url);
                                    }
                                }
                            }

                            Logging.logSWUpdateInfoMessage("Since the backend says there are some more modules to update, we are trying one more time to push the new modules.");
                            retryUpdate();
                        }
                    } else {
                        Logging.logSWUpdateErrorMessage("invoke of determineSoftwareStatus: we got errors while checking for updated on Backend. Need to handle errors!!!. But we are marking " +
                                "the software update as success..");
                        onSuccessfulConfirmationOfSWUpdate();
                    }
                }
            });
        }
    }

    /**
     * Package-visible so that the backend callback can finish the update; the Done step itself
     * runs through the handler.
     */
    void onSuccessfulConfirmationOfSWUpdate() {
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateDone);
        sendMessage(PROGRESS_TO_NEXT_STEP);
    }

    @Override
    public void getEMVConfigVersionResponseReceived(ArrayList<EMVConfigFile> emvConfigFiles) {
        Logging.logSWUpdateInfoMessage("getEMVConfigVersionResponseReceived: files received = " + emvConfigFiles.size());
        if (mDeviceMetaData != null && mCurrentState == MiuraReaderUpdaterStates.eUpdateStateFetchingUpdatedTerminalInfo) {
            Logging.logSWUpdateInfoMessage("getEMVConfigVersionResponseReceived: mDeviceMetaData is NOT NULL and mCurrentState is eUpdateStateFetchingUpdatedTerminalInfo. " +
                    "Hence calling mBond.asyncGetTerminalSoftwareVersion");
            mDeviceMetaData.setEMVConfigFiles(emvConfigFiles);
            mBond.asyncGetTerminalSoftwareVersion();
        } else {
            Logging.logSWUpdateErrorMessage("getEMVConfigVersionResponseReceived: Either mDeviceMetaData is NULL or mCurrentState != eUpdateStateFetchingUpdatedTerminalInfo. " +
                    "Need to handle the error!!. mCurrentState: " + mCurrentState);
        }
    }

    @Override
    public void getTerminalInformationResponseReceived(Map<DeviceCapability, String> deviceMap) {
    }

    /*
     * Provide a callback to get notified that configurable image was set on the terminal.
     */
    @Override
    public void getConfigurableImageResponseReceived(boolean success) {
        // Removes the image just set before moving on; a failure aborts the update with a message,
        // so the listener gets that text instead of a module name.
        if (success) {
            mConfigurableImages.remove(0);
            configureImages();
        } else {
            Logging.logSWUpdateErrorMessage("getConfigurableImageResponseReceived had a failure.");
            onUpdateFailed("Failed to configure images on the terminal.");
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        Logging.d(LOG_TAG, "keyPressed IN. keyCode: " + keyCode);
    }

    //P2PE callbacks
    @Override
    public void P2PEKeysInitialised(ArrayList<TerminalKey> keys) {
        Logging.logSWUpdateInfoMessage("P2PEKeyInitialised IN sending the message PROGRESS_TO_NEXT_STEP");
        mInitialEncryptionKeys = keys;
        sendMessage(PROGRESS_TO_NEXT_STEP);
    }

    @Override
    public void P2PEStatusResponseReceived(P2PEStatus status) {
        if (status == mP2PEstatusToBeCheckedAgainst) {
            _p2peInstallStatus = P2PE_INSTALL_STATUS.P2PE_INSTALL_DONE;
        }

        mP2PEstatus = status;
        if (status != mP2PEstatusToBeCheckedAgainst && mCurrentState == MiuraReaderUpdaterStates.eUpdateStateInitializingEncryptionKeys) {
            // Guards against a second initP2PE when the status is reported again while
            // initialization is already under way.
            if (_p2peInstallStatus != P2PE_INSTALL_STATUS.INITIALIZING_P2PE) {
                _p2peInstallStatus = P2PE_INSTALL_STATUS.INITIALIZING_P2PE;
                Logging.logSWUpdateInfoMessage("P2PEStatusResponseReceived: status != " + mP2PEstatusToBeCheckedAgainst + " and mCurrentState = eUpdateStateInitializingEncryptionKeys. Calling mBond.initP2PE");
                reportNextStepForUIUpdate();
                mBond.initP2PE();
            }
        } else if (status == mP2PEstatusToBeCheckedAgainst && mCurrentState == MiuraReaderUpdaterStates.eUpdateStateInitializingEncryptionKeys) {
            Logging.logSWUpdateInfoMessage("P2PEStatusResponseReceived: status == " + mP2PEstatusToBeCheckedAgainst + " and mCurrentState = eUpdateStateInitializingEncryptionKeys. Hence Changing mCurrentSate to eUpdateStateFetchingUpdatedTerminalInfo and calling PROGRESS_TO_NEXT_STEP");
            setInstallState(MiuraReaderUpdaterStates.eUpdateStateFetchingUpdatedTerminalInfo);
            sendMessage(PROGRESS_TO_NEXT_STEP);
        } else if (mCurrentState == MiuraReaderUpdaterStates.eUpdateStateInjectingEncryptionKeys && status == mP2PEstatusToBeCheckedAgainst) {
            Logging.logSWUpdateInfoMessage("P2PEStatusResponseReceived: mCurrentState = eUpdateStateInjectingEncryptionKeys and status == " + mP2PEstatusToBeCheckedAgainst + ". Calling PROGRESS_TO_NEXT_STEP");
            sendMessage(PROGRESS_TO_NEXT_STEP);
        } else {
            Logging.logSWUpdateErrorMessage("P2PEStatusResponseReceived. Not handed else condition. Take a look!!!");
        }
    }

    @Override
    public void initP2PEFailed(InitP2PEException exception) {
        Logging.logSWUpdateErrorMessage("initP2PEFailed IN exception = " + exception + " .Calling resetUpdater and failing the update process");
        mReaderUpdaterListener.onKeyInjectionFailed();
        resetUpdater();
    }

    @Override
    public void importKeySuccessful() {
        Logging.logSWUpdateInfoMessage("importKeySuccessful IN. Calling mBond.checkP2PE");
        _p2peInstallStatus = P2PE_INSTALL_STATUS.CHECKING_P2PE_STATUS;
        mBond.checkP2PE();
    }

    @Override
    public void importKeyFailed(ImportKeyException exception) {
        Logging.logSWUpdateErrorMessage("importKeyFailed IN Exception: " + exception + " .Calling resetUpdater and failing the update process");
        mReaderUpdaterListener.onKeyInjectionFailed();
        resetUpdater();
    }

    @Override
    public void P2PEFailed(P2PEException exception) {
        Logging.logSWUpdateErrorMessage("P2PEFailed! exception = " + exception);
        // Check if we are still in UpdateStateInitalizingEncryptionKeys. If so, retry.
        if (mCurrentState == MiuraReaderUpdaterStates.eUpdateStateInitializingEncryptionKeys) {
            Logging.logSWUpdateInfoMessage("P2PEFailed callback and mCurrentState = eUpdateStateInitializingEncryptionKeys. Calling initP2PE");
            mBond.initP2PE();
        }
    }

    /**
     * Reports the key-fetch step and switches state before the request is sent, so the step posted
     * by the callback runs the import branch. A null response from the exchange fails the update
     * with "RKI".
     */
    private void fetchReaderFilesFromNetwork() {
        Logging.logSWUpdateInfoMessage("fetchReaderFilesFromNetwork starting to " +
                "exchange encryption keys");
        CardReaderService cardReaderService = CardReaderServiceImpl.getInstance();
        _p2peInstallStatus = P2PE_INSTALL_STATUS.DOWNLOADING_DUKPT_FILES;
        reportNextStepForUIUpdate();
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateFetchingEncryptionKeys);
        EMVEncryptionKeysTransport emvInitKeys =
                new EMVEncryptionKeysTransport(mInitialEncryptionKeys, true);
        cardReaderService.exchangeEncryptionKeys(emvInitKeys, new ServiceCallback
                <EMVEncryptionKeysTransport>() {
            @Override
            public void invoke(EMVEncryptionKeysTransport emvEncryptionKeysTransport) {
                Logging.logSWUpdateInfoMessage("invoke of exchangeEncryptionKeys. response: " + emvEncryptionKeysTransport);
                if (null != emvEncryptionKeysTransport) {
                    mFinalEncryptionKeys = emvEncryptionKeysTransport.getFinalEncryptionKeys();
                    sendMessage(PROGRESS_TO_NEXT_STEP);
                } else {
                    Logging.logSWUpdateErrorMessage("invoke of exchangeEncryptionKeys " +
                            "failed. Calling resetUpdater and failing update process");
                    onUpdateFailed("RKI");
                }
            }
        });
    }

    /**
     * Handles CANCEL_SOFTWARE_UPDATE. Entering the cancelled state first stops in-flight callbacks
     * from changing the state afterwards.
     */
    private void onUserCancellingUpdate() {
        Logging.logSWUpdateErrorMessage("onUserCancellingUpdate cancelling the update and failing the update process");
        shutdownWakeupTimer();
        setInstallState(MiuraReaderUpdaterStates.eUpdateStateUserCancelled);
        onUpdateFailed("");
    }

    /**
     * The download index is one-based, hence the minus one in the last case. For example, a
     * failure while downloading module 2 names index 1, and a failed restart after the first
     * module names 1 - 1 = 0. A non-empty message, or an index outside the list, sends the message
     * text instead. The updater is reset in every case.
     */
    private void onUpdateFailed(String failedMessage) {
        Logging.logSWUpdateErrorMessage("onUpdate failed. Notifying the listener that update has been failed");
        // terminalUpdated has already moved the update index past a module whose restart failed.
        int failedIndex = mCurrentState == MiuraReaderUpdaterStates.eUpdateStateInstallingFiles
                ? mCurrentUpdateIndex
                : mCurrentState == MiuraReaderUpdaterStates.eUpdateStateRestartingTerminal
                        || mCurrentState == MiuraReaderUpdaterStates.eUpdateStateRestartFailed
                ? mCurrentUpdateIndex - 1 : mCurrentDownloadIndex - 1;
        // Also reached after a user cancel, where the state is cancelled and the download index
        // picks the module.
        if (StringUtil.isEmpty(failedMessage)
                && mReaderUpdaterListener != null
                && mModulesToUpdate != null
                && mModulesToUpdate.size() > 0
                && failedIndex >= 0
                && failedIndex < mModulesToUpdate.size()) {
            MiuraSoftwareUpdateModule currentModule = mModulesToUpdate.get(failedIndex);
            mReaderUpdaterListener.onInstallFailed(true, currentModule.getName());
        } else {
            mReaderUpdaterListener.onInstallFailed(true, failedMessage);
        }
        resetUpdater();
    }

    /**
     * Returns the counters to their starting values and stops the timer. It sets the state
     * directly, bypassing setInstallState, so the listener is not told and any cancel is cleared.
     * It also deletes the downloaded files. The module list, images, keys, Bond and fetchModules
     * are left as they are.
     */
    private void resetUpdater() {
        Logging.logSWUpdateInfoMessage("resetUpdater resetting the update process");
        shutdownWakeupTimer();
        mCurrentUpdateIndex = 0;
        mCurrentStepForUIUpdate = 0;
        mTotalStepsToFinishUpdate = 0;
        mCurrentDownloadIndex = 1;
        mInstallInProgress = false;
        mIsBatteryLevelReceived = false;
        mRebootIssued = false;
        mSoftwareUpdateRetryCount = 0;
        mCurrentState = MiuraReaderUpdaterStates.eUpdateStateInitializing;
        cleanupLocalStorageDir();
    }

    /**
     * Keeps the retry count across the reset, because resetUpdater zeroes it. With a limit of 1, a
     * count of 0 posts INIT_READER_UPDATER and then BEGIN_SOFTWARE_UPDATE to start over with the
     * backend's module list. A count of 1 clears the count and reports that confirmation failed.
     */
    private void retryUpdate() {
        Logging.logSWUpdateInfoMessage("retryUpdate retrying sw update one more time");
        int retryCount = mSoftwareUpdateRetryCount;
        resetUpdater();
        mSoftwareUpdateRetryCount = retryCount;
        if (MAXIMUM_SOFTWARE_UPDATE_RETRY_COUNT > mSoftwareUpdateRetryCount) {
            mSoftwareUpdateRetryCount++;
            sendMessage(INIT_READER_UPDATER);
            sendMessage(BEGIN_SOFTWARE_UPDATE);
        } else {
            mSoftwareUpdateRetryCount = 0;
            Logging.logSWUpdateErrorMessage("retryUpdate still there are some more " +
                    "modules from backend to update. Hence failing the update");
            mReaderUpdaterListener.onSuccessfulUpdateConfirmationCheckFailed(mModulesToUpdate);
        }
    }

    /**
     * Set by initialize when the P2PE status needs changing and cleared on first use, so only one
     * backend lookup runs per initialize.
     */
    private boolean fetchModules = false;

    /**
     * Takes one of three paths. It can fetch the module list from the backend and post BEGIN
     * again, or ask for the reader's battery, whose reply posts BEGIN again. Once the battery is
     * known, it runs progressToNextStep for the current state.
     */
    private void beginSoftwareUpdate() {
        if (fetchModules) {
            fetchModules = false;
            Logging.d(LOG_TAG, "Fetching modules");
            CardReaderService cardReaderService = CardReaderServiceImpl.getInstance();
            cardReaderService.determineSoftwareStatus(mDeviceMetaData, new ServiceCallback<ArrayList<MiuraSoftwareUpdateModule>>() {
                @Override
                public void invoke(ArrayList<MiuraSoftwareUpdateModule> miuraSoftwareUpdateModules) {
                    Logging.d(LOG_TAG, "Done Fetching modules");
                    // A backend error moves to eUpdateStateSoftwareStatusCheckFailed, whose step
                    // fails the update with a message.
                    if(hasErrors()) {
                        setInstallState(MiuraReaderUpdaterStates.eUpdateStateSoftwareStatusCheckFailed);
                        sendMessage(PROGRESS_TO_NEXT_STEP);
                        return ;
                    }
                    // Back to initializing, so the next begin's progressToNextStep starts the
                    // downloads for the fetched list.
                    setInstallState(MiuraReaderUpdaterStates.eUpdateStateInitializing);
                    mModulesToUpdate = miuraSoftwareUpdateModules;
                    sendMessage(BEGIN_SOFTWARE_UPDATE);
                }
            });
        } else {
            Logging.d(LOG_TAG, "beginSoftwareUpdate");
            if (!mIsBatteryLevelReceived) {
                // Get battery level and get into the action then when we get the response
                Logging.d(LOG_TAG, "handleMessage: BEGIN_SOFTWARE_UPDATE: calling " +
                        "mBond.asyncGetTerminalBatteryLevel");
                mBond.asyncGetTerminalBatteryLevel();
            } else {
                Logging.d(LOG_TAG, "handleMessage: BEGIN_SOFTWARE_UPDATE: calling " +
                        "progressToNextStep");
                progressToNextStep();
            }
        }
    }

    /**
     * Looper thread behind sUpdaterHandler. Looper.prepare must come before the Handler is built,
     * because the no-argument Handler binds to the current thread's looper. Looper.loop then
     * processes messages for every updater instance.
     */
    private class ReaderUpdaterThread implements Runnable {
        private static final int INITIALIZE = 0;
        private static final int REDUCE_PRIORITY = 1;
        private static final int RESUME_PRIORITY = 2;

        @Override
        public void run() {
            Looper.prepare();
            // Asserts that no other thread has already built the handler.
            SDKAssert.assertNull(sUpdaterHandler);
            synchronized (MiuraReaderUpdater.class) {
                sUpdaterHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Every message must carry its updater; a message without one throws on
                        // this thread.
                        MiuraReaderUpdater updater = (MiuraReaderUpdater) msg.obj;
                        if (null == updater) {
                            throw new RuntimeException("ReaderUpdater can't run without the updater object!");
                        }
                        switch (msg.what) {
                            case BEGIN_SOFTWARE_UPDATE:
                                Logging.d(LOG_TAG, "handleMessage: BEGIN_SOFTWARE_UPDATE");
                                updater.beginSoftwareUpdate();
                                break;
                            case CANCEL_SOFTWARE_UPDATE:
                                updater.onUserCancellingUpdate();
                                break;
                            case INIT_READER_UPDATER:
                                Logging.d(LOG_TAG, "handleMessage: INIT_READER_UPDATER");
                                updater.setInstallState(MiuraReaderUpdaterStates.eUpdateStateInitializing);
                                // The Bond is obtained here, so any step that calls mBond needs
                                // this message to have been handled first.
                                updater.mBond = Bond.getInstance(SDKCore.getContext());
                                updater.mInstallInProgress = true;
                                break;
                            case PROGRESS_TO_NEXT_STEP:
                                Logging.d(LOG_TAG, "handleMessage: PROGRESS_TO_NEXT_STEP calling " +
                                        "progressToNextStep");
                                updater.progressToNextStep();
                                break;
                            default:
                                Logging.d(LOG_TAG, "handleMessage: default");
                        }
                    }
                };
                // Wakes the constructor waiting on the class monitor, which resumes only once this
                // block has released the monitor.
                MiuraReaderUpdater.class.notify();
            }
            Looper.loop();
        }
    }

    /**
     * Callbacks come from the updater's looper thread and from whatever threads deliver Bond,
     * backend and timer events, so they are not necessarily on the main thread.
     */
    public interface ReaderUpdaterListener {
        /**
         * Receives the one-based module number and the module count, not file numbers.
         */
        public void onDownloadFileBegin(int fileNo, int totalFiles);

        public void onDownloadProgress(int totalBytesDownloadedSoFar, long totalFileBytes);

        public void onDownloadCompleted();

        public void onDownloadFailed(int fileNo, int totalFiles, String filename);

        public void onUpgradeProcessBegin(String modulesToUpdate, int totalSteps);

        /**
         * step counts from 1 up to totalSteps, two per module plus three for key injection when
         * needed.
         */
        public void onInstallModuleBegin(int step, int totalSteps);

        public void onInstallProgress(int progress, int totalSize);

        public void onInstallCompleted(String moduleName);

        /**
         * Every call in this class passes true; filename holds a module name or a failure message,
         * which may be empty.
         */
        public void onInstallFailed(boolean needToReset, String filename);

        public void onRestartingTerminal(boolean mRebootIssued);

        public void onFetchingNewKeys();

        public void onPreparingKeyInjection();

        public void onKeyInjectionSuccessful();

        public void onKeyInjectionFailed();

        /**
         * Receives the backend's remaining module list, which may be null.
         */
        public void onSuccessfulUpdateConfirmationCheckFailed(ArrayList<MiuraSoftwareUpdateModule>
                                                                      updateModules);

        public void onTerminalReadyForTransaction(MiuraMetaData miuraMetaData);

        public void onStatusChanged(MiuraReaderUpdaterStates miuraReaderUpdaterStates);

        public void onLowBatteryLevel(int batteryLevel);
    }
}
