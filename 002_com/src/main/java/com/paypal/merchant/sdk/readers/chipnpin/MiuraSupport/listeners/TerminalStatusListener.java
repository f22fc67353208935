package com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.listeners;

import com.paypal.merchant.sdk.internal.CardReaderKeyboardListener;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.DeviceCapability;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.EMVConfigFile;
import com.paypal.merchant.sdk.readers.chipnpin.MiuraSupport.TerminalKey;

import java.util.ArrayList;
import java.util.Map;

/**
 * Callbacks for the reader's connection, software updates, battery, configuration queries and P2PE
 * key setup. Implementers also get every callback inherited from CardReaderKeyboardListener.
 * Methods ending in "ResponseReceived" deliver the answer to a query made to the terminal, not an
 * unprompted event.
 */
public interface TerminalStatusListener extends CardReaderKeyboardListener {
  /**
   * Called while the SDK tries to connect the card reader.
   *
   * @param bluetoothAddress Bluetooth address of the device being connected to.
   */
  void connecting(final String bluetoothAddress);

  /**
   * Called when the SDK has connected to the card reader.
   * @param bluetoothAddress Bluetooth address of the device being connected to.
   */
  void connected(final String bluetoothAddress);

  /**
   * It may occur that the SDK is unable to connect to the card reader.
   */
  void connectionFailed();
  /**
   * Called when the SDK is disconnected from a card reader.
   */
  void connectionLost();

  /**
   * Called when the terminal reports low battery.
   * @param level The current battery level.
   */
  void batteryLow(final int level);

  /**
   * Called when the terminal begins downloading an update.
   *
   * @param length The length of the update in bytes.
   */
  void updatingTerminal(final long length);

  /**
   * Reports the running byte count of the update whose total size came through updatingTerminal.
   * Progress is bytesDownloaded / length, so 250000 of 1000000 gives 25%. Compute it in long or
   * floating point, and handle a length of zero before dividing.
   */
  void reportUpdateProgress(final long bytesDownloaded);

  /**
   * Called when an update completes successfully.
   */
  void terminalUpdated();

  /**
   * Called when an update fails to complete.
   */
  void terminalUpdateFailed();

  /**
   * Called to retrieve the terminal's battery level.
   * @param status The status indicates whether the terminal is running on internal batteries or is being charged by external power.
   * @param level The battery level.
   */
  void terminalBatteryLevelResponseReceived(final BatteryStatus status, final int level);

  /**
   * Called to retrieve the terminal's software versions.
   *
   * @param app                      The application version of the running software.
   * @param systemKernelVersion      The kernel version of the downloaded software.
   * @param bootLoaderVersion        The bootloader version of the downloaded software.
   */
  void getTerminalSoftwareVersionResponseReceived(final String app,
                                                  final String systemKernelVersion,
                                                  final String bootLoaderVersion);

  /**
   * Called to retrieve the terminal's EMV configuration version.
   * @param files A list of EMV configuration files with versions.
   */
  void getEMVConfigVersionResponseReceived(final ArrayList<EMVConfigFile> files);
  /**
   * Called to retrieve the terminal's information.
   * @param capabilitiesInfo A map of the terminal's capabilities to their values.
   */
  void getTerminalInformationResponseReceived(final Map<DeviceCapability, String> capabilitiesInfo);

  /**
   * Called to check if a configurable image is loaded on the screen.
   * @param imageLoaded Whether an image has been loaded on the screen.
   */
  void getConfigurableImageResponseReceived(final boolean imageLoaded);

  /**
   * Reports a keypress on the device.
   * @param keyCode The code of the pressed key.
   */
  void keyPressed(int keyCode);


