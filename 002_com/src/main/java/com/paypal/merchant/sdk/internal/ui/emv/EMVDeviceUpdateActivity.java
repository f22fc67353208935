/*
 * Runs a card reader software update from a full-screen activity. onCreate takes the Bluetooth
 * device from the launching intent, checks that the reader is still connected and asks it for its
 * battery level. The battery callback starts the update only if the reader is charging or reports
 * at least 20 percent. ReaderUpdateHandler turns each status from the card reader manager into
 * title, step text and progress bar changes, reader-display messages and tracking page views.
 * Every outcome ends in a dialog that reports to the static response listener and finishes the
 * activity, except Try again, which restarts the whole check.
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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paypal.merchant.sdk.CardReaderBatteryListener;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.R;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.CardReaderManagerImpl;
import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.tracking.PageImpl;
import com.paypal.merchant.sdk.internal.tracking.TrackingPages;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogBuilderWithTwoButtons;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKDialogManager;
import com.paypal.merchant.sdk.internal.ui.dialogs.SDKReaderDialogView;
import com.paypal.merchant.sdk.internal.util.Logging;

/**
 * Registered as a battery listener in onCreate and unregistered in onDestroy. Battery events can
 * arrive at any time while registered, so mBatteryLevelRequested decides which of them may start
 * the update.
 */
public class EMVDeviceUpdateActivity extends Activity implements CardReaderBatteryListener {

    private static final String LOG_TAG = EMVDeviceUpdateActivity.class.getSimpleName();

    // Module names looked for in the update details reported by the card reader.
    private final static String MODULE = "RKI";
    private final static String MPI = "MPI";
    private final static String CONFIG = "CONFIG";


    /**
     * Public and static, so the value outlives this instance. It is set only from the intent extra
     * and is passed to initiateSoftwareUpdate on every start, including retries.
     */
    public static BluetoothDevice mSelectedBluetoothDevice = null;

    private ContextThemeWrapper mAlertDialogTheme = null;
    private ProgressDialog mProgressDialog = null;

    /**
     * Holds the dialog created most recently. Each show method reassigns it, and every click
     * listener dismisses through this field rather than through a reference to its own dialog.
     */
    private AlertDialog mCurrentDisplayDialog = null;

    /**
     * Static and read only when the flow ends, in sendSuccess or sendError, so a caller sets it
     * before launching the activity to get the result. When it is null the activity just finishes
     * without reporting.
     */
    private static DefaultResponseHandler<Boolean, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus>> mResponseListener;

    /**
     * Set just before a battery level request and cleared by the first matching battery event, so
     * a single request starts at most one update or shows at most one low-battery dialog. Battery
     * events that arrive while it is false are ignored.
     */
    private boolean mBatteryLevelRequested = false;

    private TextView mTitleTextView;
    private TextView mStepTextView;
    private ProgressBar mCustomProgressbar;
    private ProgressBar mDefaultProgressbar;

    /**
     * Step counters shared across status callbacks. They start at 0, which keeps the step text
     * hidden, are filled in by SoftwareUpdateBegin and InstallOfNewModuleBegin, and are reused by
     * RestartingTerminal to show the step text again.
     */
    private int mTotalSteps;
    private int mCurrentStep;

    /**
     * Stays null when the reader has no display, and showProgressMessageOnReader then skips all
     * reader-side messages.
     */
    private SDKDialogManager mReaderDialogManager;

    /**
     * INDETERMINATE selects the custom progress bar, and DEFAULT selects the default bar, whose
     * value updateProgress sets.
     */
    private enum PROGRESS_BAR_TYPE {
        INDETERMINATE,
        DEFAULT;
    }

