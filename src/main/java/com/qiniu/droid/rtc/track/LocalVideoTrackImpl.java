/*
 * Local video track that routes frames from an RTCVideoTrackSource to a render view, a frame
 * listener or a native frame observer, and sends SEI messages through the native track. play
 * initialises a surface or texture view with the shared EGL context, registers it with
 * VideoRenderManager and makes it the source's sink. Passing null to play only clears the sink.
 * The video source must be set before play, the listener and observer setters, or destroy, because
 * each of these calls it directly.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.VideoRenderManager;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {
    /**
     * Set by the owner after construction, and released in destroy.
     */
    protected RTCVideoTrackSource videoSource;

    public LocalVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void setVideoSource(RTCVideoTrackSource videoSource) {
        this.videoSource = videoSource;
    }

    @Override
    public void play(QNRenderView renderer) {
        VideoSink videoSink = null;
        // Null clears the sink and returns early, so nothing is registered and no event is
        // reported.
        if (null == renderer) {
            videoSource.setVideoSink(null);
            return;
        } else if (renderer instanceof QNSurfaceView) {
            QNSurfaceView surfaceViewRenderer = (QNSurfaceView) renderer;
            videoSink = surfaceViewRenderer;
            // Initialising with the shared EGL context from VideoRenderManager lets the view draw
            // frames from that context. Aspect-fill scaling crops rather than letterboxes.
            surfaceViewRenderer.init(VideoRenderManager.getEglContext(), null);
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        } else if (renderer instanceof QNTextureView) {
            QNTextureView textureViewRenderer = (QNTextureView) renderer;
            videoSink = textureViewRenderer;
            textureViewRenderer.init(VideoRenderManager.getEglContext(), null);
            textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }

        // A QNRenderView that is neither type still gets registered, but the source is then given
        // a null sink.
        VideoRenderManager.addRenderView(renderer);
        videoSource.setVideoSink(videoSink);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.Play));
    }

    public void setNativeFrameObserver(long nativeFrameObserver) {
        // Forwarded straight to the source; this class keeps no copy of the pointer.
        videoSource.setNativeFrameObserver(nativeFrameObserver);
    }

    @Override
    public void sendSEI(String sei, int repeatCount) {
        // The two-argument form sends with a null uuid.
        sendSEI(sei, null, repeatCount);
    }

    @Override
    public void sendSEI(String msg, byte[] uuid, int repeatCount) {
        // On an invalid track the base class is notified and nothing is sent.
        if (!isValid()) {
            onInvalidTrack();
            return;
        }

        nativeSendSEI(getNativeTrack(), msg, uuid, repeatCount);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        // The listener is set on the source before the event is reported, and null is forwarded
        // unchanged.
        videoSource.setVideoFrameListener(listener);

        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVideoFrameListener, jsonObject.toString()));
    }

    @Override
    public void destroy() {
        // The sink is cleared first so the view is no longer the source's target when the source
        // is released. The native track goes last, in super.destroy.
        videoSource.setVideoSink(null);
        videoSource.release();
        super.destroy();
    }

    private static native void nativeSendSEI(long nativeTrack, String msg, byte[] uuid, int repeatCount);
}
