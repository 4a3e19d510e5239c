/*
 * Immutable settings for a microphone track: its audio quality and whether communication mode is
 * on, both stored exactly as given to the constructor.
 */
package com.qiniu.droid.rtc;

public class QNMicrophoneAudioTrackConfig {
    private final QNAudioQuality audioQuality;
    private final boolean communicationModeOn;

    public QNMicrophoneAudioTrackConfig(QNAudioQuality audioQuality, boolean communicationModeOn) {
        this.audioQuality = audioQuality;
        this.communicationModeOn = communicationModeOn;
    }

    public QNAudioQuality getAudioQuality() {
        return audioQuality;
    }

    public boolean isCommunicationModeOn() {
        return communicationModeOn;
    }
}