  /**
   * Called to return the list of initialised keys.
   * @param keys The list of initialised keys.
   */
  void P2PEKeysInitialised(ArrayList<TerminalKey> keys);
  /**
   * The possible status of a P2PE terminal is one of the following:
   * 1. Uninitialized. The P2PE stub has not initialized yet.
   * 2. Initialized. The P2PE stub has been initialized, but no keys have been installed yet.
   * 3. PIN Ready. The PIN input key is ready.
   * 4. SRED Ready. The SRED keys are ready.
   * 5. PIN and SRED Ready. Both PIN and SRED keys are ready.
   * @param status The current P2PE status.
   */
  void P2PEStatusResponseReceived(P2PEStatus status);
  /**
   * Called if the P2PE stub cannot be initialized.
   * The possible errors include:
   * 1. System Cert Missing: The default system certificate is missing.
   * 2. Failed to Generate RSA Key: The system failed to generate a new RSA key.
   * 3. Failed to Load RSA Key: The new key was generated but could not be loaded.
   * 4. Failed to Create RSA Cert: The system failed to generate the new RSA public key certificate.
   * 5. Failed to Prepare Output Files.
   * 6. Internal Error.
   * @param exception The P2PE exception thrown if it was not possible to initialise the P2PE stub.
   */
  void initP2PEFailed(InitP2PEException exception);
  /**
   * Called if the importKey has completed successfully.
   */
  void importKeySuccessful();
  /**
   * Called if the Terminal was unable to complete its importKey processes.
   * 1. HSM Cert Missing: The HSM certificate was never loaded successfully.
   * 2. Failed to Validate HSM Crt: The HSM certificate could not be validated by the Terminal.
   * 3. Failed to Load RSA Key: The RSA key is inoperative.
   * 4. Failed to Validate Transport Key: The KSK could not be validated.
   * 5. Failed to Install DUKPT Key: The current import key request cannot be honoured.
   * 6. Failed to Install DUKPT KSN: The current import key request cannot be honoured.
   * 7. Internal Error.
   * @param exception The reason for the failure of installing the keys.
   */
  void importKeyFailed(ImportKeyException exception);
  /**
   * Called if the import failed due to a P2PE exception
   * 1. Root Certificate Error.
   * 2. Product Certificate Error.
   * 3. Terminal Certificate Error.
   * 4. Key Signing Key Error.
   * 5. Internal Error.
   * 6. Timed out waiting for status: No reply was received within the timeout period.
   * @param exception The reason why the importKey command failed.
   */
  void P2PEFailed(P2PEException exception);

  /**
   * The constants are in the same order as the five statuses listed for
   * P2PEStatusResponseReceived. Reordering them changes ordinal() and breaks that correspondence.
   */
  enum P2PEStatus {
    UNINITIALIZED, INITIALIZED, PIN_READY, SRED_READY, PIN_SRED_READY
  }

  /**
   * These are the six reasons P2PEFailed can report, in the order documented there.
   * TIMED_OUT_WAITING_FOR_STATUS means no reply came within the timeout, so there is no terminal
   * status to act on.
   */
  enum P2PEException {
    ROOT_CERTIFICATE_ERROR, PRODUCT_CERTIFICATE_ERROR, TERMINAL_CERTIFICATE_ERROR, KEY_SIGNING_KEY_ERROR, INTERNAL_ERROR, TIMED_OUT_WAITING_FOR_STATUS
  }

  /**
   * These are the six reasons initP2PEFailed can report. INTERNAL_ERROR and FAILED_TO_LOAD_RSA_KEY
   * reuse names from other enums here, but they are separate types. A value from one enum never
   * equals a value from another, so compare only within the same enum.
   */
  enum InitP2PEException {
    SYSTEM_CERT_MISSING, FAILED_TO_GENERATE_RSA_KEY, FAILED_TO_LOAD_RSA_KEY, FAILED_TO_CREATE_RSA_CERT, FAILED_TO_PREPARE_OUTPUT_FILES, INTERNAL_ERROR
  }

  /**
   * These are the seven reasons importKeyFailed can report, in the documented order. KSK, HSM and
   * DUKPT terms are kept as they appear in the callback's documentation.
   */
  enum ImportKeyException {
    HSM_CERT_MISSING, FAILED_TO_VALIDATE_HSM_CRT, FAILED_TO_LOAD_RSA_KEY, FAILED_TO_VALIDATE_TRANSPORT_KEY, FAILED_TO_INSTALL_DUKPT_KEY, FAILED_TO_INSTALL_DUKPT_KSN, INTERNAL_ERROR
  }

  /**
   * BATTERY_LOW is one possible status in a battery level response. It is separate from the
   * batteryLow(int) callback, which carries its own level.
   */
  enum BatteryStatus {
    ON_BATTERY, CHARGING, CHARGED_CONNECTED_TO_POWER, BATTERY_LOW
  }
}
