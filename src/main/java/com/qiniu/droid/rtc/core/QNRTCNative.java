package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.qos.PlatformEvent;

/**
 * Loads the native engine and reports usage events to it.
 */
public class QNRTCNative {
    static {
        // Runs once, on first use of this class, so reportPlatformEvent never reaches an unloaded
        // native method.
        loadLibrary();
    }

    /**
     * Classes whose native methods may be called first call this from their static initializer.
     */
    public static void loadLibrary() {
        System.loadLibrary("qndroid_rtc");
    }

    public static void reportPlatformEvent(PlatformEvent.PlatformEventType type, PlatformEvent event) {
        // The type is sent by its ordinal, so reordering PlatformEventType changes what the engine
        // receives.
        nativeReportPlatformEvent(type.ordinal(), event.toString());
    }

    private static native void nativeReportPlatformEvent(int type, String event);
}
