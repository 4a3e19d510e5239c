package com.qiniu.droid.rtc.track;

import java.util.UUID;

/**
 * A track published from this device; its local id names it in usage events.
 */
public class LocalTrackImpl extends TrackImpl {
    /**
     * Made per wrapper, not by the engine, so two wrappers of one native track get different ids.
     */
    private final String localId = UUID.randomUUID().toString();

    public LocalTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public String getLocalId() {
        return localId;
    }
}
