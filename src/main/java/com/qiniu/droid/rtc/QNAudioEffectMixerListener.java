/*
 * Callbacks from an effect mixer: an effect finishing, by id, and errors.
 */
package com.qiniu.droid.rtc;

public interface QNAudioEffectMixerListener {
    void onFinished(int audioEffectId);

    void onError(int code, String message);
}
