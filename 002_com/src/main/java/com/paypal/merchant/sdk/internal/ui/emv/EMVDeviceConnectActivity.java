/*
 * Connects to a Bluetooth chip-and-pin card reader that is passed in the launching intent. It
 * shows a non-cancelable progress dialog while connecting, reports the outcome to a statically
 * stored response handler, and then finishes. onCreate reads the device, registers as a connection
 * listener and calls connectToBluetoothDevice, which hands a ReaderConnectHandler to the card
 * reader manager. Status updates only change the dialog message, while a completion status leads
 * to success, a software update, or an error. The device and handler are static, so
 * setResponseListener must be called before the activity is launched for a caller to receive the
 * result.
 */
package com.paypal.merchant.sdk.internal.ui.emv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.paypal.merchant.sdk.CardReaderConnectionListener;
import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.util.List;

public class EMVDeviceConnectActivity extends Activity implements CardReaderConnectionListener {
    
    private final static String LOG_TAG = EMVDeviceConnectActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity. onCreate sets it from the
     * intent, and sendSuccess returns it to the caller.
     */
    private static BluetoothDevice mSelectedBluetoothDevice = null;
    /**
     * Static handler set through setResponseListener. If it is null, results are dropped, but
     * sendSuccess and sendError still finish the activity.
     */
    private static DefaultResponseHandler<BluetoothDevice, PPError<CardReaderManager.ChipAndPinConnectionStatus>> mResponseListener = null;
    /**
     * Built in onCreate only after a device is found. showProgressDialog builds its dialog from
     * it, so connecting before this is set would have no themed context.
     */
    private ContextThemeWrapper mAlertDialogTheme = null;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mCurrentDisplayDialog = null;


