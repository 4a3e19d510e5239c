package com.qiniu.droid.rtc;

/**
 * Mixes sound effects, each known by its id, into a microphone track.
 */
public interface QNAudioEffectMixer {
    /**
     * The id is the handle that the start, stop, pause, resume and volume calls take.
     */
    QNAudioEffect createAudioEffect(int id, String path);

    boolean start(int id);

    boolean stop(int id);

    boolean pause(int id);

    boolean resume(int id);

    boolean stopAll();

    boolean pauseAll();

    boolean resumeAll();

    long getCurrentPosition(int id);

    void setVolume(int id, float volume);

    float getVolume(int id);

    void setAllEffectsVolume(float volume);
}
