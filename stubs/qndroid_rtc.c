/*
 * Stand-in for the native engine, which can't be had here: the native methods of the project and
 * of stubs/java's StandInEngine on plain state. It plays and mixes nothing, so onFinished, onMixing
 * and onError only come from a real engine. Handles are pointers to the structs below.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* States in the order of QNAudioMusicMixerState; a move from a mask of states: FROM_*. */
enum { IDLE, PLAYING, PAUSED, STOPPED, FROM_ANY = 15, FROM_PLAYING = 2, FROM_PAUSED = 4, FROM_ACTIVE = 6 };
static const char *STATE_NAMES[] = { "IDLE", "MIXING", "PAUSED", "STOPPED" };

typedef struct {
    char *userId, *trackId, *sei;
    jboolean video, muted, subscribed, earMonitor;
    int seiRepeatCount, musicMixers, effectMixers, effects;
    long audioFrames, videoFrames;
    jobject java, infoListener;
} Track;

typedef struct {
    Track *track;
    jobject listener;
    int state, cycles;
    float volume;
    jlong startPosition, position, duration;
} MusicMixer;

typedef struct Effect {
    int id, state;
    float volume;
    struct Effect *next;
} Effect;

typedef struct {
    Track *track;
    Effect *effects;
} EffectMixer;

static char *lastEvent;

#define TRACK(h) ((Track *) (intptr_t) (h))
#define MUSIC(h) ((MusicMixer *) (intptr_t) (h))
#define EFFECTS(h) ((EffectMixer *) (intptr_t) (h))
#define REF(h) ((jobject) (intptr_t) (h))
#define HANDLE(p) ((jlong) (intptr_t) (p))
#define CAT(a, b) a##_##b
#define XCAT(a, b) CAT(a, b)
/* Java_com_qiniu_droid_rtc_<package>_<Class>_<method>; all of them are static */
#define J(ret, cls, name) JNIEXPORT ret JNICALL XCAT(XCAT(Java_com_qiniu_droid_rtc, cls), name)(JNIEnv *env, jclass clazz
#define MIC track_MicrophoneAudioTrackImpl
#define MIXER renderer_audio_RTCAudioMusicMixer
#define EFFECT renderer_audio_RTCAudioEffectMixer
#define ENGINE core_StandInEngine

static char *copy(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static void callVoid(JNIEnv *env, jobject target, const char *name, const char *signature, ...) {
    if (target == NULL) return;
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, target, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, signature), args);
    va_end(args);
}

static jboolean move(int *state, int from, int to) {
    if (!(from & 1 << *state)) return JNI_FALSE;
    *state = to;
    return JNI_TRUE;
}

static uint32_t le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

/* Duration in ms from a canonical WAV header; -1 when the file is not one. */
static jlong wavDuration(JNIEnv *env, jstring path) {
    unsigned char h[44];
    char *file = copy(env, path);
    FILE *f = file ? fopen(file, "rb") : NULL;
    free(file);
    if (f == NULL) return -1;
    size_t n = fread(h, 1, sizeof h, f);
    fclose(f);
    if (n < sizeof h || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4) || memcmp(h + 36, "data", 4) || le32(h + 28) == 0) return -1;
    return (jlong) le32(h + 40) * 1000 / le32(h + 28);
}

J(jstring, track_TrackImpl, nativeGetUserID), jlong t) { return (*env)->NewStringUTF(env, TRACK(t)->userId); }
J(jstring, track_TrackImpl, nativeGetTrackID), jlong t) { return (*env)->NewStringUTF(env, TRACK(t)->trackId); }
J(jboolean, track_TrackImpl, nativeIsVideo), jlong t) { return TRACK(t)->video; }
J(jboolean, track_TrackImpl, nativeIsMuted), jlong t) { return TRACK(t)->muted; }
J(void, MIC, nativeSetEarMonitorEnabled), jlong t, jboolean enabled) { TRACK(t)->earMonitor = enabled; }
J(jboolean, MIC, nativeIsEarMonitorEnabled), jlong t) { return TRACK(t)->earMonitor; }
J(jboolean, track_RemoteTrackImpl, nativeIsSubscribed), jlong t) { return TRACK(t)->subscribed; }

/* A track's frame observer is the track itself. */
J(void, MIC, nativeOnAudioFrameCaptured), jlong observer, jobject data, jint sampleCount, jint chanCount, jint sampleRate, jint samplePerChannel) {
    TRACK(observer)->audioFrames++;
}

J(void, media_RTCVideoTrackSource, nativeOnFrameCaptured), jlong observer, jobject frame) { TRACK(observer)->videoFrames++; }

J(void, track_LocalVideoTrackImpl, nativeSendSEI), jlong t, jstring msg, jbyteArray uuid, jint repeatCount) {
    free(TRACK(t)->sei);
    TRACK(t)->sei = copy(env, msg);
    TRACK(t)->seiRepeatCount = repeatCount;
}

