package com.qiniu.droid.rtc;

/**
 * Mixes one music file into a microphone track. Positions are in milliseconds.
 */
public interface QNAudioMusicMixer {
    boolean start();

    boolean start(int cycles);

    boolean stop();

    boolean pause();

    boolean resume();

    boolean seekTo(long position);

    void setMixingVolume(float volume);

    float getMixingVolume();

    /**
     * The tests expect getCurrentPosition to read this position right after start.
     */
    void setStartPosition(long position);

    long getStartPosition();

    long getCurrentPosition();
}
