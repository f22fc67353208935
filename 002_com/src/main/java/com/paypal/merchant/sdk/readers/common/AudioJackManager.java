package com.paypal.merchant.sdk.readers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.paypal.merchant.sdk.internal.SDKCore;
import com.paypal.merchant.sdk.internal.util.Logging;
import com.paypal.merchant.sdk.readers.swipers.SyviviaSwiper;

/**
 * Watches the headset jack for an audio jack card reader. A plug with a microphone line creates
 * the Syvivia reader module, marks it plugged and registers it with CreditCardReaders; unplugging,
 * or the audio output leaving the headset, removes it again. While the reader is plugged the music
 * stream is at its maximum volume, and the earlier volume comes back when it is removed.
 */
public class AudioJackManager {

    private static final String LOG_TAG = AudioJackManager.class.getSimpleName();

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final BroadcastReceiver mHeadSetReceiver;
    private int mInitialVolume;
    /**
     * The plugged reader module, null while none is plugged.
     */
    private AudioJackCardReaderInterface mAudioJackReader;

    /**
     * Starts watching at once. Because the headset plug broadcast is sticky, a reader that is
     * already plugged is reported right after registration.
     */
    public AudioJackManager() {
        mContext = SDKCore.getContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mHeadSetReceiver = new HeadSetBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mContext.registerReceiver(mHeadSetReceiver, filter);
    }

    /**
     * Stops watching and removes a plugged reader.
     */
    public void removeAudioJackManager() {
        mContext.unregisterReceiver(mHeadSetReceiver);
        onAudioJackReaderRemoved();
    }

    private void onAudioJackReaderPlugged() {
        if (null != mAudioJackReader) {
            return;
        }
        Logging.d(LOG_TAG, "Audio jack reader plugged");
        mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);

        mAudioJackReader = SyviviaSwiper.getInstance(mContext);
        mAudioJackReader.markAudioJackDeviceAsPlugged(true);
        CreditCardReaders readers = CreditCardReaders.getInstance();
        readers.onReaderDetected(mAudioJackReader.getReaderType());
        readers.registerReaderModule(mAudioJackReader);
    }

    private void onAudioJackReaderRemoved() {
        if (null == mAudioJackReader) {
            return;
        }
        Logging.d(LOG_TAG, "Audio jack reader removed");
        mAudioJackReader.stopTransaction();
        mAudioJackReader.markAudioJackDeviceAsPlugged(false);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitialVolume, AudioManager.FLAG_SHOW_UI);
        CreditCardReaders.getInstance().onReaderRemoved(mAudioJackReader.getDeviceType(), mAudioJackReader.getDeviceFamily());
        mAudioJackReader = null;
    }

    private class HeadSetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                boolean plugged = 1 == intent.getIntExtra("state", 0);
                boolean hasMicrophone = 1 == intent.getIntExtra("microphone", 0);
                if (plugged && hasMicrophone) {
                    onAudioJackReaderPlugged();
                } else if (!plugged) {
                    onAudioJackReaderRemoved();
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                onAudioJackReaderRemoved();
            }
        }
    }
}
