/*
 * Receives each webrtc video frame that a video track hands on.
 */
package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

public interface QNVideoFrameListener {
    void onVideoFrameAvailable(VideoFrame frame);
}
