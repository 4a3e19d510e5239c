package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioEffect;

/**
 * An effect's native handle, kept by its mixer until the mixer is released.
 */
public class RTCAudioEffect implements QNAudioEffect {
    private final long nativeHandle;

    public RTCAudioEffect(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }
}
