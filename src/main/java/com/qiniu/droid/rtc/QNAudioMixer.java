package com.qiniu.droid.rtc;

/**
 * The legacy audio mixer of one music file; made through QNInnerClassUtil.
 */
public class QNAudioMixer {
    private final String path;
    private final QNAudioMixerListener listener;

    /**
     * Package-private, so other packages create it through QNInnerClassUtil.
     */
    QNAudioMixer(String path, QNAudioMixerListener listener) {
        this.path = path;
        this.listener = listener;
    }
}
