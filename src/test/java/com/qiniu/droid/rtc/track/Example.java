/*
 * Walks through a microphone track, a camera track and a remote track in order, printing each
 * result and each app callback. The microphone part scales fed samples and plays a mixed frame to
 * the speaker. It then drives a music mixer and an effect mixer before destroying the track. The
 * main looper is idled where posted callbacks must arrive. Nothing is asserted; the printed output
 * is the result.
 */
package com.qiniu.droid.rtc.track;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.core.StandInEngine;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The library used as an app uses it, on Robolectric, with the native engine's stand-in doing the
 * engine's and the room's part. Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** The app's listener: prints each call. */
    private final Calls app = new Calls() {
        // Prints each call as it arrives, then keeps it as Calls does.
        @Override
        public boolean add(String call) {
            System.out.println("  app got: " + call);
            return super.add(call);
        }
    };

    private static void print(Object line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        print("microphone track:");
        MicrophoneAudioTrackImpl microphone = Microphone.track(48000, 1);
        long handle = microphone.getNativeTrack();
        microphone.setNativeFrameObserver(handle);
        microphone.setAudioFrameListener(app);
        // Set before feeding, so the fed samples are scaled by 2.
        microphone.setVolume(2);
        Microphone.feed((short) 1000, (short) -3000);
        microphone.setEarMonitorEnabled(true);
        print("volume level " + microphone.getVolumeLevel() + ", ear monitor " + microphone.isEarMonitorEnabled()
                + ", legacy mixer " + microphone.createAudioMixer("music.wav", null));
        // Robolectric's shadow AudioTrack reports the bytes written for playback, and they are
        // printed here.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> print("speaker played " + data.length + " bytes"));
        microphone.OnMixedAudioFrameAvailable(ByteBuffer.wrap(new byte[4]), 4, 1, 48000, 2);

        String music = AudioMixersTest.wav(3000);
        // The file's length is 3000 ms at 16 bytes a millisecond, as AudioMixersTest.wav writes
        // it.
        print("music of " + RTCAudioMusicMixer.getDuration(music) + " ms: start, seek to 1200, pause");
        QNAudioMusicMixer musicMixer = microphone.createAudioMusicMixer(music, app);
        musicMixer.start();
        musicMixer.seekTo(1200);
        musicMixer.pause();
        // The state callbacks from start and pause arrive only here.
        shadowOf(getMainLooper()).idle();
        print("position " + musicMixer.getCurrentPosition() + " ms");
        QNAudioEffectMixer effects = microphone.createAudioEffectMixer(app);
        effects.createAudioEffect(1, music);
        // Effect 9 was never created, so its start prints false.
        print("effect 1 started " + effects.start(1) + ", effect 9 started " + effects.start(9));
        print("engine: " + StandInEngine.describe(handle));
        microphone.destroy();
        // Shows what the engine holds once destroy has run.
        print("destroyed, engine: " + StandInEngine.describe(handle));

        print("camera track, played in a QNSurfaceView (webrtc logs the frame that reaches it):");
        LocalVideoTrackImpl camera = StandInEngine.createTrack(LocalVideoTrackImpl.class, "alice", "camera", true);
        RTCVideoTrackSource source = new RTCVideoTrackSource();
        camera.setVideoSource(source);
        camera.setNativeFrameObserver(camera.getNativeTrack());
        camera.play(new QNSurfaceView(RuntimeEnvironment.getApplication()));
        camera.setVideoFrameListener(app);
        // Pushes one frame into the source, as a capturer would.
        source.onFrame(LocalVideoTrackImplTest.frame());
        camera.sendSEI("hello", 2);
        print("engine: " + StandInEngine.describe(camera.getNativeTrack()));
        camera.destroy();

        print("remote track, subscribed and muted by the room:");
        RemoteTrackImpl remote = StandInEngine.createTrack(RemoteTrackImpl.class, "bob", "camera", true);
        StandInEngine.setSubscribed(remote.getNativeTrack(), true);
        remote.setTrackInfoChangedListener(app);
        // Set after the listener is attached, so the listener hears the change in mute state.
        StandInEngine.setMuted(remote.getNativeTrack(), true);
        // The mute callback arrives only when the main looper runs.
        shadowOf(getMainLooper()).idle();
        print(remote + " subscribed " + remote.isSubscribed());
        remote.destroy();
        print("last usage event: " + StandInEngine.lastEvent());
    }
}
