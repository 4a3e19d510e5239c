/*
 * Checks that frames pushed into an RTCVideoTrackSource go to the view that play() last attached,
 * to the video frame listener, and to the engine once a native frame observer handle is set, and
 * that destroy() stops all of these. The two views wrap onFrame so that each one appends a tag to
 * the shared Calls list before it renders. Engine state is read back through
 * StandInEngine.describe(handle) and lastEvent().
 */
package com.qiniu.droid.rtc.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.core.StandInEngine;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoTrackImplTest {
    private final RTCVideoTrackSource source = new RTCVideoTrackSource();
    /**
     * The track belongs to user "alice", has track id "camera" and is a video track. Its handle is
     * read once here, so the third test can still query the engine after destroy().
     */
    private final LocalVideoTrackImpl track = StandInEngine.createTrack(LocalVideoTrackImpl.class, "alice", "camera", true);
    private final long handle = track.getNativeTrack();
    private final Calls shown = new Calls();
    /**
     * This view appends "surface" before rendering, so the list records which view each frame
     * reached.
     */
    private final QNSurfaceView surfaceView = new QNSurfaceView(RuntimeEnvironment.getApplication()) {
        @Override
        public void onFrame(VideoFrame frame) {
            shown.add("surface");
            super.onFrame(frame);
        }
    };
    private final QNTextureView textureView = new QNTextureView(RuntimeEnvironment.getApplication()) {
        @Override
        public void onFrame(VideoFrame frame) {
            shown.add("texture");
            super.onFrame(frame);
        }
    };

    /** A camera frame: a 2x2 I420 image. */
    static VideoFrame frame() {
        // The Y plane is 4 bytes with stride 2. The U and V planes are 1 byte each with stride 1,
        // because chroma is halved in both dimensions. There is no release callback, and rotation
        // and timestamp are both 0.
        return new VideoFrame(JavaI420Buffer.wrap(2, 2, ByteBuffer.allocateDirect(4), 2,
                ByteBuffer.allocateDirect(1), 1, ByteBuffer.allocateDirect(1), 1, null), 0, 0);
    }

    @Test
    public void playShowsCapturedFramesInTheView() {
        track.setVideoSource(source);
        track.play(surfaceView);
        source.onFrame(frame());
        // Switching views sends the second frame only to the texture view. play(null) then
        // detaches the view, so the third frame is shown nowhere and the list holds exactly two
        // entries.
        track.play(textureView);
        source.onFrame(frame());
        track.play(null);
        source.onFrame(frame());
        assertEquals(List.of("surface", "texture"), shown);
        assertTrue(StandInEngine.lastEvent().contains("Play"));
    }

    @Test
    public void framesReachTheListenerAndTheEngine() {
        track.setVideoSource(source);
        // The same list now serves as the frame listener and should get one "video 2x2" entry for
        // the 2x2 frame.
        track.setVideoFrameListener(shown);
        assertTrue(StandInEngine.lastEvent().contains("SetVideoFrameListener"));
        // The track's own handle is used as the native observer, so describe() counts the
        // delivered frame as videoFrames=1.
        track.setNativeFrameObserver(handle);
        source.onFrame(frame());
        assertEquals(List.of("video 2x2"), shown);
        assertTrue(StandInEngine.describe(handle).contains("videoFrames=1"));
    }

    @Test
    public void seiReachesTheEngineUntilDestroy() {
        track.setVideoSource(source);
        track.sendSEI("hello", 3);
        assertTrue(StandInEngine.describe(handle).contains("sei=hello repeat=3"));
        track.play(surfaceView);
        track.setVideoFrameListener(shown);
        track.setNativeFrameObserver(handle);
        // After destroy, the second SEI and the frame are dropped. The engine keeps only the first
        // SEI with zero frames, and neither the listener nor the view records anything.
        track.destroy();
        track.sendSEI("bye", 1);
        source.onFrame(frame());
        assertTrue(StandInEngine.describe(handle).contains("sei=hello repeat=3 audioFrames=0 videoFrames=0"));
        assertTrue(shown.isEmpty());
        assertFalse(track.isValid());
    }
}
