/*
 * Callbacks from a music mixer: progress in milliseconds, state changes and errors.
 */
package com.qiniu.droid.rtc;

public interface QNAudioMusicMixerListener {
    void onMixing(long processedMs);

    void onStateChanged(QNAudioMusicMixerState state);

    void onError(int code, String message);
}
