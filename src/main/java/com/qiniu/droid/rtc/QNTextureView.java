/*
 * Draws video frames into this TextureView through webrtc's EglRenderer, and listens to its own
 * SurfaceTexture. The EGL surface is created when the texture becomes available. When the texture
 * is destroyed, the surface is released and the caller is blocked until that is done. onFrame
 * records each new rotated frame size and posts a layout request. onMeasure then sizes the view
 * from that frame size by the scaling type, and onLayout gives the renderer the view's aspect
 * ratio.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.concurrent.CountDownLatch;

/**
 * Renders frames with webrtc's EglRenderer on this view's SurfaceTexture once it is available. It
 * is measured and cropped by its scaling type as a SurfaceViewRenderer is.
 */
public class QNTextureView extends TextureView implements QNRenderView, VideoSink, TextureView.SurfaceTextureListener {
    private final EglRenderer eglRenderer = new EglRenderer("QNTextureView");
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private int frameWidth;
    private int frameHeight;

    public QNTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /**
     * Takes SurfaceViewRenderer.init's arguments; no renderer events are reported.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        videoLayoutMeasure.setScalingType(scalingType);
        requestLayout();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            // onFrame can run off the UI thread, so the layout request is posted to the view's
            // thread instead of being made here.
            post(this::requestLayout);
        }
        eglRenderer.onFrame(frame);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Point size = videoLayoutMeasure.measure(widthSpec, heightSpec, frameWidth, frameHeight);
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Lets the renderer fit or crop the frame to the laid-out view's width over height; for
        // example, a 1080 by 1920 view gives 0.5625.
        eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        eglRenderer.createEglSurface(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        CountDownLatch released = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(released::countDown);
        // Waits for the render thread to release the EGL surface, so nothing is drawn into the
        // texture after this returns. Returning true lets the view release the texture.
        ThreadUtils.awaitUninterruptibly(released);
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
