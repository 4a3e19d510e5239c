/*
 * A local video track: plays into a view, sends SEI messages and reports frames.
 */
package com.qiniu.droid.rtc;

public interface QNLocalVideoTrack {
    void play(QNRenderView renderer);

    void sendSEI(String sei, int repeatCount);

    void sendSEI(String msg, byte[] uuid, int repeatCount);

    void setVideoFrameListener(QNVideoFrameListener listener);
}
