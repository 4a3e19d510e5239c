/*
 * Usage events for the engine, each turned into JSON by toString. The one event type, APIFired,
 * records which API was called, with optional params.
 */
package com.qiniu.droid.rtc.qos;

import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;

/**
 * A usage event for the engine; toString() is the JSON that it is given.
 */
public class PlatformEvent {
    /**
     * QNRTCNative sends the ordinal, so reordering these constants changes the number the engine
     * receives.
     */
    public enum PlatformEventType {
        APIFired
    }

    public static class EventAPIFired extends PlatformEvent {
        public enum API {
            CreateAudioMixer, GetVolumeLevel, Play, SetAudioFrameListener, SetMicrophoneEventListener, SetVideoFrameListener, SetVolume
        }

        private final API api;
        private final String params;

        public EventAPIFired(API api) {
            this(api, null);
        }

        public EventAPIFired(API api, String params) {
            this.api = api;
            this.params = params;
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "api", api.name());
            // With params null, JSONObject.put removes the key, so the JSON then holds only api.
            JsonUtils.put(jsonObject, "params", params);
            return jsonObject.toString();
        }
    }
}
