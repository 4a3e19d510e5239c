/*
 * Receives audio frames as a buffer together with their sample counts and format.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

public interface QNAudioFrameListener {
    void onAudioFrameAvailable(ByteBuffer data, int sampleCount, int chanCount, int sampleRate, int samplePerChannel);
}
