/*
 * Plays PCM on the music stream. init must succeed before play is called. Before init or after
 * release, write returns ERROR_INVALID_OPERATION and setVolume does nothing; release allows a new
 * init.
 */
package com.qiniu.droid.rtc.utils;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM audio through an android.media.AudioTrack in stream mode.
 */
public class AudioPlayer {
    private AudioTrack audioTrack;

    /**
     * @return false when no AudioTrack can be made for this format
     */
    public boolean init(int sampleRate, int channelConfig, int audioFormat) {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // getMinBufferSize returns a negative error code for a format the device cannot play.
        if (bufferSize <= 0) {
            return false;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        // The constructor can still leave the track uninitialized, which only getState shows.
        return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    public void play() {
        audioTrack.play();
    }

    public int write(byte[] data, int offset, int size) {
        return audioTrack == null ? AudioTrack.ERROR_INVALID_OPERATION : audioTrack.write(data, offset, size);
    }

    public void setVolume(float gain) {
        if (audioTrack != null) {
            audioTrack.setVolume(gain);
        }
    }

    public void release() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
