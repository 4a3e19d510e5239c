package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Takes captured frames as a VideoSink and hands each one to the local sink, the frame listener
 * and, once the engine has set one, the native frame observer.
 */
public class RTCVideoTrackSource implements VideoSink {
    private VideoSink videoSink;
    private QNVideoFrameListener videoFrameListener;
    private long nativeFrameObserver;

    public synchronized void setVideoSink(VideoSink videoSink) {
        this.videoSink = videoSink;
    }

    public synchronized void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        this.videoFrameListener = videoFrameListener;
    }

    public synchronized void setNativeFrameObserver(long nativeFrameObserver) {
        this.nativeFrameObserver = nativeFrameObserver;
    }

    /**
     * All three consumers run on the capturer's thread while this lock is held. release()
     * therefore waits for a frame in progress, and nothing is delivered after it returns.
     */
    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (videoSink != null) {
            videoSink.onFrame(frame);
        }
        if (videoFrameListener != null) {
            videoFrameListener.onVideoFrameAvailable(frame);
        }
        // Zero means no native observer has been set.
        if (nativeFrameObserver != 0) {
            nativeOnFrameCaptured(nativeFrameObserver, frame);
        }
    }

    public synchronized void release() {
        videoSink = null;
        videoFrameListener = null;
        nativeFrameObserver = 0L;
    }

    private static native void nativeOnFrameCaptured(long nativeFrameObserver, VideoFrame frame);
}