    /**
     * Static, so the listener is shared by every instance of the activity and replaces any
     * listener set earlier.
     */
    public static void setResponseListener( DefaultResponseHandler<Boolean, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus>> response)
    {
    	Logging.d(LOG_TAG, "setResponseListener IN");
    	mResponseListener = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.d(LOG_TAG, "onCreate IN");

        // The views must exist before a failure dialog can update the progress bar.
        setContentView(R.layout.sdk_software_update);

        mTitleTextView = (TextView) findViewById(R.id.id_title);
        mStepTextView = (TextView) findViewById(R.id.id_steps);
        mCustomProgressbar = (ProgressBar) findViewById(R.id.progress_bar_custom);
        mDefaultProgressbar = (ProgressBar) findViewById(R.id.progress_bar_default);

        Intent intent = getIntent();
        // Without the device extra no update can start, so a failure dialog is shown instead. Its
        // Not now button reports SoftwareUpdateFailedWithCause and finishes the activity.
        if( intent.hasExtra("INTENT_STRING_BLUETOOTH_DEVICE") )
        {
        	mSelectedBluetoothDevice = intent.getParcelableExtra("INTENT_STRING_BLUETOOTH_DEVICE");
        }
        else
        {
        	Logging.e(LOG_TAG, "Error! Intent doesn't contain the bluetooth device..");
            showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause);
        }

        // Registration happens before startSoftwareUpdateProcess asks for the battery level, so
        // the event that answers the request is received.
        PayPalHereSDK.getCardReaderManager().registerCardReaderBatteryListener(this);
        setupDialogManager();

