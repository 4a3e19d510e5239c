/*
 * Collects every callback as one line of text, in call order, so a test can compare the whole list
 * at once, for example MIXING then PAUSED. It is an ArrayList itself and has no locking. The tests
 * read it only after joining threads or idling the main looper.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An app's listener of every kind: it keeps each call that it gets as a line of text.
 */
public class Calls extends ArrayList<String> implements QNAudioFrameListener, QNVideoFrameListener, QNMicrophoneEventListener,
        QNAudioMusicMixerListener, QNAudioEffectMixerListener, QNTrackInfoChangedListener {
    @Override
    public void onAudioFrameAvailable(ByteBuffer data, int sampleCount, int chanCount, int sampleRate, int samplePerChannel) {
        // Copies sampleCount 16-bit samples through a view, so the position of the caller's buffer
        // does not move.
        short[] samples = new short[sampleCount];
        data.asShortBuffer().get(samples);
        add("audio " + Arrays.toString(samples));
    }

    @Override
    public void onVideoFrameAvailable(VideoFrame frame) {
        // Records the rotated size as width x height.
        add("video " + frame.getRotatedWidth() + "x" + frame.getRotatedHeight());
    }

    @Override
    public void onError(int code, String message) {
        // One method serves the microphone, music mixer and effect mixer error callbacks. The code
        // is dropped and only the message is kept.
        add("error " + message);
    }

    @Override
    public void onMixing(long processedMs) {
        add("mixing " + processedMs);
    }

    @Override
    public void onStateChanged(QNAudioMusicMixerState state) {
        // Records only the state's name, such as MIXING, which is what AudioMixersTest compares.
        add(state.name());
    }

    @Override
    public void onFinished(int audioEffectId) {
        add("finished " + audioEffectId);
    }

    @Override
    public void onVideoProfileChanged(QNTrackProfile videoProfile) {
        add(videoProfile.name());
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        add("muted " + isMuted);
    }
}
