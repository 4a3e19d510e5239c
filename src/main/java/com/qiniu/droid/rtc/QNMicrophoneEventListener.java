package com.qiniu.droid.rtc;

/**
 * AudioCaptureSource replays an error that happened before this listener was set.
 */
public interface QNMicrophoneEventListener {
    /**
     * The microphone failed: recording could not start, or reading from it failed.
     */
    void onError(int errorCode, String description);
}
