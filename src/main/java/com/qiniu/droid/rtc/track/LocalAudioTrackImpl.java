/*
 * Adds audio-specific controls to a local track: volume, volume level and a raw frame listener.
 * Each of these is forwarded to an AudioCaptureSource that is set after construction. Several
 * calls also report an API-fired platform event through the native layer. Volume reports are
 * throttled by VOLUME_REPORT_THRESHOLD, and the level query is reported once. One frame listener
 * is held at a time, and destroy detaches it before the base class destroys the track.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioCaptureSource;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONObject;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {
    /**
     * Minimum change between reported volumes. For example, after reporting 1.0, a setting of 1.2
     * is not reported but 1.25 is.
     */
    private static final double VOLUME_REPORT_THRESHOLD = 0.25;

    /**
     * -1 marks that no volume has been reported yet. It lies outside the accepted range of 0 to
     * 10, so it never equals a real value.
     */
    private double lastVolume = -1;
    private boolean volumeLevelQueried;
    private QNAudioFrameListener audioFrameListener;

    AudioCaptureSource audioSource;

    public LocalAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void setAudioSource(AudioCaptureSource audioSource) {
        this.audioSource = audioSource;
    }

    @Override
    public void setVolume(double volume) {
        // Out-of-range values are only logged; neither the source nor the report is touched.
        if (volume < 0 || volume > 10) {
            Logger.e("LocalAudioTrackImpl", "Not support parameter");
            return;
        }

        // Without a source the volume is not applied, but it can still be reported below.
        if (audioSource != null) {
            audioSource.setVolume(volume);
        }

        // only report the first volume and changes of at least VOLUME_REPORT_THRESHOLD
        if (lastVolume == -1 || Math.abs(volume - lastVolume) >= VOLUME_REPORT_THRESHOLD) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "local_id", getLocalId());
            JsonUtils.put(jsonObject, "volume", volume);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume, jsonObject.toString()));
            lastVolume = volume;
        }
    }

    @Override
    public float getVolumeLevel() {
        // Reports the query only on the first call for each track instance; later calls just read
        // the level.
        if (!volumeLevelQueried) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.GetVolumeLevel));
            volumeLevelQueried = true;
        }
        return audioSource.getVolumeLevel();
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, jsonObject.toString()));

        // Null detaches the held listener. A non-null listener replaces the previous one, so at
        // most one is attached to the source.
        if (listener == null) {
            audioSource.removeAudioFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            if (audioFrameListener != null) {
                audioSource.removeAudioFrameListener(audioFrameListener);
            }
            audioFrameListener = listener;
            audioSource.addAudioFrameListener(listener);
        }
    }

    @Override
    public void destroy() {
        if (audioSource != null) {
            // Detaches the frame listener from the source before the base class destroys the
            // track.
            if (audioFrameListener != null) {
                audioSource.removeAudioFrameListener(audioFrameListener);
                audioFrameListener = null;
            }
        }
        super.destroy();
    }
}
