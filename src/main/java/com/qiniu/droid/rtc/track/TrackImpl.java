/*
 * Wraps a native track handle and forwards queries for user id, track id, kind and mute state to
 * the engine. Each query first checks the handle. Once destroy has set it to zero, a query logs an
 * error and returns null or false without calling native code. The static block loads the native
 * library before any of these native methods is called.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.utils.Logger;

/**
 * Holds the native track handle; zero once the track is destroyed. The track's own data lives in
 * the engine.
 */
public class TrackImpl {
    static {
        QNRTCNative.loadLibrary();
    }

    private long nativeTrack;

    public TrackImpl(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    public long getNativeTrack() {
        return nativeTrack;
    }

    public boolean isValid() {
        return nativeTrack != 0L;
    }

    protected void onInvalidTrack() {
        Logger.e(getClass().getSimpleName(), "invalid track, it may have been destroyed");
    }

    public String getUserID() {
        if (!isValid()) {
            onInvalidTrack();
            return null;
        }
        return nativeGetUserID(nativeTrack);
    }

    public String getTrackID() {
        if (!isValid()) {
            onInvalidTrack();
            return null;
        }
        return nativeGetTrackID(nativeTrack);
    }

    public boolean isVideo() {
        if (!isValid()) {
            onInvalidTrack();
            return false;
        }
        return nativeIsVideo(nativeTrack);
    }

    public boolean isMuted() {
        if (!isValid()) {
            onInvalidTrack();
            return false;
        }
        return nativeIsMuted(nativeTrack);
    }

    /**
     * Only forgets the handle; every later query takes the invalid-track path.
     */
    public void destroy() {
        nativeTrack = 0L;
    }

    private static native String nativeGetUserID(long nativeTrack);

    private static native String nativeGetTrackID(long nativeTrack);

    private static native boolean nativeIsVideo(long nativeTrack);

    private static native boolean nativeIsMuted(long nativeTrack);
}
