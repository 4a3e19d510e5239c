/*
 * An immutable pair of sample rate and channel count for a microphone track, read through its two
 * getters; neither value is range-checked.
 */
package com.qiniu.droid.rtc;

public class QNAudioQuality {
    private final int sampleRate;
    private final int channelCount;

    public QNAudioQuality(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
