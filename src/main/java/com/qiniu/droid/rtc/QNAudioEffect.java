package com.qiniu.droid.rtc;

/**
 * A sound effect created by a QNAudioEffectMixer; it is started, paused and stopped by its id.
 */
public interface QNAudioEffect {
}
