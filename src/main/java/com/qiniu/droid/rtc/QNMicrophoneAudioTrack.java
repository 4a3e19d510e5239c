/*
 * A microphone track that adds to a local audio track three mixer factories (legacy, music and
 * effect), an ear monitor switch with a playing volume, and a microphone error listener.
 */
package com.qiniu.droid.rtc;

public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {
    QNAudioMixer createAudioMixer(String path, QNAudioMixerListener listener);

    QNAudioMusicMixer createAudioMusicMixer(String path, QNAudioMusicMixerListener listener);

    QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener);

    void setEarMonitorEnabled(boolean enabled);

    boolean isEarMonitorEnabled();

    void setMicrophoneEventListener(QNMicrophoneEventListener listener);

    void setPlayingVolume(float gain);
}
