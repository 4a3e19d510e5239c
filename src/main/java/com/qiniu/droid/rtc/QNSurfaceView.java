/*
 * A webrtc SurfaceViewRenderer that can be passed wherever a QNRenderView is taken.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

public class QNSurfaceView extends SurfaceViewRenderer implements QNRenderView {
    public QNSurfaceView(Context context) {
        super(context);
    }
}
