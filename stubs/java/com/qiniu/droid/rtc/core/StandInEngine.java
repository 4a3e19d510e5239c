package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.track.TrackImpl;

/**
 * Java side of the native engine's stand-in (stubs/qndroid_rtc.c): through it the example and the
 * tests do the engine's and the room's part. Track handles are those of getNativeTrack().
 */
public final class StandInEngine {
    static {
        QNRTCNative.loadLibrary();
    }

    /**
     * Creates a track in the engine and its Java object of the given class, as the engine does.
     */
    public static native <T extends TrackImpl> T createTrack(Class<T> type, String userId, String trackId, boolean video);

    public static native void setSubscribed(long track, boolean subscribed);

    /**
     * The room changes the track's muted state; its info listener is told.
     */
    public static native void setMuted(long track, boolean muted);

    /**
     * What the engine holds for the track.
     */
    public static native String describe(long track);

    public static native String lastEvent();
}
