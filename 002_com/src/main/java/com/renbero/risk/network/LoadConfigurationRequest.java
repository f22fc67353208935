/*
 * Builds a Configuration from a URL on the thread that runs it. It reports start, success or
 * failure to the caller's Handler as messages, then gives its slot in the request manager back.
 */
package com.renbero.risk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renbero.risk.Configuration;

public class LoadConfigurationRequest extends SimpleRequest {
    
    private String mConfigUrl;
    private Context mContext;
    private Handler mHandler;
    
    public static final int REQUEST_STARTED = 10; 
    public static final int REQUEST_ERROR = 11;
    public static final int REQUEST_SUCCEEDED = 12;
    
    public LoadConfigurationRequest(Context context, String configUrl, Handler handler) {
        mContext = context;
        mConfigUrl = configUrl;
        mHandler = handler;
    }
    
    @Override
    public void run() {
        
        // The message object carries the URL, so the handler can tell which load began.
        mHandler.sendMessage(Message.obtain(mHandler, REQUEST_STARTED, mConfigUrl));
        
        try {
            // Any exception while building the Configuration is caught below and passed to the
            // handler as the REQUEST_ERROR object.
            final Configuration config = new Configuration(mContext, mConfigUrl);
            mHandler.sendMessage(Message.obtain(mHandler, REQUEST_SUCCEEDED, config));
        } catch (Exception e) {
            mHandler.sendMessage(Message.obtain(mHandler, REQUEST_ERROR, e));
            
        } finally {
            // Runs after both success and failure, so the manager always frees this request's slot
            // and can start the next queued one.
            dequeue();
        }
        
    }
    
}
