package com.qiniu.droid.rtc;

/**
 * Listener of the legacy QNAudioMixer.
 */
public interface QNAudioMixerListener {
}