        // The extra is checked a second time so the update starts only after the battery listener
        // and the reader dialog manager are both in place.
        if( intent.hasExtra("INTENT_STRING_BLUETOOTH_DEVICE") )
        {
            startSoftwareUpdateProcess();
        }
    }

    /**
     * A dialog manager is created only for readers that have a display. For other readers the
     * field stays null and no reader messages are sent.
     */
    private void setupDialogManager() {
        CardReaderManagerImpl readerManager = (CardReaderManagerImpl)PayPalHereSDK.getCardReaderManager();
        if ( readerManager.doesTheReaderHaveADisplay() ) {
            mReaderDialogManager = new SDKDialogManager();
            mReaderDialogManager.addReaderDialogView(new SDKReaderDialogView());
        }
    }

    /**
     * We ensure that  the reader is still connected to the app,
     * base on that we continue with the software update process.
     * Otherwise, we exit the update process.
     */
    private void startSoftwareUpdateProcess() {
        // For a disconnected reader, any pending update is cancelled and
        // SoftwareUpdateFailedReaderDisconnected is reported, which also finishes the activity.
        if ( !isReaderConnected() ) {
            PayPalHereSDK.getCardReaderManager().cancelSoftwareUpdate();
            sendError(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedReaderDisconnected);
            Logging.logSWUpdateErrorMessage("The terminal is disconnected with the app. Hence, quitting the update process.");
        } else {
            // The flag is set before the request so that the battery event produced by
            // getBatteryLevel is the one that goes on to initiate the update.
            mBatteryLevelRequested = true;
            PayPalHereSDK.getCardReaderManager().getBatteryLevel();
        }
    }

    private boolean isReaderConnected() {
        // The cast assumes the manager returned by the SDK is CardReaderManagerImpl, the same cast
        // that setupDialogManager makes.
        return ((CardReaderManagerImpl)PayPalHereSDK.getCardReaderManager()).isMiuraReaderConnected();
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
    public void onConfigurationChanged(Configuration newConfig) {
        Logging.d(LOG_TAG, "onConfigurationChanged IN");
        super.onConfigurationChanged(newConfig);
    }    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed activity no longer receives
        // battery events.
        PayPalHereSDK.getCardReaderManager().unregisterCardReaderBatteryListener(this);
        Logging.d(LOG_TAG, "onDestroy IN");
    }

    /**
     * super.onBackPressed is not called, so Back never closes the activity directly. The user must
     * confirm Stop in the cancel dialog.
     */
    public void onBackPressed() {
    	Logging.d(LOG_TAG, "onBackPressed");
        showSoftwareUpdateCancelDialog();
    }

    /***************************************************************
	 * SOFTWARE UPDATE DIALOGS
	 ***************************************************************/
    private void showSoftwareUpdateSuccessDialog() {
    	// Fills the default bar to 100 before the dialog appears. The only button, OK, reports
    	// success and finishes the activity.
    	updateProgress( 100 );

    	SDKDialogBuilderWithTwoButtons builder = new SDKDialogBuilderWithTwoButtons(this);
    	builder.setView(this);
    	builder.setTitle(getString(R.string.sdk_actvy_sw_upd_title_successful));
    	builder.setMessage(getString(R.string.sdk_actvy_sw_upd_msg_successful));
        builder.hideNegativeButton();
    	mCurrentDisplayDialog = builder.create();

    	builder.setPositiveButtonClickListener( getString(R.string.sdk_OK), new View.OnClickListener() {
    		@Override
    		public void onClick(View v)
    		{
    		    Logging.d(LOG_TAG, "SoftwareUpdateSuccessDialog positive button click");
    		    mCurrentDisplayDialog.dismiss();
    			sendSuccess();
    		}
    	});
    	
    	// Posts the show to the UI thread, so this works whichever thread the status or battery
    	// callback runs on. The same pattern is used by every dialog method below.
    	runOnUiThread( new Runnable() {	
    		public void run() {
    			mCurrentDisplayDialog.show();
    		}
    	} );
    }

    private void showSoftwareUpdateFailureDialog( final CardReaderManager.ChipAndPinSoftwareUpdateStatus status ) {
		// Resets the default bar to 0. The status passed in is captured for the Not now button and
		// is reported only if the user declines a retry.
		updateProgress( 0 );

    	SDKDialogBuilderWithTwoButtons builder = new SDKDialogBuilderWithTwoButtons(this);
    	builder.setView(this);
    	builder.setTitle(getString(R.string.sdk_actvy_sw_upd_title_failure));
    	builder.setMessage(getString(R.string.sdk_actvy_sw_upd_msg_failure));
    	mCurrentDisplayDialog = builder.create();

    	// Try again logs a retry page view and reruns the connection and battery check. A
    	// successful check starts a new update with a new ReaderUpdateHandler.
    	builder.setPositiveButtonClickListener( getString(R.string.sdk_try_again), new View.OnClickListener() {
    		@Override
    		public void onClick(View v)
    		{
    		    Logging.d(LOG_TAG, "SoftwareUpdateFailureDialog positive button click");
    			reportPageView(TrackingPages.SoftwareUpdate.UpdatesRetried);
    			mCurrentDisplayDialog.dismiss();
                startSoftwareUpdateProcess();
    		}
    	});

    	builder.setNegativeButtonClickListener( getString(R.string.sdk_not_now), new View.OnClickListener() {
    		@Override
    		public void onClick(View v)
    		{
    		    Logging.d(LOG_TAG, "SoftwareUpdateFailureDialog negative button click");
    			mCurrentDisplayDialog.dismiss();
    			sendError(status);
    		}
    	});

    	runOnUiThread( new Runnable() {	
    		public void run() {
    			mCurrentDisplayDialog.show();
    		}
    	} );
    }
    
    /**
     * Stop cancels the update in the manager and reports SoftwareUpdateCancelled. Cancel only
     * dismisses the dialog, and the update keeps running.
     */
    private void showSoftwareUpdateCancelDialog() {
    	SDKDialogBuilderWithTwoButtons builder = new SDKDialogBuilderWithTwoButtons(this);
    	builder.setView(this);
    	builder.setTitle(getString(R.string.sdk_actvy_sw_upd_title_update));
    	builder.setMessage(getString(R.string.sdk_actvy_sw_upd_msg_cancel));
    	mCurrentDisplayDialog = builder.create();

    	builder.setPositiveButtonClickListener( getString(R.string.sdk_actvy_sw_upd_title_stop), new View.OnClickListener() {
    		@Override
    		public void onClick(View v)
    		{
    			Logging.d(LOG_TAG, "showSoftwareUpdateCancelDialog stop button click");
    			mCurrentDisplayDialog.dismiss();
    			PayPalHereSDK.getCardReaderManager().cancelSoftwareUpdate();
    			sendError(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateCancelled);
    		}
    	});

    	builder.setNegativeButtonClickListener( getString(R.string.sdk_cancel), new View.OnClickListener() {
    		@Override
    		public void onClick(View v)
    		{
    		    Logging.d(LOG_TAG, "showSoftwareUpdateCancelDialog cancel button click");
    			mCurrentDisplayDialog.dismiss();
    		}
    	});

    	runOnUiThread( new Runnable() {	
    		public void run() {
    			mCurrentDisplayDialog.show();
    		}
    	} );
    }

    /**
     * Shown when the battery check finds less than 20 percent and the reader is not charging. Its
     * only button reports SoftwareUpdateFailedLowBattery and finishes the activity.
     */
    private void showSoftwareUpdateLowbatteryDialog() {
        SDKDialogBuilderWithTwoButtons builder = new SDKDialogBuilderWithTwoButtons(this);
        builder.setView(this);
        builder.setTitle(getString(R.string.sdk_actvy_sw_upd_title_failure));
        builder.setMessage(getString(R.string.sdk_actvy_sw_upd_msg_low_battery));
        builder.hideNegativeButton();
        mCurrentDisplayDialog = builder.create();

        builder.setPositiveButtonClickListener( getString(R.string.sdk_OK), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Logging.d(LOG_TAG, "SoftwareUpdateSuccessDialog positive button click");
                mCurrentDisplayDialog.dismiss();
                sendError(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedLowBattery);
            }
        });

        runOnUiThread( new Runnable() {
            public void run() {
                mCurrentDisplayDialog.show();
            }
        } );
    }

    /***************************************************************
	 * RESPONSE MESSAGES
	 ***************************************************************/
    private void sendSuccess(){        
    	// The activity finishes whether or not a listener is set.
    	Logging.logSWUpdateInfoMessage("Software update was successful.");
    	if(null != mResponseListener) {
    		mResponseListener.onSuccess(true);
        }
    	finish();
    }

    /**
     * Wraps the status in a PPError for the listener. Every failure and cancel path ends here, so
     * each one also closes the activity.
     */
    private void sendError(CardReaderManager.ChipAndPinSoftwareUpdateStatus status){
    	Logging.logSWUpdateErrorMessage("Software update failed with status : " + status);
    	if(null != mResponseListener) {
    		mResponseListener.onError(new PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus>(status));
    	}
    	finish();
    }    

    private void showTitleTextMessage(int msgId) {
        // Resource ids are positive, so a value of 0 or below leaves the current title unchanged.
        if(0 < msgId) {
            mTitleTextView.setText(msgId);
        }
    }

    private void showStepTextMessage(int step, int totalSteps) {
        // A step of 0 or below hides the step text; SoftwareUpdateBegin passes -1 to clear it. The
        // counters also start at 0, so the text stays hidden until a step is known.
        if(0 >= step) {
            mStepTextView.setVisibility(View.INVISIBLE);
            return;
        }

        String stepsStr = getString(R.string.sdk_actvy_sw_upd_msg_step_in_progress);
        // The markers are replaced as plain text, not through String.format. For example, step 2
        // of 5 puts 2 where $1d was and 5 where $2d was.
        stepsStr = stepsStr.replace("$1d", String.valueOf(step));
        stepsStr = stepsStr.replace("$2d", String.valueOf(totalSteps));


        mStepTextView.setVisibility(View.VISIBLE);
        mStepTextView.setText(stepsStr);
    }

    /**
     * Unlike showStepTextMessage, zero values are shown as they are, so a download with no detail
     * values reads as file 0 of 0.
     */
    private void showDownloadStepTextMessage(int currentFile, int totalFiles) {
        String stepsStr = getString(R.string.sdk_actvy_sw_upd_msg_downloading);
        stepsStr = stepsStr.replace("$1d", String.valueOf(currentFile));
        stepsStr = stepsStr.replace("$2d", String.valueOf(totalFiles));

        mStepTextView.setVisibility(View.VISIBLE);
        mStepTextView.setText(stepsStr);
    }



    /**
     * A bar is switched only while the target bar is INVISIBLE, and the other bar is hidden first.
     * Calling this for a bar that is already visible does nothing.
     */
    private void showProgressbar(PROGRESS_BAR_TYPE progressBarType) {

        if(progressBarType == PROGRESS_BAR_TYPE.INDETERMINATE) {
            if (mCustomProgressbar.getVisibility() == View.INVISIBLE) {
                mDefaultProgressbar.setVisibility(View.INVISIBLE);
                mCustomProgressbar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mDefaultProgressbar.getVisibility() == View.INVISIBLE) {
                mCustomProgressbar.setVisibility(View.INVISIBLE);
                mDefaultProgressbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches to the determinate bar if needed and then sets its value. Callers pass whole
     * percentages, for example 25 for a quarter of the bytes.
     */
    private void updateProgress(int percentage) {
        if(View.VISIBLE != mDefaultProgressbar.getVisibility()) {
            showProgressbar(PROGRESS_BAR_TYPE.DEFAULT);
        }
        mDefaultProgressbar.setProgress(percentage);
    }

    /***************************************************************
	 * Battery observer calls
	 ***************************************************************/
    @Override
    public void onBatteryEvent(PPError<CardReaderBatteryListener.CardReaderBatteryEvents> e) {
        // For a battery event, the event type is in the error code and the battery level is in the
        // detailed message.
        CardReaderBatteryListener.CardReaderBatteryEvents event = e.getErrorCode();
        Logging.d(LOG_TAG, "onCardReaderEvent Event: " + event);

        switch( event ) {
            case ChargingBattery:
                // A reader that is charging starts the update without any level check.
                if (mBatteryLevelRequested) {
                    mBatteryLevelRequested = false;
                    PayPalHereSDK.getCardReaderManager().initiateSoftwareUpdate(mSelectedBluetoothDevice, new ReaderUpdateHandler());
                }
                break;
            case ChargedBattery:
                // Falls through to the battery level check below.
            case OnBattery:
            case LowBattery:
                if (mBatteryLevelRequested) {
                    mBatteryLevelRequested = false;
                    // The level must be a decimal string, or parseInt throws
                    // NumberFormatException. For example, "19" shows the low-battery dialog and
                    // "20" starts the update.
                    int batteryLevel = Integer.parseInt(e.getDetailedMessage());
                    if( 20 > batteryLevel) {
                        showSoftwareUpdateLowbatteryDialog();
                    } else {
                        PayPalHereSDK.getCardReaderManager().initiateSoftwareUpdate(mSelectedBluetoothDevice, new ReaderUpdateHandler());
                    }
                }
                break;
            default:
                break;
        }
    }


    /***************************************************************
     * SOFTWARE UPDATE HANDLER
     ***************************************************************/

    private class ReaderUpdateHandler implements ChipAndPinStatusUpdateHandler<CardReaderManager.ChipAndPinStatusResponse, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus>> {
        /**
         * Shows the preparing message on the reader display, if the reader has one. The activity's
         * own screen is not changed until the first status update.
         */
        @Override
        public void onInitiated(CardReaderManager.ChipAndPinStatusResponse object, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus> updatedStatus) {
            Logging.d(LOG_TAG, "ReaderUpdateHandler:onInitiated IN");
            showProgressMessageOnReader(R.string.sdk_reader_sw_update_preparing);
        }

        @Override
        public void onStatusUpdated(CardReaderManager.ChipAndPinStatusResponse object, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus> updatedStatus) {
            // Details arrive in two strings: the detail error code usually holds the current count
            // or a module name, and the detailed message holds the total.
            CardReaderManager.ChipAndPinSoftwareUpdateStatus status = updatedStatus.getErrorCode();
            Logging.d(LOG_TAG, "ReaderUpdateHandler:onStatusUpdated: status: "+ status.name());

            switch(status) {

                case SoftwareUpdateBegin:

                    showTitleTextMessage(R.string.sdk_actvy_sw_upd_title_preparing);
                    showStepTextMessage(-1, -1);
                    showProgressbar(PROGRESS_BAR_TYPE.INDETERMINATE);

                    // An empty or null total keeps the previous mTotalSteps. The detail error code
                    // holds the comma-separated module list that reportPreInstall classifies.
                    String totalSteps = updatedStatus.getDetailedMessage();
                    if ( null != totalSteps && totalSteps.length() > 0) {
                        mTotalSteps = Integer.valueOf(totalSteps);
                    }

                    reportPreInstall(updatedStatus.getDetailErrorCode());

                    showProgressMessageOnReader(R.string.sdk_reader_sw_update_preparing);

                    break;

                case InstallOfNewModuleBegin:

                    // Empty values keep the previous counters. A non-numeric value makes
                    // Integer.valueOf throw NumberFormatException.
                    String currentStepStr = updatedStatus.getDetailErrorCode();
                    if ( null != currentStepStr && currentStepStr.length() > 0) {
                        mCurrentStep = Integer.valueOf(currentStepStr);
                    }

                    String totalStepsStr = updatedStatus.getDetailedMessage();
                    if ( null != totalStepsStr && totalStepsStr.length() > 0) {
                        mTotalSteps = Integer.valueOf(totalStepsStr);
                    }

                    showTitleTextMessage(R.string.sdk_actvy_sw_upd_title_installing);
                    showStepTextMessage(mCurrentStep, mTotalSteps);
                    showProgressbar(PROGRESS_BAR_TYPE.INDETERMINATE);

                    showProgressMessageOnReader(R.string.sdk_reader_sw_update_installing);

                    break;

                // A completed step changes nothing on screen and only logs the page for the module
                // named in the detail error code.
                case InstallOfCurrentStepComplete:
                    reportCompletedInstall(updatedStatus.getDetailErrorCode());
                    break;

                case InstallInProgress: {
                    // Missing values count as 0. For example, 512 of 2048 bytes gives 0.25, and
                    // the bar shows 25.
                    String currentBytesStr = updatedStatus.getDetailErrorCode();
                    int currentBytes = 0;
                    if ( null != currentBytesStr && currentBytesStr.length() > 0) {
                        currentBytes = Integer.valueOf(currentBytesStr);
                    }

                    String totalBytesStr = updatedStatus.getDetailedMessage();
                    int totalBytes = 0;
                    if ( null != totalBytesStr && totalBytesStr.length() > 0) {
                        totalBytes = Integer.valueOf(totalBytesStr);
                    }

                    // When both values are 0 the quotient is NaN, and the cast to int turns it
                    // into 0.
                    double val = (double)currentBytes/(double)totalBytes;
                    updateProgress( (int)( val*100.0 ) );
                    break;
                }
                case FetchingTerminalKeys:
                    showProgressbar(PROGRESS_BAR_TYPE.INDETERMINATE);

                    showProgressMessageOnReader(R.string.sdk_reader_sw_update_initializing);

                    break;
                case KeyInjectionInProgress:
                    showTitleTextMessage(R.string.sdk_actvy_sw_upd_title_initializing);
                    showProgressbar(PROGRESS_BAR_TYPE.INDETERMINATE);

                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesRKI);
                    showProgressMessageOnReader(R.string.sdk_reader_sw_update_initializing);

                    break;
                case DownloadInProgress:
                    // File numbers default to 0 when absent. The bar is switched to indeterminate
                    // until ProgressOfCurrentFileDownload reports bytes.
                    String currentFileStr = updatedStatus.getDetailErrorCode();
                    int currentFile = 0;
                    if ( null != currentFileStr && currentFileStr.length() > 0) {
                        currentFile = Integer.valueOf(currentFileStr);
                    }

                    String totalFilesStr = updatedStatus.getDetailedMessage();
                    int totalFiles = 0;
                    if ( null != totalFilesStr && totalFilesStr.length() > 0) {
                        totalFiles = Integer.valueOf(totalFilesStr);
                    }

                    showDownloadStepTextMessage(currentFile, totalFiles);

                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesDownloading);
                    showProgressbar(PROGRESS_BAR_TYPE.INDETERMINATE);

                    showProgressMessageOnReader(R.string.sdk_reader_sw_update_downloading);

                    break;
                case ProgressOfCurrentFileDownload:
                    // Unlike InstallInProgress, both values are parsed without empty checks, so a
                    // null or non-numeric value throws NumberFormatException.
                    int bytesSoFar = Integer.parseInt(updatedStatus.getDetailErrorCode());
                    int totalBytes = Integer.parseInt(updatedStatus.getDetailedMessage());
                    double val = (double) bytesSoFar / (double) totalBytes;
                    updateProgress((int) (val * 100.0));
                    break;

                case EndDownloadingFile:
                	updateProgress( 100 );
                   break;

                // Key injection failures are tracked under the RKI module name, so
                // reportFailedInstall logs UpdatesRKIFailed.
                case KeyInjectionFailedWithCause:
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.KeyInjectionFailedWithCause);
                    reportFailedInstall(MODULE);
                    break;

                case KeyInjectionFailedUnknownError:
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.KeyInjectionFailedUnknownError);
                    reportFailedInstall(MODULE);
                    break;

                case SoftwareUpdateFailedWithCause:
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause);
                    // The detail error code names the module that failed, which
                    // reportFailedInstall maps to its own failure page.
                    reportFailedInstall(updatedStatus.getDetailErrorCode());
                    break;

                // No module is known here, so only the generic failed page is logged.
                case SoftwareUpdateFailedUnknownError:
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesFailed);
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedUnknownError);
                    break;

                case RestartingTerminal:

                    showTitleTextMessage(R.string.sdk_actvy_sw_upd_title_rebooting);
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesReboot);
                    // Shows the step counters again, since SoftwareUpdateBegin may have hidden the
                    // step text.
                    showStepTextMessage( mCurrentStep, mTotalSteps );
                    showProgressbar(PROGRESS_BAR_TYPE.INDETERMINATE);

                    showProgressMessageOnReader(R.string.sdk_reader_sw_update_restarting);
                    break;

                case UpdatedAndReady:
                	showSoftwareUpdateSuccessDialog();
                    break;

                // Statuses not listed are ignored and leave the screen unchanged.
                default:;
            }
        }

        @Override
        public void onCompleted(CardReaderManager.ChipAndPinStatusResponse object, PPError<CardReaderManager.ChipAndPinSoftwareUpdateStatus> updatedStatus) {
            // Handles the final status. Each listed case also tells the reader display the
            // outcome, and unlisted statuses do nothing.
            CardReaderManager.ChipAndPinSoftwareUpdateStatus status = updatedStatus.getErrorCode();
            Logging.d(LOG_TAG, "ReaderUpdateHandler:onCompleted: status: "+ status.name());

            switch(status) {
                case UpdatedAndReady:
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesComplete);
                    showSoftwareUpdateSuccessDialog();
                    // Success returns the reader display to its idle message.
                    showSoftwareUpdateCompletedMessageOnReader();
                    break;
                case KeyInjectionFailedWithCause:
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesFailed);
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.KeyInjectionFailedWithCause);
                    showSoftwareUpdateFailureMessageOnReader();
                    break;
                case KeyInjectionFailedUnknownError:
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesFailed);
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.KeyInjectionFailedUnknownError);
                    showSoftwareUpdateFailureMessageOnReader();
                    break;
                case SoftwareUpdateFailedWithCause:
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesFailed);
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedWithCause);
                    showSoftwareUpdateFailureMessageOnReader();
                    break;
                case SoftwareUpdateFailedUnknownError:
                    reportPageView(TrackingPages.SoftwareUpdate.UpdatesFailed);
                    showSoftwareUpdateFailureDialog(CardReaderManager.ChipAndPinSoftwareUpdateStatus.SoftwareUpdateFailedUnknownError);
                    showSoftwareUpdateFailureMessageOnReader();
                    break;
            }
        }
    }

    /***************************************************************
     * READER DISPLAY MESSAGING
     ***************************************************************/

    private void showProgressMessageOnReader(int messageId) {
        // Both guards must pass: the reader has a display, and the id is a positive resource id.
        if (mReaderDialogManager != null && messageId > 0) {
            mReaderDialogManager.showSoftwareUpdateDialogOnReader(this, messageId);
        }
    }

    private void showSoftwareUpdateFailureMessageOnReader() {
        showProgressMessageOnReader(R.string.sdk_reader_sw_update_failed);
    }

    private void showSoftwareUpdateCompletedMessageOnReader() {
        showProgressMessageOnReader(R.string.sdk_reader_idle);
    }

    /***************************************************************
	 * Event Tracking.
	 ***************************************************************/

    private void reportPreInstall(String detailedMessage ) {
        // A null list logs nothing. For example, "os,mpi,config_x" sets doOS, doMPI and doConfig,
        // which logs UpdatesRequireOSMPIConfig.
        if ( detailedMessage == null ) {
            return;
        }

        // Parts are not trimmed, and each is upper-cased before matching, so matching ignores
        // case. Any part naming neither MPI nor CONFIG counts as OS, including a part naming only
        // RKI.
        String[] parts = detailedMessage.split(",");
        boolean doOS = false;
        boolean doMPI = false;
        boolean doConfig = false;
        boolean doRKI = false;

        for (int i = 0; i < parts.length; i++ ) {
            // RKI is checked on its own, so a part naming both RKI and MPI counts for both.
            if ( parts[i].toUpperCase().contains(MODULE)) {
                doRKI = true;
            }
            if ( parts[i].toUpperCase().contains(MPI)) {
                doMPI = true;
            } else if ( parts[i].toUpperCase().contains(CONFIG)) {
                doConfig = true;
            } else {
                doOS = true;
            }
        }

        // The RKI page is logged in addition to the combination page chosen below, never instead
        // of it.
        if ( doRKI ) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesCardReaderUninitialized);
        }

        // Combinations are tested from the largest to the smallest, so exactly one requirement
        // page is logged whenever any flag is set.
        if (doConfig && doMPI && doOS) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireOSMPIConfig);
        } else if ( doConfig && doMPI) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireMPIConfig);
        } else if ( doConfig && doOS) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireOSConfig);
        } else if ( doOS && doMPI) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireOSMPI);
        } else if ( doConfig ) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireOnlyConfig);
        } else if ( doMPI) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireOnlyMPI);
        } else if ( doOS ) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRequireOnlyOS);
        }
    }

    private void reportCompletedInstall(String moduleName ) {
        // A null module name logs nothing.
        if (moduleName == null) {
            return;
        }

        // MPI is checked before CONFIG, and every other name, including RKI, counts as an OS
        // install.
        if ( moduleName.toUpperCase().contains(MPI)) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesMPI);
        } else if ( moduleName.toUpperCase().contains(CONFIG)) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesConfig);
        } else {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesOS);
        }
    }

    private void reportFailedInstall(String moduleName) {
        // A missing module name logs only the generic failed page.
        if (moduleName == null) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesFailed);
            return;
        }

        // Order matters: a name containing both MPI and RKI counts as MPI. For example, "rki"
        // upper-cases to "RKI" and logs UpdatesRKIFailed.
        if ( moduleName.toUpperCase().contains(MPI)) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesMPIFailed);
        } else if ( moduleName.toUpperCase().contains(CONFIG)) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesConfigFailed);
        } else if ( moduleName.toUpperCase().contains(MODULE)) {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesRKIFailed);
        } else {
            reportPageView(TrackingPages.SoftwareUpdate.UpdatesOSFailed);
        }
    }

    private void reportPageView(PageImpl page) {
        // Every tracking call in this class goes through here to the SDK's shared tracking
        // service.
        SDKCore.getTrackingService().logPageView(page);
    }
}
