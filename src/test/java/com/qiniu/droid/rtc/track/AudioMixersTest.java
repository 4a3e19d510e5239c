/*
 * Tests the music and effect mixers of a microphone track against StandInEngine on Robolectric.
 * Mixer calls return at once, but listener callbacks are posted to the main looper. So each test
 * checks that the call list is empty, idles the looper, then checks the order of the calls. The
 * tests also check that the engine holds one music mixer per track and that destroy frees mixers
 * and effects in the engine. They then check that mixers refuse work afterwards.
 */
package com.qiniu.droid.rtc.track;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.core.StandInEngine;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioMixersTest {
    private final Calls calls = new Calls();

    /** A silent WAV file, 8 kHz mono 16-bit, of the given length. */
    static String wav(int milliseconds) throws Exception {
        // 8000 samples a second at 2 bytes each is 16 bytes per millisecond, so 2000 ms needs
        // 32000 data bytes.
        int size = milliseconds * 16;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: the RIFF size is 36 plus the data size, then a 16-byte PCM fmt chunk
        // (format 1, one channel, 8000 Hz, 16000 bytes a second, block 2, 16 bits), then the data
        // chunk's size. The data bytes are left at zero.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        // Written to a temporary file, because mixers take a path.
        File file = File.createTempFile("music", ".wav");
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }

    @Test
    public void musicMixerPlaysAFileAndReportsItsStatesOnTheMainLooper() throws Exception {
        String path = wav(2000);
        // 32000 data bytes at 16000 bytes a second is 2000 ms.
        assertEquals(2000, RTCAudioMusicMixer.getDuration(path));
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        QNAudioMusicMixer mixer = track.createAudioMusicMixer(path, calls);
        // Set before start, so playback begins at 500 ms.
        mixer.setStartPosition(500);
        mixer.setMixingVolume(0.3f);
        assertTrue(mixer.start(2));
        assertEquals(500, mixer.getCurrentPosition());
        assertTrue(mixer.pause());
        assertTrue(mixer.resume());
        assertTrue(mixer.seekTo(1500));
        assertTrue(mixer.stop());
        // None of the calls above has reported anything yet; the states are waiting on the main
        // looper.
        assertTrue(calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        // pause and resume each report a state, but seekTo reports none.
        assertEquals(List.of("MIXING", "PAUSED", "MIXING", "STOPPED"), calls);
        // The seeked position is kept after stop.
        assertEquals(1500, mixer.getCurrentPosition());
        assertEquals(500, mixer.getStartPosition());
        assertEquals(0.3f, mixer.getMixingVolume(), 0);
        track.destroy();
    }

    @Test
    public void oneMusicMixerPerTrackAndNoneAfterDestroy() throws Exception {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        long handle = track.getNativeTrack();
        QNAudioMusicMixer first = track.createAudioMusicMixer(wav(1000), null);
        QNAudioMusicMixer second = track.createAudioMusicMixer(wav(1000), null);
        // The first mixer fails to start, the second starts, and the engine holds one music mixer.
        assertFalse(first.start());
        assertTrue(second.start());
        assertTrue(StandInEngine.describe(handle).contains("musicMixers=1"));
        track.destroy();
        // After destroy the engine holds no music mixer, the old mixer refuses to pause, and no
        // new mixer is made.
        assertTrue(StandInEngine.describe(handle).contains("musicMixers=0"));
        assertFalse(second.pause());
        assertNull(track.createAudioMusicMixer(wav(1000), null));
    }

    @Test
    public void effectsPlayByIdAndAreDestroyedWithTheTrack() throws Exception {
        MicrophoneAudioTrackImpl track = Microphone.track(48000, 1);
        long handle = track.getNativeTrack();
        QNAudioEffectMixer mixer = track.createAudioEffectMixer(calls);
        mixer.createAudioEffect(1, wav(100));
        mixer.createAudioEffect(2, wav(100));
        assertTrue(mixer.start(1));
        // Effect 3 was never created, so it cannot start.
        assertFalse(mixer.start(3));
        assertTrue(mixer.pause(1));
        // Effect 2 was never started, so it cannot resume.
        assertFalse(mixer.resume(2));
        assertTrue(mixer.resume(1));
        mixer.setVolume(1, 0.5f);
        assertEquals(0.5f, mixer.getVolume(1), 0);
        mixer.setAllEffectsVolume(0.2f);
        // setAllEffectsVolume overrides the volume set earlier for effect 1.
        assertEquals(0.2f, mixer.getVolume(1), 0);
        assertTrue(mixer.pauseAll());
        assertTrue(mixer.stopAll());
        // Nothing is left to stop, so the second stopAll returns false.
        assertFalse(mixer.stopAll());

        // the engine calls back on a thread of its own
        Thread engine = new Thread(() -> ((RTCAudioEffectMixer) mixer).onFinished(2));
        engine.start();
        engine.join();
        // A callback from another thread is posted rather than delivered on that thread.
        assertTrue(calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("finished 2"), calls);

        // A second effect mixer, so the test checks that destroy frees every effect mixer and its
        // effects.
        track.createAudioEffectMixer(null);
        track.destroy();
        assertTrue(StandInEngine.describe(handle).contains("effectMixers=0 effects=0"));
        // Effects refuse to start once the track is destroyed.
        assertFalse(mixer.start(1));
    }
}
