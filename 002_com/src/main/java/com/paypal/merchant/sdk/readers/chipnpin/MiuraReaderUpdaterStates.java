/*
 * Names the stages of a terminal software update, from initialising, downloading and installing
 * files through the encryption-key steps to done, plus failure and cancel end states.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

public enum MiuraReaderUpdaterStates
{
    eUpdateStateInitializing,
    eUpdateStateCollectingFileSizes,
    eUpdateStateDownloadingFiles,
    eUpdateStateInstallingFiles,
    eUpdateStateRestartingTerminal,
    eUpdateStateInitializingEncryptionKeys,
    eUpdateStateFetchingEncryptionKeys,
    eUpdateStateInjectingEncryptionKeys,
    eUpdateStateFetchingUpdatedTerminalInfo,
    eUpdateStateDone,
    eUpdateStateRestartFailed,
    eUpdateStateUserCancelled,
    eUpdateStateConfiguringImages,
    eUpdateStateSoftwareStatusCheckFailed,
}