/* Listener handles are global refs. */
J(jlong, track_RemoteTrackImpl, nativeSetInfoChangedListener), jlong t, jobject listener) {
    return HANDLE(TRACK(t)->infoListener = (*env)->NewGlobalRef(env, listener));
}

J(void, track_RemoteTrackImpl, nativeUnSetInfoChangedListener), jlong t, jlong listener) {
    if (TRACK(t)->infoListener == REF(listener)) TRACK(t)->infoListener = NULL;
    (*env)->DeleteGlobalRef(env, REF(listener));
}

J(void, core_QNRTCNative, nativeReportPlatformEvent), jint type, jstring event) {
    free(lastEvent);
    lastEvent = copy(env, event);
}

J(jlong, MIC, nativeCreateAudioMusicMixer), jlong t, jstring path, jobject listener) {
    MusicMixer *m = calloc(1, sizeof *m);
    m->track = TRACK(t);
    m->listener = (*env)->NewGlobalRef(env, listener);
    m->volume = 1;
    m->duration = wavDuration(env, path);
    m->track->musicMixers++;
    callVoid(env, m->track->java, "OnNativeAudioMusicMixerListenerSet", "(J)V", HANDLE(m->listener));
    return HANDLE(m);
}

J(void, MIC, nativeDestroyAudioMusicMixer), jlong t, jlong mixer, jlong listener) {
    TRACK(t)->musicMixers--;
    free(MUSIC(mixer));
    if (listener) (*env)->DeleteGlobalRef(env, REF(listener));
}

J(jlong, MIXER, nativeGetDuration), jstring path) { return wavDuration(env, path); }

/* Moves the mixer's state, calling onStateChanged when it changes. */
static jboolean musicMove(JNIEnv *env, jlong mixer, int from, int to) {
    MusicMixer *m = MUSIC(mixer);
    int before = m->state;
    if (!move(&m->state, from, to)) return JNI_FALSE;
    if (before != to) {
        const char *type = "Lcom/qiniu/droid/rtc/QNAudioMusicMixerState;";
        jclass states = (*env)->FindClass(env, "com/qiniu/droid/rtc/QNAudioMusicMixerState");
        jobject state = (*env)->GetStaticObjectField(env, states, (*env)->GetStaticFieldID(env, states, STATE_NAMES[to], type));
        callVoid(env, m->listener, "onStateChanged", "(Lcom/qiniu/droid/rtc/QNAudioMusicMixerState;)V", state);
    }
    return JNI_TRUE;
}

J(jboolean, MIXER, nativeStart), jlong mixer, jint cycles) {
    if (MUSIC(mixer)->duration <= 0) return JNI_FALSE;
    MUSIC(mixer)->cycles = cycles;
    MUSIC(mixer)->position = MUSIC(mixer)->startPosition;
    return musicMove(env, mixer, FROM_ANY, PLAYING);
}

J(jboolean, MIXER, nativeStop), jlong mixer) { return musicMove(env, mixer, FROM_ACTIVE, STOPPED); }
J(jboolean, MIXER, nativePause), jlong mixer) { return musicMove(env, mixer, FROM_PLAYING, PAUSED); }
J(jboolean, MIXER, nativeResume), jlong mixer) { return musicMove(env, mixer, FROM_PAUSED, PLAYING); }

J(jboolean, MIXER, nativeSeekTo), jlong mixer, jlong position) {
    if (position < 0 || position > MUSIC(mixer)->duration) return JNI_FALSE;
    MUSIC(mixer)->position = position;
    return JNI_TRUE;
}

J(void, MIXER, nativeSetMixingVolume), jlong mixer, jfloat volume) { MUSIC(mixer)->volume = volume; }
J(jfloat, MIXER, nativeGetMixingVolume), jlong mixer) { return MUSIC(mixer)->volume; }
J(void, MIXER, nativeSetStartPosition), jlong mixer, jlong position) { MUSIC(mixer)->startPosition = position; }
J(jlong, MIXER, nativeGetStartPosition), jlong mixer) { return MUSIC(mixer)->startPosition; }
J(jlong, MIXER, nativeGetCurrentPosition), jlong mixer) { return MUSIC(mixer)->position; }

J(jlong, MIC, nativeCreateAudioEffectMixer), jlong t, jobject listener) {
    EffectMixer *m = calloc(1, sizeof *m);
    m->track = TRACK(t);
    m->track->effectMixers++;
    callVoid(env, m->track->java, "OnNativeAudioEffectMixerListenerSet", "(J)V", HANDLE((*env)->NewGlobalRef(env, listener)));
    return HANDLE(m);
}

/* Effects left in the mixer are freed with it, but stay counted in the track's effects. */
J(void, MIC, nativeDestroyAudioEffectMixer), jlong t, jlong mixer, jlong listener) {
    for (Effect *e = EFFECTS(mixer)->effects, *next; e; e = next) {
        next = e->next;
        free(e);
    }
    free(EFFECTS(mixer));
    TRACK(t)->effectMixers--;
    if (listener) (*env)->DeleteGlobalRef(env, REF(listener));
}

