package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNRenderView;

import org.webrtc.EglBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one EglBase that every render view shares, and the views that were played into.
 */
public class VideoRenderManager {
    /**
     * Created on first request and kept afterwards; every render view shares its context.
     */
    private static EglBase eglBase;
    private static final List<QNRenderView> renderViews = new ArrayList<>();

    /**
     * Synchronized, so two threads asking at once still get a single EglBase.
     */
    public static synchronized EglBase.Context getEglContext() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase.getEglBaseContext();
    }

    public static synchronized void addRenderView(QNRenderView renderView) {
        // Views are only ever added here.
        renderViews.add(renderView);
    }
}
