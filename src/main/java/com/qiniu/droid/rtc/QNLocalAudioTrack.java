package com.qiniu.droid.rtc;

public interface QNLocalAudioTrack {
    /**
     * @param volume 0..10; 1.0 leaves the captured samples unchanged
     */
    void setVolume(double volume);

    float getVolumeLevel();

    void setAudioFrameListener(QNAudioFrameListener listener);
}
