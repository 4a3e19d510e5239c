/*
 * Tests that a remote track reflects room state that StandInEngine changes for its handle:
 * subscription, mute state and the info listener. Listener calls are posted to the main looper, so
 * the tests idle it before checking what was delivered. After destroy the listener is cut off and
 * the track's getters are cleared.
 */
package com.qiniu.droid.rtc.track;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.qiniu.droid.rtc.core.StandInEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteTrackImplTest {
    /**
     * The track belongs to user "bob", has track id "camera" and is a video track.
     */
    private final RemoteTrackImpl track = StandInEngine.createTrack(RemoteTrackImpl.class, "bob", "camera", true);
    private final long handle = track.getNativeTrack();
    private final Calls first = new Calls();
    private final Calls second = new Calls();

    @Test
    public void remoteTrackFollowsTheRoom() {
        assertFalse(track.isSubscribed());
        StandInEngine.setSubscribed(handle, true);
        assertTrue(track.isSubscribed());
        track.setTrackInfoChangedListener(first);
        // Nothing is delivered until the main looper runs the posted notification.
        StandInEngine.setMuted(handle, true);
        assertTrue(first.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("muted true"), first);
        // The toString output lists the user, track id, video flag and the current mute state.
        assertEquals("[userId: bob, trackId:camera, video:true, mute:true]", track.toString());
    }

    @Test
    public void oneInfoListenerAtATimeAndNoneAfterDestroy() {
        track.setTrackInfoChangedListener(first);
        track.setTrackInfoChangedListener(second);
        // This change is queued for the second listener, and it still arrives after that listener
        // is removed. The later unmute, made while no listener is set, is delivered to nobody.
        StandInEngine.setMuted(handle, true);
        track.setTrackInfoChangedListener(null);
        StandInEngine.setMuted(handle, false);
        track.setTrackInfoChangedListener(first);
        // Setting the first listener and then destroying leaves it with nothing, even for a mute
        // made afterwards.
        track.destroy();
        StandInEngine.setMuted(handle, true);
        shadowOf(getMainLooper()).idle();
        assertTrue(first.isEmpty());
        assertEquals(List.of("muted true"), second);
        assertFalse(track.isSubscribed());
        // After destroy the track reports itself unsubscribed with no user id.
        assertNull(track.getUserID());
        // A second destroy is expected to return without throwing.
        track.destroy();
    }
}
