package com.qiniu.droid.rtc;

/**
 * A view that a local video track can play into.
 */
public interface QNRenderView {
}
