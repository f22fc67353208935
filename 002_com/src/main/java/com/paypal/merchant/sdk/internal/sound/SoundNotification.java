package com.paypal.merchant.sdk.internal.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.paypal.merchant.sdk.internal.util.Logging;

/**
 * Plays short notification sounds from raw resources.
 */
public class SoundNotification {

    private static final String LOG_TAG = SoundNotification.class.getSimpleName();

    private final Context mContext;

    public SoundNotification(Context context) {
        mContext = context;
    }

    /**
     * Plays the raw resource once and releases the player when it is done. A sound the platform
     * cannot open is only logged.
     */
    public void playSound(int resId) {
        MediaPlayer player = MediaPlayer.create(mContext, resId);
        if (null == player) {
            Logging.e(LOG_TAG, "Unable to play sound resource " + resId);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