    /**
     * Replaces any previously stored handler. It stays static after the activity finishes, so a
     * later launch without a new call reports to the same handler.
     */
    public static void setResponseListener(final DefaultResponseHandler<BluetoothDevice, PPError<CardReaderManager.ChipAndPinConnectionStatus>> response) {
        Logging.d(LOG_TAG, "setResponseListener IN");
        mResponseListener = response;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.d(LOG_TAG, "onCreate IN");
        final Intent callerIntent = getIntent();
        // The reader comes only from this intent extra. Without it Disconnected is reported
        // and the screen closes without connecting.
        if (callerIntent.hasExtra("INTENT_STRING_BLUETOOTH_DEVICE")) {
            // A null value is not caught here; connectToBluetoothDevice checks for it and reports
            // Disconnected.
            mSelectedBluetoothDevice = (BluetoothDevice) callerIntent.getParcelableExtra("INTENT_STRING_BLUETOOTH_DEVICE");
        } else {
            Logging.e(LOG_TAG, "Error! Intent doesn't contain the bluetooth device..");
            // sendError also calls finish. The return skips the layout, the listener registration
            // and the connection attempt.
            sendError(CardReaderManager.ChipAndPinConnectionStatus.Disconnected);
            return;
        }
        setContentView(R.layout.sdk_empy_layout);
        mAlertDialogTheme = new ContextThemeWrapper(this, R.style.SDKTheme_AlertDialog);
        // Registered before connecting, so a reader disconnect during the attempt reaches
        // onPaymentReaderDisconnected and ends the screen with Disconnected.
        PayPalHereSDK.getCardReaderManager().registerCardReaderConnectionListener(this);
        connectToBluetoothDevice();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logging.d(LOG_TAG, "onStart IN");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging.d(LOG_TAG, "onPause IN");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Logging.d(LOG_TAG, "onResume IN");
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Logging.d(LOG_TAG, "onConfigurationChanged IN");
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Logging.d(LOG_TAG, "onStop IN");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logging.d(LOG_TAG, "onDestroy IN");
        // Stops the card reader manager from calling back into this activity after it is gone, and
        // dismisses any dialog still attached to the window.
        PayPalHereSDK.getCardReaderManager().unregisterCardReaderConnectionListener(this);
        if (null != mCurrentDisplayDialog) {
            mCurrentDisplayDialog.dismiss();
            mCurrentDisplayDialog = null;
        }
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reports the stored device and finishes. It is used both for a direct ConnectedAndReady and
     * after a successful software update.
     */
    private void sendSuccess() {
        // Successful connection, call back with the success
        if (null != mResponseListener) {
            mResponseListener.onSuccess(mSelectedBluetoothDevice);
        }
        finish();
    }

    /**
     * Wraps the status in a PPError so the caller receives a connection status as its error code,
     * then finishes.
     */
    private void sendError(final CardReaderManager.ChipAndPinConnectionStatus error) {
        if (null != mResponseListener) {
            mResponseListener.onError(new PPError<CardReaderManager.ChipAndPinConnectionStatus>(error));
        }
        finish();
    }

    private void showProgressDialog(final String title, final String message) {
        Logging.d(LOG_TAG, "showProgressDialog IN");
        // Requires mAlertDialogTheme to be set, which onCreate does before connecting. Because the
        // dialog is neither cancelable nor dismissable by touch, only cancelProgressDialog or
        // onDestroy removes it.
        mProgressDialog = new ProgressDialog(mAlertDialogTheme);
        if (null != title) {
            mProgressDialog.setTitle(title);
        }
        if (null != message) {
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        // Only show() is posted to the UI thread; the title, message and flags are set on the
        // calling thread before the post.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
    }

    /**
     * A null argument leaves that part unchanged. onStatusUpdated passes a null title, so the
     * "connecting <device name>" title stays while only the message changes. It does nothing if no
     * dialog exists.
     */
    private void updateProgressDialog(final String title, final String message) {
        if (null != mProgressDialog) {
            if (null != title) {
                mProgressDialog.setTitle(title);
            }
            if (null != message) {
                mProgressDialog.setMessage(message);
            }
        }
    }

    /**
     * Safe to call repeatedly, because the field is cleared after dismissing.
     */
    private void cancelProgressDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * A successful update is reported as a successful connection with the same device. Any update
     * error, whatever its detail, is reported as ErrorSoftwareUpdateTriedAndFailed.
     */
    private void startSoftwareUpdate() {
        PayPalHereSDK.getCardReaderManager().initiateSoftwareUpdate(this, mSelectedBluetoothDevice, new DefaultResponseHandler<Boolean, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus>>() {
            @Override
            public void onSuccess(final Boolean softwareProgressHandler) {
                Logging.d(LOG_TAG, "startSoftwareUpdate onSuccess");
                sendSuccess();
            }

            @Override
            public void onError(PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus> error) {
                Logging.d(LOG_TAG, "startSoftwareUpdate onFailure");
                sendError(CardReaderManager.ChipAndPinConnectionStatus.ErrorSoftwareUpdateTriedAndFailed);
            }
        });
    }

    private void connectToBluetoothDevice() {
        // Reached when the intent extra was present but held no device.
        if (null == mSelectedBluetoothDevice) {
            Logging.e(LOG_TAG, "connectToBluetoothDevice Error!. Incoming device is null");
            sendError(CardReaderManager.ChipAndPinConnectionStatus.Disconnected);
            return;
        }
        Logging.d(LOG_TAG, "connectToBluetoothDevice IN. Device: " + mSelectedBluetoothDevice.getName());
        // The title is the connecting-device string, a space and the reader name, for example
        // "<connecting> Reader-1".
        final String progressTitle = getString(R.string.sdk_dlg_title_connecting_device) + " " + mSelectedBluetoothDevice.getName();
        showProgressDialog(progressTitle, getString(R.string.sdk_dlg_msg_detecting_device));
        // The result arrives asynchronously through ReaderConnectHandler.
        PayPalHereSDK.getCardReaderManager().connectToDevice(mSelectedBluetoothDevice, new ReaderConnectHandler());
    }

    /**
     * Turns connection status callbacks into dialog updates and into the final result. The status
     * is read from the PPError error code, so it carries progress and success states as well as
     * errors.
     */
    private class ReaderConnectHandler implements ChipAndPinStatusUpdateHandler<CardReaderManager.ChipAndPinStatusResponse, PPError<CardReaderManager.ChipAndPinConnectionStatus>> {
        @Override
        public void onInitiated(CardReaderManager.ChipAndPinStatusResponse object, PPError<CardReaderManager.ChipAndPinConnectionStatus> updatedStatus) {
            Logging.d(LOG_TAG, "ReaderConnectHandler onInitiated the Card reader connection");
        }

        @Override
        public void onStatusUpdated(CardReaderManager.ChipAndPinStatusResponse object, PPError<CardReaderManager.ChipAndPinConnectionStatus> updatedStatus) {
            final CardReaderManager.ChipAndPinConnectionStatus info = updatedStatus.getErrorCode();
            Logging.d(LOG_TAG, "ReaderConnectHandler:onStatusUpdated: " + info.name());
            // Statuses other than these two are only logged, and the dialog keeps its last
            // message.
            switch (info) {
                case ConnectionInProgress:
                    updateProgressDialog(null, getString(R.string.sdk_dlg_msg_connecting_device));
                    break;
                case ConnectedAndConfiguring:
                    updateProgressDialog(null, getString(R.string.sdk_dlg_msg_configuring_device));
                    break;
            }
        }

        @Override
        public void onCompleted(CardReaderManager.ChipAndPinStatusResponse object, PPError<CardReaderManager.ChipAndPinConnectionStatus> updatedStatus) {
            final CardReaderManager.ChipAndPinConnectionStatus status = updatedStatus.getErrorCode();
            Logging.d(LOG_TAG, "ReaderConnectHandler:onCompleted: " + status.name());
            // The dialog is dismissed before branching, so neither the software update flow nor
            // finish leaves it showing.
            cancelProgressDialog();
            switch (status) {
                // Both the required and the recommended update start the same update flow. The
                // caller gets success only after the update succeeds.
                case ErrorSoftwareUpdateRequired:
                    startSoftwareUpdate();
                    break;
                case ErrorSoftwareUpdateRecommended:
                    startSoftwareUpdate();
                    break;
                case ConnectedAndReady:
                    sendSuccess();
                    break;
                case Disconnected:
                    sendError(CardReaderManager.ChipAndPinConnectionStatus.Disconnected);
                    break;
                case ErrorBluetoothNotActiveListeningPort:
                    sendError(CardReaderManager.ChipAndPinConnectionStatus.ErrorBluetoothNotActiveListeningPort);
                    break;
                case ErrorUnknownCardReader:
                    sendError(CardReaderManager.ChipAndPinConnectionStatus.ErrorUnknownCardReader);
                    break;
                // Any other completion status leaves the activity open with its dialog already
                // dismissed and no result sent.
                default:
            }
        }
    }

    @Override
    public void onPaymentReaderConnected(final CardReaderListener.ReaderTypes readerType, final CardReaderListener.ReaderConnectionTypes transport) {
        Logging.d(LOG_TAG, "onPaymentReaderConnected readerType: " + readerType);
    }

    @Override
    public void onPaymentReaderDisconnected(final CardReaderListener.ReaderTypes readerType) {
        Logging.d(LOG_TAG, "onPaymentReaderDisconnected readerType: " + readerType);
        // A disconnect at any point ends the screen with Disconnected, even while connecting.
        sendError(CardReaderManager.ChipAndPinConnectionStatus.Disconnected);
    }

    /**
     * The remaining connection listener callbacks only log. Update handling is driven by the
     * onCompleted statuses instead.
     */
    @Override
    public void onConnectedReaderNeedsSoftwareUpdate(final boolean isUpdateOptional) {
        Logging.d(LOG_TAG, "onConnectedReadeeNeedsSoftwareUpdate isUpdateOptional: " + isUpdateOptional);
    }

    @Override
    public void onConnectedReaderSoftwareUpdateComplete() {
        Logging.d(LOG_TAG, "onConnectedReaderSoftwareUpdateComplete");
    }

    @Override
    public void onMultipleCardReadersConnected(final List<CardReaderListener.ReaderTypes> connectedReaders) {
        Logging.d(LOG_TAG, "onMultipleCardReadersConnected");
    }

    @Override
    public void onActiveReaderChanged(final CardReaderListener.ReaderTypes readerType) {
        Logging.d(LOG_TAG, "onActiveReaderChanged readerType: " + readerType);
    }
}
