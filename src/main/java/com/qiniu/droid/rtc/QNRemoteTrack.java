/*
 * A received track: whether it is subscribed, and a listener for changes to its info.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteTrack {
    boolean isSubscribed();

    void setTrackInfoChangedListener(QNTrackInfoChangedListener listener);
}
