/*
 * Tests the microphone track, with capture driven by the Microphone helper and playback watched
 * through ShadowAudioTrack's data listener. The helper feeds sample frames through Robolectric's
 * AudioRecord shadow and blocks until each frame has been captured. Covered are the recording
 * format, engine delivery after setNativeFrameObserver, volume scaling with clamping to 16-bit,
 * the reported peak level, listener replacement, usage events, a recording failure, the mixer and
 * ear monitor.
 */
package com.qiniu.droid.rtc.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.qiniu.droid.rtc.core.StandInEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneAudioTrackImplTest {
    private final Calls calls = new Calls();

    @Test
    public void initRecordsAndPlaysInTheConfiguredFormatUntilDestroy() throws Exception {
        List<AudioTrack> speakers = new ArrayList<>();
        // Collects every AudioTrack that gets data written, so the speaker opened for mixed output
        // can be inspected.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> speakers.add(audioTrack));
        MicrophoneAudioTrackImpl track = Microphone.track(16000, 2);
        // The first feed must finish before the assertions, because Microphone.record is only
        // assigned inside a read.
        Microphone.feed((short) 1, (short) 2);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, Microphone.record.getAudioSource());
        assertEquals(16000, Microphone.record.getSampleRate());
        assertEquals(2, Microphone.record.getChannelCount());

        // A mixed frame in the configured 16 kHz stereo format should open a speaker AudioTrack in
        // that same format and start it playing.
        track.OnMixedAudioFrameAvailable(ByteBuffer.wrap(new byte[4]), 4, 2, 16000, 2);
        AudioTrack speaker = speakers.get(0);
        assertEquals(16000, speaker.getSampleRate());
        assertEquals(2, speaker.getChannelCount());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, speaker.getPlayState());

        // Destroy releases both the recorder and the speaker, leaving each one uninitialized.
        track.destroy();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, Microphone.record.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.getState());
        assertFalse(track.isValid());
    }

    @Test
    public void capturedFramesReachTheEngineOnceItSetAnObserver() throws Exception {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        // This frame arrives before any observer is set and is not counted. Only the frame after
        // setNativeFrameObserver gives audioFrames=1.
        Microphone.feed((short) 1);
        track.setNativeFrameObserver(track.getNativeTrack());
        Microphone.feed((short) 2);
        assertTrue(StandInEngine.describe(track.getNativeTrack()).contains("audioFrames=1"));
        track.destroy();
    }

    @Test
    public void volumeScalesSamplesAndIsReportedByStep() throws Exception {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        track.setAudioFrameListener(calls);
        // At a volume of 0.5, 1000 becomes 500 and -2000 becomes -1000.
        track.setVolume(0.5);
        Microphone.feed((short) 1000, (short) -2000);
        // A volume of 11 is not applied: the next frame still comes out halved, 1000 becoming 500.
        track.setVolume(11);
        Microphone.feed((short) 1000);
        // At a volume of 4, 10000 becomes 40000 and is clamped to 32767, while -10000 is clamped
        // to -32768.
        track.setVolume(4);
        Microphone.feed((short) 10000, (short) -10000);
        assertEquals(List.of("audio [500, -1000]", "audio [500]", "audio [32767, -32768]"), calls);

        // A volume of 1.0 is reported inside the escaped params JSON. A later 1.2 produces no new
        // event, but 1.25 does.
        track.setVolume(1.0);
        assertTrue(StandInEngine.lastEvent().contains("\\\"volume\\\":1}"));
        track.setVolume(1.2);
        assertFalse(StandInEngine.lastEvent().contains("1.2"));
        track.setVolume(1.25);
        assertTrue(StandInEngine.lastEvent().contains("1.25"));
        track.destroy();
    }

    @Test
    public void volumeLevelIsThePeakOfTheLatestFrameAndReportedOnce() throws Exception {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        // The peak magnitude is 16384, and 16384 / 32768 gives the level 0.5.
        Microphone.feed((short) 8192, (short) -16384);
        assertEquals(0.5f, track.getVolumeLevel(), 1e-6);
        assertTrue(StandInEngine.lastEvent().contains("GetVolumeLevel"));
        // After doubling, the sample 100 peaks at 200. The last event is still SetVolume, which
        // shows the second level read was not reported again.
        track.setVolume(2);
        Microphone.feed((short) 100);
        assertEquals(200 / 32768f, track.getVolumeLevel(), 1e-6);
        assertTrue(StandInEngine.lastEvent().contains("SetVolume"));
        track.destroy();
    }

    @Test
    public void oneAudioFrameListenerAtATime() throws Exception {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        Calls second = new Calls();
        track.setAudioFrameListener(calls);
        Microphone.feed((short) 1);
        // The new listener replaces the old one, so frame 2 reaches only the second list. Setting
        // null leaves frame 3 with no listener.
        track.setAudioFrameListener(second);
        Microphone.feed((short) 2);
        track.setAudioFrameListener(null);
        Microphone.feed((short) 3);
        assertEquals(List.of("audio [1]"), calls);
        assertEquals(List.of("audio [2]"), second);
        track.destroy();
    }

    @Test
    public void usageEventsReachTheEngine() {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        track.setAudioFrameListener(null);
        // The exact event has the api name and a params string that itself holds escaped JSON.
        assertEquals("{\"api\":\"SetAudioFrameListener\",\"params\":\"{\\\"valid_listener\\\":false}\"}", StandInEngine.lastEvent());
        track.destroy();
    }

    @Test
    public void microphoneFailureReachesTheListener() {
        // A sample rate of 1 makes recording fail during init, before any listener is set. Yet the
        // listener set afterwards gets the error as its first entry.
        MicrophoneAudioTrackImpl broken = Microphone.track(1, 1);
        broken.setMicrophoneEventListener(calls);
        assertTrue(calls.get(0).startsWith("error recording cannot start"));
        assertTrue(StandInEngine.lastEvent().contains("SetMicrophoneEventListener"));
        broken.destroy();
    }

    @Test
    public void legacyMixerAndEarMonitor() {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        // A null file name returns no mixer but still logs CreateAudioMixer, while a file name
        // returns a mixer.
        assertNull(track.createAudioMixer(null, null));
        assertTrue(StandInEngine.lastEvent().contains("CreateAudioMixer"));
        assertNotNull(track.createAudioMixer("music.wav", null));
        track.setEarMonitorEnabled(true);
        assertTrue(track.isEarMonitorEnabled());
        track.destroy();
        // Destroy turns the ear monitor off.
        assertFalse(track.isEarMonitorEnabled());
    }
}
