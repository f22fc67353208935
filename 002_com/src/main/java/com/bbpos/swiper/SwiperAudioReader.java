/*
 * Runs one swiper command over the phone's audio path on its own thread: it raises the media
 * volume, starts the microphone recorder, plays a generated command signal through an AudioTrack,
 * discards a set number of recorded frames, then feeds later frames to a SwipeDetector until a
 * complete response arrives, a frame-count timeout is reached or stop() is called. Decoded results
 * are kept in fields read through the getters, and each state change is posted to the caller's
 * Handler. Every path out of runCommand ends in stopWithState, which releases the player and
 * recorder and restores the original volume. For ENABLE_SWIPE the signal is streamed in a loop by
 * the inner PlayerTask thread.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bbpos.swiper.AudioGenerator.AudioSegment;
import com.bbpos.swiper.AudioGenerator.SwiperCommand;
import com.bbpos.swiper.ResponseDecoder.FormatId;
import com.bbpos.swiper.SignalDecoder.EventType;
import com.bbpos.swiper.SwipeDetector.DeviceMode;
import com.bbpos.swiper.SwipeDetector.SignalType;
import com.bbpos.swiper.SwiperController.DecodeResult;

import java.util.HashMap;

final class SwiperAudioReader implements Runnable {
    /**
     * timeScale is the number of recording frames per second. With 50, frameSize is 882 samples,
     * preambleSize is 32 (0.65 × 50 = 32.5, truncated) and gapSize is 1; with 10, frameSize is
     * 4410, preambleSize is 6 and gapSize is 0.
     */
    private static final int timeScale = (Build.VERSION.SDK_INT != 7 && !Build.MODEL.equalsIgnoreCase("XT702") && !Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 50 : 10; // set to 1 for 1000ms, 10 for 100ms, 50 for 20ms
    private static final int frameSize = 44100 / timeScale;
    private static final int preambleSize = (int) (0.65 * timeScale); // preamble length in frames
    private static final int gapSize = (int) (0.02 * timeScale); // gap length for each command
    /**
     * Minimum streaming buffer for 44100 Hz stereo 8-bit output; PlayerTask writes its data in
     * chunks of this many bytes, and the ENABLE_SWIPE track is created with it.
     */
    private static int playBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);

    private final SignalType silenceType = SignalType.SILENCE;
    private DeviceMode deviceMode = DeviceMode.NORMAL;
    private int setting4Value = 0;
    private SwipeDetector detector = null;
    private Context context;
    private Handler handler;
    private AudioManager audioManager;
    private int originalVolume;
    private int targetVolume;
    private boolean setting2Enabled;
    private boolean fastMode;
    private AudioGenerator.SwiperCommand command;
    private int recordSamples;
    private int timeoutSamples;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private int formatId;
    private byte[] formatIdData;
    private byte[] ksnData;
    private byte[] swipeData;
    private byte[] stopFskData;
    /**
     * Both are volatile because stop() is called from another thread while the read loops poll
     * them.
     */
    private volatile boolean running;
    private volatile ReaderState state;
    private SwiperController.DecodeResult decodeResult;
    private String decodeMessage;
    private String firmwareVersion = "";
    private String setFidAck = "";
    private String ksn = "";
    /**
     * Filled by ResponseDecoder.parseFields when a card response decodes and handed out by
     * getCardData.
     */
    private HashMap<String, String> cardDetected = new HashMap<String, String>();
    private boolean swipeDetected = false;

    /**
     * Used only for ENABLE_SWIPE, where PlayerTask streams the swipe and stop segments on a second
     * thread.
     */
    private Thread commandThread;
    private PlayerTask playerTask;

    /**
     * Ordinals are sent as message arguments by sendState, so reordering these constants changes
     * the numbers the handler receives.
     */
    enum ReaderState {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_KSN_DETECTED,
        NO_SWIPER_DETECTED,
        SET_FID_FAILED,
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        SWIPER_OUTPUT_DETECTED,
        DECODE_SET_FID_ACK_SUCCESS,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_SET_FID_ACK_FAIL,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL
    }

    /**
     * Constructor of SwiperAudioReader 
     * @param formatId mandatory if command is SET_FORMAT_ID, "" otherwise
     */
    public SwiperAudioReader(Context context, Handler handler, AudioGenerator.SwiperCommand command, boolean fastMode, double recordTime, double timeout, String formatId, DeviceSettings setting) {
        // Device values come from DeviceSettings' static getters, so they reflect whatever its
        // last parse stored rather than anything read here.
        this.context = context;
        this.handler = handler;
        this.command = command;
        this.fastMode = fastMode;

        // recordTime and timeout are converted to a number of audio frames
        this.recordSamples = (int) (recordTime * timeScale);
        // Example: recordTime 0.5 at timeScale 50 gives 25 frames.
        this.timeoutSamples = (int) (timeout * timeScale);
        // A non-numeric formatId makes Integer.parseInt throw from the constructor.
        this.formatId = (formatId != "") ? Integer.parseInt(formatId) : 0;

        running = true;
        this.state = ReaderState.IDLE;
        
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: a stream maximum of 15 and setting1 of -2 give a target volume of 13.
        this.targetVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + DeviceSettings.getSetting1();
        this.setting2Enabled = DeviceSettings.getSetting2();
        this.deviceMode = DeviceSettings.getSetting3();
        this.setting4Value = DeviceSettings.getSetting4();
        // One detector per reader, so its decoding state carries across all frames of one command.
        this.detector = new SwipeDetector(silenceType, 2000, 44100, deviceMode, null, setting4Value); 
    }

    /**
     * Only sets flags; the read loops notice on their next frame and release the recorder and
     * player themselves through stopWithState.
     */
    final void stop() {
        running = false;
        this.state = ReaderState.INTERRUPTED;
    }

    @Override
    public final void run() {
        runCommand();
    }

    public final void runCommand() {
        // Check and modify the media volume if needed
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // The volume raised here is restored to originalVolume in stopWithState.
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.targetVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.targetVolume, AudioManager.FLAG_VIBRATE);
        }

        // Create an AudioRecord object to read audio data from the MIC
        if (this.audioRecord != null) {
            this.audioRecord.stop();
            this.audioRecord.release();
        }

        // The buffer is 220500 bytes, which at 44100 Hz 16-bit mono (88200 bytes per second) holds
        // 2.5 seconds of audio.
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100 * 5);
        boolean audioRecordReady = true;
        if (this.audioRecord == null) {
            audioRecordReady = false;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            // An uninitialized recorder is released at once so the microphone is not held.
            this.audioRecord.release();
            this.audioRecord = null;
            audioRecordReady = false;
        }

        if (!audioRecordReady) {
            stopWithState(ReaderState.FAIL_TO_START, "Failed to create audio recorder");
            return;
        }

        int playSamples;

        // generate segments for playing
        if (this.command == SwiperCommand.SET_FORMAT_ID) {
            this.formatIdData = AudioGenerator.generateFormatId(this.formatId, (double) this.recordSamples / timeScale);
        } else if (this.command == SwiperCommand.GET_KSN || this.command == SwiperCommand.IS_SWIPER_HERE || this.command == SwiperCommand.GET_FIRMWARE_VERSION) {
            this.ksnData = AudioGenerator.generateKsnSegment((double) this.recordSamples / timeScale, (double) preambleSize / timeScale, setting2Enabled);
        } else {
            this.swipeData = AudioGenerator.generateSwipeSegment(setting2Enabled);
            this.stopFskData = AudioGenerator.generateStopFsk();
        }

        // ok, audio recorder is ready, let's start recording
        boolean started = true;
        if (this.audioRecord == null) {
            started = false;
        } else if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            started = false;
        } else {
            this.audioRecord.startRecording();
        }

        if (!started) {
            stopWithState(ReaderState.FAIL_TO_START, "Failed to start audio recorder");
            return;
        }

        // playSamples is the number of recorded frames thrown away before decoding starts.
        playSamples = recordSamples;

        if (command == SwiperCommand.GET_KSN || command == SwiperCommand.IS_SWIPER_HERE || command == SwiperCommand.GET_FIRMWARE_VERSION) {
            if (playBuffer(this.ksnData) == false) {
                stopWithState(ReaderState.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            // KSN-type commands also skip the preamble, e.g. 25 + 32 = 57 frames, about 1.14 s at
            // timeScale 50.
            playSamples = recordSamples + preambleSize;
        } 
        else if (command == SwiperCommand.SET_FORMAT_ID) {
            if (playBuffer(this.formatIdData) == false) {
                stopWithState(ReaderState.FAIL_TO_START, "Failed to start audio player");
                return;
            } 
            playSamples = recordSamples;
        } else if (command == SwiperCommand.ENABLE_SWIPE) {
            // Any earlier track is paused, flushed and released before the streaming track
            // replaces it.
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.pause();
                    audioTrack.flush();
                }
                audioTrack.release();
                audioTrack = null;
            }

            // streaming AudioTrack, fed by the player task
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, playBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(1.0f, 1.0f);

            boolean playerReady = true;
            if (audioTrack == null) {
                playerReady = false;
            } else if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
                audioTrack = null;
                playerReady = false;
            }

            if (!playerReady) {
                stopWithState(ReaderState.FAIL_TO_START, "Failed to create audio player");
                return;
            }
            
            // Start Audio Track Thread
            if (!startPlayerTask(AudioGenerator.AudioSegment.SWIPE, -1)) {
                stopWithState(ReaderState.FAIL_TO_START, "Failed to start audio track");
                return;
            }
            playSamples = recordSamples;
        } else {
            stopWithState(ReaderState.FAIL_TO_START, "Unknown command");
            return;
        }

        // A failed skip passes on the state readSamples set, INTERRUPTED or ERROR.
        if (readSamples(playSamples)) {
            recordAndDecode();
        } else {
            if (this.state == ReaderState.INTERRUPTED) {
                stopWithState(this.state, "Interrupted");
            } else {
                stopWithState(this.state, "Record failed");
            }
        }
    }

    /**
     * Replaces any earlier track with a static-mode track sized exactly to the buffer; the whole
     * buffer is written before play(), as static mode needs its data first. It returns false when
     * the track will not initialize or does not report playing.
     */
    private boolean playBuffer(byte[] buffer) {
        if (buffer == null) {
            return false;
        }

        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, buffer.length, AudioTrack.MODE_STATIC);
        audioTrack.write(buffer, 0, buffer.length);
        audioTrack.setStereoVolume(1.0f, 1.0f);

        if (audioTrack == null) {
            return false;
        }

        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            audioTrack.release();
            audioTrack = null;
            return false;
        }

        audioTrack.play();

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return false;
        }
        
        return true;
    }

    /**
     * Reads samples frames and discards them without feeding the detector; zero frames returns
     * true with no read. A read of zero or fewer samples sets ERROR, and a stop() seen after any
     * read sets INTERRUPTED.
     */
    private boolean readSamples(int samples) {
        if (samples == 0) {
            return true;
        }

        short[] audioData = new short[frameSize];
        final int readSize = frameSize;
        
        for (int i = 0; i < samples; i++) {
            int result = audioRecord.read(audioData, 0, readSize);

            if (result <= 0) {
                state = ReaderState.ERROR;
                return false;
            }
            
            if (running == false) {
                state = ReaderState.INTERRUPTED;
                return false;
            }
        }

        return true;
    }

    /**
     * Reads frames until the detector completes a response, the frame timeout passes, a read fails
     * or running is cleared, and finishes each of these with exactly one stopWithState call.
     */
    private void recordAndDecode() {
        short[] audioData = new short[frameSize];
        final int readSize = frameSize;

        int sampleCount = 0;
        int totalSamplesToTimeout = timeoutSamples;

        // Dividing the signal's byte length by 88200 gives its seconds as 44100 Hz stereo 8-bit
        // audio (2 bytes per sample frame); e.g. 88200 bytes is 1 s, plus the response time and
        // gapSize, times 50 frames per second. ENABLE_SWIPE keeps the constructor's timeout.
        if (this.command == AudioGenerator.SwiperCommand.SET_FORMAT_ID) {
            totalSamplesToTimeout = (int) (((double) formatIdData.length / 88200.0 + FormatId.FORMAT_ID_SET_FID.getOutputTimeSeconds() + gapSize) * timeScale);
        } else if (this.command == AudioGenerator.SwiperCommand.GET_KSN || this.command == AudioGenerator.SwiperCommand.IS_SWIPER_HERE || this.command == AudioGenerator.SwiperCommand.GET_FIRMWARE_VERSION) {
            totalSamplesToTimeout = (int) (((double) ksnData.length / 88200.0 + FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getOutputTimeSeconds() + gapSize) * timeScale);
        }

        if (this.command == AudioGenerator.SwiperCommand.GET_FIRMWARE_VERSION || this.command == AudioGenerator.SwiperCommand.SET_FORMAT_ID) {
            sendState(ReaderState.RECORDING_INFO, "");
        } else if (this.command == SwiperCommand.GET_KSN) {
            sendState(ReaderState.RECORDING_KSN, "");
        } else if (this.command == SwiperCommand.ENABLE_SWIPE) {
            sendState(ReaderState.RECORDING_CARD, "");
        }

        // the start of card data is reported only once
        this.swipeDetected = false;

        while (true) {
            if (this.running == false) {
                break;
            }

            // feed every frame to the SwipeDetector, sample by sample
            int result = audioRecord.read(audioData, 0, readSize);

            if (result <= 0) {
                stopWithState(ReaderState.ERROR, "Record failed."); // recording failed
                return;
            } else {
                sampleCount++;

                // A timeout of zero or less disables this check, so only a response, a read error
                // or stop() ends the loop.
                if (totalSamplesToTimeout > 0 && sampleCount >= totalSamplesToTimeout) {
                    if (command == SwiperCommand.SET_FORMAT_ID) {
                    	stopWithState(ReaderState.SET_FID_FAILED, "");
                    } else if(command == SwiperCommand.GET_FIRMWARE_VERSION){
                    	stopWithState(ReaderState.NO_FIRMWARE_VERSION_DETECTED, "");
                    } else if (command == SwiperCommand.IS_SWIPER_HERE) {
                    	stopWithState(ReaderState.NO_SWIPER_DETECTED, "");
		    } else if (command == SwiperCommand.GET_KSN){
		    	stopWithState(ReaderState.NO_KSN_DETECTED, "");
		    } else{
                    	stopWithState(ReaderState.TIMEOUT, "Timeout.");
                    }
                    return;
                }

                byte[] response = new byte[0];
                for (short sample : audioData) {
                    // feed returns true once a full response is held; the rest of that frame is
                    // not fed.
                    if (detector.feed(sample)) {
                        response = detector.getData();
                        break;
                    } else if (swipeDetected == false && detector.getEventType() == EventType.DATA) {
                        if (this.state == ReaderState.RECORDING_CARD) {
                            sendState(ReaderState.CARD_SWIPE_DETECTED, "");
                        }
                        swipeDetected = true;
                    }
                }

                if (response.length > 0) {
                    // record stop command at end of SwipeFrame
                    if (command == SwiperCommand.ENABLE_SWIPE) {
                        if (!fastMode) {
                            startPlayerTask(AudioGenerator.AudioSegment.STOP_FSK, 2);
                        }
                    } else {
                        stopAudio();
                    }

                    byte[] payload = ResponseDecoder.decodeResponse(response);
                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                    decodeMessage = "";

                    ReaderState decodeState = null;

                    // Every null or one-byte payload gets a failure state in this branch, so the
                    // success checks below run only for payloads of two or more bytes.
                    if (payload == null || payload.length <= 1) {
                        decodeResult = ResponseDecoder.toDecodeResult(payload);
                        decodeMessage = ResponseDecoder.getPayloadHex(payload);

                        if (command != SwiperCommand.ENABLE_SWIPE && (payload == null || payload.length == 0)) {
                            decodeState = ReaderState.DECODE_CARD_FAIL;
                        } else {
                            // For non-swipe commands a tap, unsupported-card or swipe failure code
                            // becomes DECODE_COMM_ERROR, replacing the result from toDecodeResult.
                            if (command != SwiperCommand.ENABLE_SWIPE && (ResponseDecoder.isTapFail(payload) || ResponseDecoder.isCardNotSupported(payload) || ResponseDecoder.isSwipeFail(payload))) {
                                decodeResult = DecodeResult.DECODE_COMM_ERROR;
                            }

                            if (command == SwiperCommand.GET_FIRMWARE_VERSION) {
                                decodeState = ReaderState.DECODE_FIRMWARE_VERSION_FAIL;
                            } else if (command == SwiperCommand.SET_FORMAT_ID) {
                                decodeState = ReaderState.DECODE_SET_FID_ACK_FAIL;
                            } else if (command == SwiperCommand.GET_KSN || command == SwiperCommand.IS_SWIPER_HERE) {
                                decodeState = ReaderState.DECODE_KSN_FAIL;
                            } else if (command == SwiperCommand.ENABLE_SWIPE) {
                                decodeState = ReaderState.DECODE_CARD_FAIL;
                            }
                        }
                    }

                    if (decodeState == null) {
                        // ENABLE_SWIPE can also get a longer payload that reports a tap failure or
                        // an unsupported card.
                        if (command == SwiperCommand.ENABLE_SWIPE && (ResponseDecoder.isTapFail(payload) || ResponseDecoder.isCardNotSupported(payload))) {
                            decodeResult = ResponseDecoder.toDecodeResult(payload);
                            decodeMessage = ResponseDecoder.getPayloadHex(payload);
                            decodeState = ReaderState.DECODE_CARD_FAIL;
                        } else {
                            decodeResult = DecodeResult.DECODE_SUCCESS;
                            if (command == SwiperCommand.GET_FIRMWARE_VERSION) {
                                String[] fwv = ResponseDecoder.getFirmwareVersion(payload);
                                if (fwv.length == 0) {
                                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                                    decodeState = ReaderState.DECODE_FIRMWARE_VERSION_FAIL;
                                } else {
                                    // Example: parts {"1", "2", "3"} give "1.2.3".
                                    firmwareVersion = new String(fwv[0] + "." + fwv[1] + "." + fwv[2]);
                                    decodeState = ReaderState.DECODE_FIRMWARE_VERSION_SUCCESS;
                                }
                            } else if (command == SwiperCommand.SET_FORMAT_ID) {
                                String fid = ResponseDecoder.getFidValue(payload);
                                if (fid == "") {
                                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                                    decodeState = ReaderState.DECODE_SET_FID_ACK_FAIL;
                                } else {
                                    setFidAck = fid;
                                    decodeState = ReaderState.DECODE_SET_FID_ACK_SUCCESS;
                                }
                            } else if (command == SwiperCommand.GET_KSN || command == SwiperCommand.IS_SWIPER_HERE) {
                                ksn = ResponseDecoder.getKsn(payload);
                                if (ksn == "") {
                                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                                    decodeState = ReaderState.DECODE_KSN_FAIL;
                                } else {
                                    decodeState = ReaderState.DECODE_KSN_SUCCESS;
                                }
                            } else if (ResponseDecoder.isKsnResponse(payload)) {
                                ksn = ResponseDecoder.getKsn(payload);
                                if (ksn == "") {
                                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                                    decodeState = ReaderState.DECODE_KSN_FAIL;
                                } else {
                                    decodeState = ReaderState.DECODE_KSN_SUCCESS;
                                }
                            } else {
                                ResponseDecoder.parseFields(payload, cardDetected);
                                ResponseDecoder.isKnownFormat(payload);
                                decodeState = ReaderState.DECODE_CARD_SUCCESS;
                            }
                        }
                    }

                    // An interruption seen here wins over any decoded result.
                    if (state == ReaderState.INTERRUPTED) {
                        stopWithState(ReaderState.INTERRUPTED, "Interrupted.");
                    } else if (this.command == SwiperCommand.IS_SWIPER_HERE) {
                        // IS_SWIPER_HERE succeeds only when a KSN decoded; every other outcome
                        // reports NO_SWIPER_DETECTED.
                        if (decodeState == ReaderState.DECODE_KSN_SUCCESS) {
                            stopWithState(ReaderState.SWIPER_OUTPUT_DETECTED, "");
                        } else {
                            stopWithState(ReaderState.NO_SWIPER_DETECTED, ""); 
                        }
                    } 
                    else if (this.command == SwiperCommand.ENABLE_SWIPE && (decodeResult == DecodeResult.DECODE_SWIPE_FAIL || decodeResult == DecodeResult.DECODE_TAP_FAIL || decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED)) {
                        // swipe, tap and unsupported card failures are reported with their message
                        stopWithState(decodeState, decodeMessage);
                    } else {
                        if (this.command == SwiperCommand.ENABLE_SWIPE) {
                            if (!fastMode) {
                                // wait until the stop command has been played out
                                int playPosition = 0;
                                int lastFrame = 0;

                                try {
                                    // The head position is polled every 100 ms until it stops
                                    // moving, or until PlayerTask releases the track and
                                    // audioTrack becomes null; exceptions just end the wait.
                                    while (audioTrack != null) {
                                        lastFrame = audioTrack.getPlaybackHeadPosition();
                                        if (lastFrame == playPosition) {
                                            break;
                                        }
                                        playPosition = lastFrame;
                                        Thread.sleep(100);
                                    }
                                } catch (Exception e) {}
                            }
                        }
                        stopWithState(decodeState, "");
                    }
                    return;
                }
            }
        }

        // Reached only when running was cleared, by stop() or by an earlier stopWithState.
        stopWithState(ReaderState.INTERRUPTED, "Interrupted.");
    }

    /**
     * stopAudio joins the player thread before the recorder is released and the volume restored,
     * and the state is sent last, so the handler hears of it only after every resource is freed.
     */
    private void stopWithState(ReaderState state, String message) {
        running = false;
        stopAudio();

        if (audioRecord != null) {
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }

        // Reset media volume to original value
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.originalVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, AudioManager.FLAG_VIBRATE);
        }

        sendState(state, message);
    }

    /**
     * The state field is updated before posting, so later checks of this.state see the state just
     * sent.
     */
    private void sendState(ReaderState state, String message) {
        this.state = state;
        // arg1 and arg2 both carry the state ordinal
        Message msg = handler.obtainMessage(2, this.state.ordinal(), this.state.ordinal(), message);
        handler.sendMessage(msg);
    }

    /*
     * Start Audio Track Thread
     */
    private boolean startPlayerTask(AudioGenerator.AudioSegment command, int count) {
        if (audioTrack == null) {
            return false;
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return false;
        }

        // create the player task, or switch the segment of the running one
        if (playerTask == null) {
            playerTask = new PlayerTask(command, count);
        } else {
            playerTask.update(command, count);
        }

        if (commandThread == null) {
            commandThread = new Thread(playerTask);
            commandThread.start();
        }

        return true;
    }

    /**
     * Stops and joins the player thread, then releases any track still held; PlayerTask releases
     * its streaming track itself on exit, so the release here covers tracks such as the static
     * ones from playBuffer.
     */
    private void stopAudio() {
        if (playerTask != null) {
            playerTask.stop();
        }

        if (commandThread != null) {
            try {
                commandThread.join();
            } catch (InterruptedException e) {}

            playerTask = null;
            commandThread = null;
        }

        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    final DecodeResult getDecodeResult() {
        return decodeResult;
    }

    final String getDecodeMessage() {
        return decodeMessage;
    }

    final String getFirmwareVersion() {
        return firmwareVersion;
    }

    final String getSetFidAck() {
        return setFidAck;
    }

    final String getKsn() {
        return ksn;
    }

    /**
     * Null entries are removed from the field map itself before it is returned.
     */
    final HashMap<String, String> getCardData() {
        ResponseDecoder.removeNullEntries(cardDetected);
        return cardDetected;
    }

    /**
     * Shares the outer reader's audioTrack and its generated segments; it runs on commandThread
     * while the reader thread records.
     */
    private final class PlayerTask implements Runnable {
        private SwiperAudioReader owner;
        /**
         * A flag separate from the reader's own running, cleared only by stopAudio through stop().
         */
        private volatile boolean running = true;
        /**
         * Set by update from the reader thread and checked after each chunk written.
         */
        private boolean commandChanged = false;
        private AudioGenerator.AudioSegment command;
        private int repeatCount;

        public PlayerTask(AudioGenerator.AudioSegment command, int repeatCount) {
            this.owner = SwiperAudioReader.this;
            this.command = command;
            this.repeatCount = repeatCount;
        }

        public final void stop() {
            running = false;
        }

        public final void update(AudioGenerator.AudioSegment command, int repeatCount) {
            commandChanged = true;
            this.command = command;
            this.repeatCount = repeatCount;
        }

        @Override
        public final void run() {
            // A streaming track starts playing before the first write and plays data as it is
            // queued.
            audioTrack.play();

            AudioGenerator.AudioSegment currentAudioCommand = null;
            byte[] data = null;
            int totalSamples = 0;
            int playRemaining = repeatCount;
            
            // a repeat count of -1 plays until stopped
            while (running && (playRemaining == -1 || playRemaining > 0)) {
                // Example: switching from SWIPE with -1 to STOP_FSK with 2 breaks the write loop,
                // skips the decrement because the old count was -1, then loads the stop data here
                // and resets the count to 2.
                if (currentAudioCommand != command) {
                    if (command == AudioSegment.SWIPE) {
                        data = owner.swipeData;
                    } else if (command == AudioSegment.STOP_FSK) {
                        data = owner.stopFskData;
                    }
                    currentAudioCommand = command;
                    totalSamples = data.length;
                    playRemaining = repeatCount;
                    commandChanged = false;
                }

                for (int i = 0; i < totalSamples; i += playBufferSize) {
                    // Example: 10000 bytes with a 4000-byte buffer are written as 4000, 4000 and
                    // 2000.
                    int currentSize = (i + playBufferSize < totalSamples) ? playBufferSize : (totalSamples - i);

                    audioTrack.write(data, i , currentSize);
                    if (commandChanged) {
                        // Flushing drops the queued audio of the old segment so the new one starts
                        // at once.
                        audioTrack.flush();
                        break;
                    }
                    
                    if (!running) {
                        // Stopping mid-segment releases the track at once and clears the shared
                        // field.
                        audioTrack.pause();
                        audioTrack.flush();
                        audioTrack.release();
                        audioTrack = null;
                        return;
                    }
                }

                if (playRemaining != -1) {
                    playRemaining--;
                }
            }

            // A finished count releases the track the same way, leaving audioTrack null for the
            // reader's wait loop and for stopAudio.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
