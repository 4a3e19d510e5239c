/*
 * Remote track wrapper that answers subscription queries and relays track info changes from native
 * code. Setting a listener wraps it so each callback is posted to the main looper, then registers
 * the wrapper natively. The returned pointer is kept so the registration can be removed on
 * replace, clear or destroy. All public methods are synchronized and check track validity first,
 * handing invalid tracks to onInvalidTrack.
 */
package com.qiniu.droid.rtc.track;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;

public class RemoteTrackImpl extends TrackImpl implements QNRemoteTrack {

    /**
     * Pointer returned by native registration; zero when no listener is registered.
     */
    private long nativeInfoListener;

    public RemoteTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public synchronized boolean isSubscribed() {
        if (!isValid()) {
            onInvalidTrack();
            return false;
        }

        return nativeIsSubscribed(getNativeTrack());
    }

    @Override
    public synchronized void setTrackInfoChangedListener(QNTrackInfoChangedListener listener) {
        if (!isValid()) {
            onInvalidTrack();
            return;
        }

        // Any existing registration is removed first, so at most one wrapper is registered at a
        // time. A null listener leaves none registered.
        if (nativeInfoListener != 0L) {
            nativeUnSetInfoChangedListener(getNativeTrack(), nativeInfoListener);
            nativeInfoListener = 0L;
        }

        if (listener != null) {
            // Each registration gets a fresh main-looper handler inside its wrapper.
            nativeInfoListener = nativeSetInfoChangedListener(getNativeTrack(),
                    new WrapperInfoChangedListener(listener, new Handler(Looper.getMainLooper())));
        }
    }

    @Override
    public synchronized void destroy() {
        // On an invalid track destroy returns early, so the base destroy is not reached.
        if (!isValid()) {
            onInvalidTrack();
            return;
        }

        if (nativeInfoListener != 0L) {
            nativeUnSetInfoChangedListener(getNativeTrack(), nativeInfoListener);
            nativeInfoListener = 0L;
        }
        super.destroy();
    }

    @Override
    public String toString() {
        return "[userId: " + getUserID() + ", trackId:" + getTrackID() + ", video:" + isVideo() + ", mute:" + isMuted() + "]";
    }

    /**
     * Posts each callback to the given handler, so the user listener runs on the main thread and
     * not on the native caller's thread.
     */
    private class WrapperInfoChangedListener implements QNTrackInfoChangedListener {
        private final QNTrackInfoChangedListener delegate;
        private final Handler handler;

        WrapperInfoChangedListener(QNTrackInfoChangedListener delegate, Handler handler) {
            this.delegate = delegate;
            this.handler = handler;
        }

        @Override
        public void onVideoProfileChanged(QNTrackProfile videoProfile) {
            handler.post(() -> delegate.onVideoProfileChanged(videoProfile));
        }

        @Override
        public void onMuteStateChanged(boolean isMuted) {
            handler.post(() -> delegate.onMuteStateChanged(isMuted));
        }
    }

    private static native boolean nativeIsSubscribed(long nativeTrack);

    private static native long nativeSetInfoChangedListener(long nativeTrack, QNTrackInfoChangedListener listener);

    private static native void nativeUnSetInfoChangedListener(long nativeTrack, long nativeInfoChangedListener);
}
