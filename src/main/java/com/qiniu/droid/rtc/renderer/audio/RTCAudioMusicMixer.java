/*
 * Wraps one native music mixer that plays a single audio file into the microphone track. The track
 * constructs it, calls native creation with this object as the listener, and then sets the
 * returned handle. Until then, and after release, each control call logs an error and returns
 * false, 0 or 0.0f, or does nothing. It holds no child objects, so release only forgets the
 * handle. Native progress, state and error callbacks are posted to the main looper before reaching
 * the user listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.utils.Logger;

public class RTCAudioMusicMixer implements QNAudioMusicMixer, QNAudioMusicMixerListener {
    static {
        // getDuration() may be the first native call
        QNRTCNative.loadLibrary();
    }

    /**
     * Main-looper handler used to deliver all three listener callbacks on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final QNAudioMusicMixerListener listener;
    /**
     * Zero means no native mixer is bound.
     */
    private long nativeHandle;

    public RTCAudioMusicMixer(QNAudioMusicMixerListener listener) {
        this.listener = listener;
    }

    /**
     * Needs no native handle, so it can measure a file at a path before any mixer exists.
     */
    public static long getDuration(String path) {
        return nativeGetDuration(path);
    }

    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * Only forgets the handle. The owning track reads the handle with getNativeHandle and destroys
     * the native mixer itself before calling this.
     */
    public void release() {
        if (isNativeHandleValid()) {
            nativeHandle = 0L;
        }
    }

    @Override
    public boolean start() {
        if (isNativeHandleValid()) {
            // The no-argument start passes 0 cycles to native code; the overload below passes the
            // caller's count through unchanged.
            return nativeStart(nativeHandle, 0);
        } else {
            return false;
        }
    }

    @Override
    public boolean start(int cycles) {
        if (isNativeHandleValid()) {
            return nativeStart(nativeHandle, cycles);
        } else {
            return false;
        }
    }

    @Override
    public boolean stop() {
        if (isNativeHandleValid()) {
            return nativeStop(nativeHandle);
        } else {
            return false;
        }
    }

    @Override
    public boolean pause() {
        if (isNativeHandleValid()) {
            return nativePause(nativeHandle);
        } else {
            return false;
        }
    }

    @Override
    public boolean resume() {
        if (isNativeHandleValid()) {
            return nativeResume(nativeHandle);
        } else {
            return false;
        }
    }

    @Override
    public boolean seekTo(long position) {
        if (isNativeHandleValid()) {
            // The position is forwarded as given, with no range check on the Java side.
            return nativeSeekTo(nativeHandle, position);
        } else {
            return false;
        }
    }

    @Override
    public void setMixingVolume(float volume) {
        if (isNativeHandleValid()) {
            // Without a native mixer the volume is discarded, and getMixingVolume then reports
            // 0.0f.
            nativeSetMixingVolume(nativeHandle, volume);
        }
    }

    @Override
    public float getMixingVolume() {
        if (isNativeHandleValid()) {
            return nativeGetMixingVolume(nativeHandle);
        } else {
            return 0.0f;
        }
    }

    @Override
    public void setStartPosition(long position) {
        if (isNativeHandleValid()) {
            // Forwarded only while a handle is bound; getStartPosition reports 0 otherwise.
            nativeSetStartPosition(nativeHandle, position);
        }
    }

    @Override
    public long getStartPosition() {
        if (isNativeHandleValid()) {
            return nativeGetStartPosition(nativeHandle);
        } else {
            return 0;
        }
    }

    @Override
    public long getCurrentPosition() {
        if (isNativeHandleValid()) {
            return nativeGetCurrentPosition(nativeHandle);
        } else {
            return 0;
        }
    }

    /**
     * Common guard for all handle-based calls; it logs with this object's identity so misuse after
     * release can be traced.
     */
    private boolean isNativeHandleValid() {
        if (nativeHandle == 0L) {
            Logger.e("RTCAudioMusicMixer", "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    @Override
    public void onMixing(long processedMs) {
        // Hands the callback from the native caller to the main thread. processedMs is captured by
        // value in the lambda.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onMixing(processedMs);
            }
        });
    }

    @Override
    public void onStateChanged(QNAudioMusicMixerState state) {
        // State changes are delivered in the order they were posted, because they all go through
        // the same main-looper handler.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(code, message);
            }
        });
    }

    /**
     * Static and handle-free, backing getDuration; the rest take the mixer handle explicitly.
     */
    private static native long nativeGetDuration(String path);

    private static native boolean nativeStart(long nativeAudioMusicMixerTrack, int cycles);

    private static native boolean nativeStop(long nativeAudioMusicMixerTrack);

    private static native boolean nativePause(long nativeAudioMusicMixerTrack);

    private static native boolean nativeResume(long nativeAudioMusicMixerTrack);

    private static native boolean nativeSeekTo(long nativeAudioMusicMixerTrack, long position);

    private static native void nativeSetMixingVolume(long nativeAudioMusicMixerTrack, float vol);

    private static native float nativeGetMixingVolume(long nativeAudioMusicMixerTrack);

    private static native void nativeSetStartPosition(long nativeAudioMusicMixerTrack, long position);

    private static native long nativeGetStartPosition(long nativeAudioMusicMixerTrack);

    private static native long nativeGetCurrentPosition(long nativeAudioMusicMixerTrack);
}
