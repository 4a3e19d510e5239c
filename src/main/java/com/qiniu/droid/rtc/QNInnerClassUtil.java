package com.qiniu.droid.rtc;

/**
 * Lets the SDK's other packages create classes whose constructors are package-private.
 */
public class QNInnerClassUtil {
    /**
     * Each call makes a new mixer; nothing is cached or shared.
     */
    public static QNAudioMixer innerCreateAudioMixer(String path, QNAudioMixerListener listener) {
        return new QNAudioMixer(path, listener);
    }
}
