package com.paypal.merchant.sdk.internal.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.paypal.merchant.sdk.internal.util.Logging;

/**
 * initComponents runs from onCreate only when isSessionValid returns true.
 */
public class SDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logging.d(logTag(), "onCreate IN");

        // proceed with onCreate only if session is valid
        if (isSessionValid()) {
            initComponents();
        } else {
            // With an invalid session, onCreate still completes but initComponents never runs, so
            // any fields it sets stay null.
            Logging.e("PPHSDK", "LOW MEMORY IN SDK UI. Calling Application.onLowMemory()");
            getApplication().onLowMemory();
        }

    }

    /**
     * The default accepts every session. Subclasses override this to check real state.
     */
    protected boolean isSessionValid() {
        return true;
    }

    /**
     * Function is used to initialize all Activity components such as UIControllers and Listeners
     */
    public void initComponents() {
        // Nothing to do
    }

    /**
     * Function is used to initialize all layout elements of an Activity.
     * Should be called after initComponents() and right before onLayoutInitialized() if present.
     * Empty implementation is provided for activities, which does not use Presenter
     */
    public void initLayout() {
        // Nothing to do
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logging.d(logTag(), "onConfigurationChanged IN");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The tag is the runtime subclass name, so subclass logs are labelled correctly.
     */
    private String logTag() {
        return this.getClass().getSimpleName();
    }
}