J(jlong, EFFECT, nativeCreateAudioEffect), jlong mixer, jint id, jstring path) {
    Effect *e = calloc(1, sizeof *e);
    e->id = id;
    e->volume = 1;
    e->next = EFFECTS(mixer)->effects;
    EFFECTS(mixer)->effects = e;
    EFFECTS(mixer)->track->effects++;
    return HANDLE(e);
}

J(void, EFFECT, nativeDestroyAudioEffect), jlong mixer, jlong effect) {
    for (Effect **e = &EFFECTS(mixer)->effects; *e; e = &(*e)->next) {
        if (HANDLE(*e) == effect) {
            *e = (*e)->next;
            free(REF(effect));
            EFFECTS(mixer)->track->effects--;
            return;
        }
    }
}

/* Moves each effect with this id, or every effect when all is set; tells whether any moved. */
static jboolean effectMove(jlong mixer, jint id, int all, int from, int to) {
    jboolean moved = JNI_FALSE;
    for (Effect *e = EFFECTS(mixer)->effects; e; e = e->next) {
        if (all || e->id == id) moved |= move(&e->state, from, to);
    }
    return moved;
}

J(jboolean, EFFECT, nativeStart), jlong mixer, jint id) { return effectMove(mixer, id, 0, FROM_ANY, PLAYING); }
J(jboolean, EFFECT, nativeStop), jlong mixer, jint id) { return effectMove(mixer, id, 0, FROM_ACTIVE, STOPPED); }
J(jboolean, EFFECT, nativePause), jlong mixer, jint id) { return effectMove(mixer, id, 0, FROM_PLAYING, PAUSED); }
J(jboolean, EFFECT, nativeResume), jlong mixer, jint id) { return effectMove(mixer, id, 0, FROM_PAUSED, PLAYING); }
J(jboolean, EFFECT, nativeStopAll), jlong mixer) { return effectMove(mixer, 0, 1, FROM_ACTIVE, STOPPED); }
J(jboolean, EFFECT, nativePauseAll), jlong mixer) { return effectMove(mixer, 0, 1, FROM_PLAYING, PAUSED); }
J(jboolean, EFFECT, nativeResumeAll), jlong mixer) { return effectMove(mixer, 0, 1, FROM_PAUSED, PLAYING); }

/* Nothing is played, so no effect moves past its start. */
J(jlong, EFFECT, nativeGetCurrentPosition), jlong mixer, jint id) { return 0; }

/* Sets the volume of each effect with this id, or of every effect when all is set. */
static void setVolume(jlong mixer, jint id, int all, jfloat volume) {
    for (Effect *e = EFFECTS(mixer)->effects; e; e = e->next) {
        if (all || e->id == id) e->volume = volume;
    }
}

J(void, EFFECT, nativeSetVolume), jlong mixer, jint id, jfloat volume) { setVolume(mixer, id, 0, volume); }
J(void, EFFECT, nativeSetAllEffectVolume), jlong mixer, jfloat volume) { setVolume(mixer, 0, 1, volume); }

J(jfloat, EFFECT, nativeGetVolume), jlong mixer, jint id) {
    for (Effect *e = EFFECTS(mixer)->effects; e; e = e->next) {
        if (e->id == id) return e->volume;
    }
    return 0;
}

/* The engine's and the room's part, for StandInEngine. */
J(jobject, ENGINE, createTrack), jclass type, jstring userId, jstring trackId, jboolean video) {
    Track *t = calloc(1, sizeof *t);
    t->userId = copy(env, userId);
    t->trackId = copy(env, trackId);
    t->video = video;
    jobject track = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "(J)V"), HANDLE(t));
    t->java = (*env)->NewGlobalRef(env, track);
    return track;
}

J(void, ENGINE, setSubscribed), jlong t, jboolean subscribed) { TRACK(t)->subscribed = subscribed; }

J(void, ENGINE, setMuted), jlong t, jboolean muted) {
    TRACK(t)->muted = muted;
    callVoid(env, TRACK(t)->infoListener, "onMuteStateChanged", "(Z)V", muted);
}

J(jstring, ENGINE, describe), jlong handle) {
    Track *t = TRACK(handle);
    char text[1024];
    snprintf(text, sizeof text, "userId=%s trackId=%s video=%d muted=%d subscribed=%d earMonitor=%d sei=%s repeat=%d audioFrames=%ld "
             "videoFrames=%ld musicMixers=%d effectMixers=%d effects=%d infoListener=%d", t->userId, t->trackId, t->video, t->muted,
             t->subscribed, t->earMonitor, t->sei ? t->sei : "", t->seiRepeatCount, t->audioFrames, t->videoFrames,
             t->musicMixers, t->effectMixers, t->effects, t->infoListener != NULL);
    return (*env)->NewStringUTF(env, text);
}

J(jstring, ENGINE, lastEvent)) { return (*env)->NewStringUTF(env, lastEvent ? lastEvent : ""); }
