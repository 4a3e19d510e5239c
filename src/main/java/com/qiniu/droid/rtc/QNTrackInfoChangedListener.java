/*
 * Callbacks when a track's video profile or mute state changes.
 */
package com.qiniu.droid.rtc;

public interface QNTrackInfoChangedListener {
    void onVideoProfileChanged(QNTrackProfile videoProfile);

    void onMuteStateChanged(boolean isMuted);
}
