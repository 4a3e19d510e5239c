/*
 * Wraps a native audio effect mixer so Java callers can create sound effects and control them by
 * integer id. The owning track creates the native mixer and passes its handle in through
 * setNativeHandle. While that handle is zero, every control method logs an error and returns
 * false, 0 or 0.0f, or does nothing. Effects created here are kept in a list so release can
 * destroy each native effect before zeroing the handle. Native callbacks arrive through onFinished
 * and onError and are re-posted to the main looper before reaching the user listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffect;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class RTCAudioEffectMixer implements QNAudioEffectMixer, QNAudioEffectMixerListener {
    /**
     * Handler bound to the main looper, so listener callbacks run on the main thread whichever
     * thread the native side calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * User listener, which may be null; in that case callbacks are dropped inside the posted
     * runnables.
     */
    private final QNAudioEffectMixerListener listener;
    /**
     * Every effect created through this mixer, kept so release can destroy their native objects.
     */
    private List<RTCAudioEffect> effects;
    /**
     * Zero means no native mixer is bound, either before setNativeHandle or after release.
     */
    private long nativeHandle;

    public RTCAudioEffectMixer(QNAudioEffectMixerListener listener) {
        this.listener = listener;
        this.effects = new ArrayList<>();
    }

    public void setNativeHandle(long nativeHandle) {
        Logger.i("RTCAudioEffectMixer", "native audio effect mixer = " + nativeHandle);
        this.nativeHandle = nativeHandle;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    /**
     * Destroys each created effect's native object against the mixer handle, then zeroes the
     * handle. A second call finds the handle zero, logs an error and does nothing.
     */
    public void release() {
        if (isNativeHandleValid()) {
            for (RTCAudioEffect effect : effects) {
                nativeDestroyAudioEffect(nativeHandle, effect.getNativeHandle());
            }
            nativeHandle = 0L;
        }
    }

    @Override
    public QNAudioEffect createAudioEffect(int id, String path) {
        if (isNativeHandleValid()) {
            // The native create call receives the caller's id and path. The returned native
            // pointer is wrapped and remembered so release can destroy it later.
            RTCAudioEffect effect = new RTCAudioEffect(nativeCreateAudioEffect(nativeHandle, id, path));
            effects.add(effect);
            return effect;
        } else {
            // With no native mixer there is nothing to create the effect in, so null is returned.
            return null;
        }
    }

    @Override
    public boolean start(int id) {
        if (isNativeHandleValid()) {
            // The id selects an effect created earlier on this mixer, and the boolean is whatever
            // the native side reports.
            return nativeStart(nativeHandle, id);
        } else {
            return false;
        }
    }

    @Override
    public boolean stop(int id) {
        if (isNativeHandleValid()) {
            return nativeStop(nativeHandle, id);
        } else {
            return false;
        }
    }

    @Override
    public boolean pause(int id) {
        if (isNativeHandleValid()) {
            return nativePause(nativeHandle, id);
        } else {
            return false;
        }
    }

    @Override
    public boolean resume(int id) {
        if (isNativeHandleValid()) {
            return nativeResume(nativeHandle, id);
        } else {
            return false;
        }
    }

    @Override
    public boolean stopAll() {
        if (isNativeHandleValid()) {
            // Acts on every effect of this mixer at once; the other All methods below follow the
            // same guarded pattern.
            return nativeStopAll(nativeHandle);
        } else {
            return false;
        }
    }

    @Override
    public boolean pauseAll() {
        if (isNativeHandleValid()) {
            return nativePauseAll(nativeHandle);
        } else {
            return false;
        }
    }

    @Override
    public boolean resumeAll() {
        if (isNativeHandleValid()) {
            return nativeResumeAll(nativeHandle);
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when no native mixer is bound, the same value as a real position at the start.
     */
    @Override
    public long getCurrentPosition(int id) {
        if (isNativeHandleValid()) {
            return nativeGetCurrentPosition(nativeHandle, id);
        } else {
            return 0;
        }
    }

    @Override
    public void setVolume(int id, float volume) {
        if (isNativeHandleValid()) {
            // With no native mixer the volume is silently discarded.
            nativeSetVolume(nativeHandle, id, volume);
        }
    }

    @Override
    public float getVolume(int id) {
        if (isNativeHandleValid()) {
            return nativeGetVolume(nativeHandle, id);
        } else {
            return 0.0f;
        }
    }

    @Override
    public void setAllEffectsVolume(float volume) {
        if (isNativeHandleValid()) {
            nativeSetAllEffectVolume(nativeHandle, volume);
        }
    }

    /**
     * Shared guard for every public call. It logs an error with this object's string form when the
     * handle is zero, so calls made after release show up in logs.
     */
    private boolean isNativeHandleValid() {
        if (nativeHandle == 0L) {
            Logger.e("RTCAudioEffectMixer", "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    @Override
    public void onFinished(int audioEffectId) {
        // Posting instead of calling directly moves the callback off the native caller's thread.
        // The listener null check runs on the main thread at delivery time.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onFinished(audioEffectId);
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        // Code and message are captured by the lambda and delivered on the main thread, like
        // onFinished.
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(code, message);
            }
        });
    }

    /**
     * The native methods are static and take the mixer handle explicitly, so per-mixer state lives
     * in the native object that handle addresses.
     */
    private static native long nativeCreateAudioEffect(long nativeAudioEffectMixerTrack, int audioEffectId, String path);

    private static native void nativeDestroyAudioEffect(long nativeAudioEffectMixerTrack, long nativeAudioEffect);

    private static native boolean nativeStart(long nativeAudioEffectMixerTrack, int audioEffectId);

    private static native boolean nativeStop(long nativeAudioEffectMixerTrack, int audioEffectId);

    private static native boolean nativePause(long nativeAudioEffectMixerTrack, int audioEffectId);

    private static native boolean nativeResume(long nativeAudioEffectMixerTrack, int audioEffectId);

    private static native boolean nativeStopAll(long nativeAudioEffectMixerTrack);

    private static native boolean nativePauseAll(long nativeAudioEffectMixerTrack);

    private static native boolean nativeResumeAll(long nativeAudioEffectMixerTrack);

    private static native long nativeGetCurrentPosition(long nativeAudioEffectMixerTrack, int audioEffectId);

    private static native void nativeSetVolume(long nativeAudioEffectMixerTrack, int audioEffectId, float volume);

    private static native float nativeGetVolume(long nativeAudioEffectMixerTrack, int audioEffectId);

    private static native void nativeSetAllEffectVolume(long nativeAudioEffectMixerTrack, float volume);
}
