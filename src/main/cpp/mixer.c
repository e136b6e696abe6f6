/* native-lib: the mixer that renders both decks into the output. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define MAX_MIXERS 8
static Mixer *mixers[MAX_MIXERS];

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_Mixer_nativeCreateHandle(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&engine_lock);
    Mixer *mixer = NULL;
    for (int i = 0; i < MAX_MIXERS && mixer == NULL; i++) {
        if (mixers[i] == NULL) mixer = mixers[i] = calloc(1, sizeof(Mixer));
    }
    pthread_mutex_unlock(&engine_lock);
    return (jlong) (intptr_t) mixer;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Mixer_nativeSetLeftInput(JNIEnv *env, jclass clazz,
        jlong handle, jlong track) {
    Mixer *mixer = (Mixer *) (intptr_t) handle;
    if (mixer == NULL) return;
    pthread_mutex_lock(&engine_lock);
    mixer->left = (Track *) (intptr_t) track;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Mixer_nativeSetRightInput(JNIEnv *env, jclass clazz,
        jlong handle, jlong track) {
    Mixer *mixer = (Mixer *) (intptr_t) handle;
    if (mixer == NULL) return;
    pthread_mutex_lock(&engine_lock);
    mixer->right = (Track *) (intptr_t) track;
    pthread_mutex_unlock(&engine_lock);
}

/* Called with engine_lock held, before a track is freed. */
void mixer_forget_track(Track *track) {
    for (int i = 0; i < MAX_MIXERS; i++) {
        if (mixers[i] == NULL) continue;
        if (mixers[i]->left == track) mixers[i]->left = NULL;
        if (mixers[i]->right == track) mixers[i]->right = NULL;
    }
}

/*
 * One deck: it advances at its speed (the linked vinyl's, a hand-driven one, or its target), wraps
 * inside its loop, and runs through its filter chain and its volume.
 */
static void render_track(Track *t, float *out, int frames, int outRate) {
    double step = (double) t->sampleRate / outRate;
    for (int i = 0; i < frames; i++) {
        double speed;
        if (t->vinyl != NULL) {
            speed = vinyl_speed(t->vinyl);
        } else if (t->instantFrames > 0) {
            t->instantFrames--;
            speed = t->instantSpeed;
        } else {
            speed = t->targetSpeed;
        }
        long p = (long) floor(t->position);
        float frac = (float) (t->position - p), left = 0, right = 0;
        if (p >= 0 && p + 1 < t->frames) {
            left = t->samples[2 * p] * (1 - frac) + t->samples[2 * p + 2] * frac;
            right = t->samples[2 * p + 1] * (1 - frac) + t->samples[2 * p + 3] * frac;
        }
        filter_process(t->filter, &left, &right);
        out[2 * i] += (float) (left * t->volume);
        out[2 * i + 1] += (float) (right * t->volume);
        t->position += speed * step;
        double loopStart = t->loopStart * t->sampleRate, loopEnd = t->loopEnd * t->sampleRate;
        if (t->loopEnabled && isfinite(loopEnd) && loopEnd > loopStart) {
            if (speed > 0 && t->position >= loopEnd) t->position -= loopEnd - loopStart;
            else if (speed < 0 && t->position < loopStart) t->position += loopEnd - loopStart;
        }
        if (t->position < 0) t->position = 0;
        if (t->position > t->capacity) t->position = t->capacity;
    }
}

void mixer_render(Mixer *mixer, float *out, int frames, int sampleRate) {
    memset(out, 0, sizeof(float) * 2 * frames);
    pthread_mutex_lock(&engine_lock);
    if (mixer->left != NULL) render_track(mixer->left, out, frames, sampleRate);
    if (mixer->right != NULL) render_track(mixer->right, out, frames, sampleRate);
    pthread_mutex_unlock(&engine_lock);
}
