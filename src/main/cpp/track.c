/* native-lib: tracks: samples, meters, the cache file, playback state and tempo analysis. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
Track *all_tracks = NULL;

void mixer_forget_track(Track *track);

static Track *track_of(jlong handle) {
    return (Track *) (intptr_t) handle;
}

/* Low, mid and high band colours of the meters (RGBA). */
static const unsigned char band_colours[3][4] = {
    {0xE0, 0x5A, 0x2F, 0xFF}, {0x4C, 0xAF, 0x50, 0xFF}, {0x21, 0x96, 0xF3, 0xFF}
};

/* One meter row: a centred bar as wide as the band's peak. */
static void draw_row(unsigned char *meter, long row, float peak, int band) {
    int width = (int) (peak * METER_WIDTH);
    if (width > METER_WIDTH) width = METER_WIDTH;
    int start = (METER_WIDTH - width) / 2;
    unsigned char *pixel = meter + row * METER_WIDTH * 4;
    for (int x = 0; x < METER_WIDTH; x++, pixel += 4) {
        if (x >= start && x < start + width) memcpy(pixel, band_colours[band], 4);
        else memset(pixel, 0, 4);
    }
}

/* Splits the new frames into three bands and draws each finished column's peaks. */
static void update_meters(Track *t, int flush) {
    float lowAlpha = 1.0f - expf(-2.0f * (float) M_PI * 250.0f / t->sampleRate);
    float highAlpha = 1.0f - expf(-2.0f * (float) M_PI * 3000.0f / t->sampleRate);
    for (long f = t->meteredFrames; f < t->frames; f++) {
        float x = (t->samples[2 * f] + t->samples[2 * f + 1]) * .5f;
        t->bandState[0] += lowAlpha * (x - t->bandState[0]);
        t->bandState[1] += highAlpha * (x - t->bandState[1]);
        float bands[3] = {t->bandState[0], t->bandState[1] - t->bandState[0], x - t->bandState[1]};
        for (int b = 0; b < 3; b++) {
            if (fabsf(bands[b]) > t->peaks[b]) t->peaks[b] = fabsf(bands[b]);
        }
        if ((f + 1) % t->samplesPerColumn == 0 || (flush && f + 1 == t->frames)) {
            long row = f / t->samplesPerColumn;
            for (int b = 0; b < 3; b++) {
                if (row < t->meterRows) draw_row(t->meters[b], row, t->peaks[b], b);
                /* a small row is as wide as the widest of its 64 rows */
                if (t->peaks[b] > t->smallPeaks[b]) t->smallPeaks[b] = t->peaks[b];
                if (row / SMALL_METER_ROWS < t->smallRows) draw_row(t->smallMeters[b], row / SMALL_METER_ROWS, t->smallPeaks[b], b);
                if ((row + 1) % SMALL_METER_ROWS == 0) t->smallPeaks[b] = 0;
                t->peaks[b] = 0;
            }
        }
    }
    t->meteredFrames = t->frames;
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_Track_nativeNewTrack(JNIEnv *env, jobject thiz,
        jlong maximumSamples, jint sampleRate, jint numChannels, jint samplesPerColumn, jboolean doAnalysis) {
    if (maximumSamples <= 0 || sampleRate <= 0 || numChannels <= 0 || samplesPerColumn <= 0) return 0;
    Track *t = calloc(1, sizeof(Track));
    t->samples = calloc((size_t) maximumSamples * 2, sizeof(float));
    if (t->samples == NULL) {
        free(t);
        return 0;
    }
    t->capacity = maximumSamples;
    t->sampleRate = sampleRate;
    t->channels = numChannels;
    t->samplesPerColumn = samplesPerColumn;
    t->analysis = doAnalysis;
    t->meterRows = maximumSamples / samplesPerColumn;
    t->smallRows = t->meterRows / SMALL_METER_ROWS;
    for (int b = 0; b < 3; b++) {
        t->meters[b] = calloc((size_t) (t->meterRows + 1) * METER_WIDTH, 4);
        t->smallMeters[b] = calloc((size_t) (t->smallRows + 1) * METER_WIDTH, 4);
    }
    t->volume = 1;
    t->javaTrack = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&engine_lock);
    t->nextTrack = all_tracks;
    all_tracks = t;
    pthread_mutex_unlock(&engine_lock);
    return (jlong) (intptr_t) t;
}

/* Decoder output: 16-bit PCM with the track's channel count. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_appendSamples(JNIEnv *env, jclass clazz,
        jlong handle, jbyteArray newSamples) {
    Track *t = track_of(handle);
    if (t == NULL || newSamples == NULL) return;
    jsize length = (*env)->GetArrayLength(env, newSamples);
    jbyte *bytes = (*env)->GetByteArrayElements(env, newSamples, NULL);
    long count = length / (2 * t->channels);
    for (long i = 0; i < count && t->frames < t->capacity; i++) {
        const unsigned char *frame = (const unsigned char *) bytes + i * 2 * t->channels;
        int16_t left = (int16_t) (frame[0] | frame[1] << 8);
        int16_t right = t->channels > 1 ? (int16_t) (frame[2] | frame[3] << 8) : left;
        t->samples[2 * t->frames] = left / 32768.0f;
        t->samples[2 * t->frames + 1] = right / 32768.0f;
        t->frames++;
    }
    (*env)->ReleaseByteArrayElements(env, newSamples, bytes, JNI_ABORT);
    update_meters(t, 0);
}

/* Cache bytes: 8 bytes a stereo frame, as nativeExportToFile writes them. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeDirectAppendSamples(JNIEnv *env, jclass clazz,
        jlong handle, jbyteArray samples, jint length) {
    Track *t = track_of(handle);
    if (t == NULL || samples == NULL) return;
    long count = length / 8;
    if (count > t->capacity - t->frames) count = t->capacity - t->frames;
    if (count <= 0) return;
    (*env)->GetByteArrayRegion(env, samples, 0, (jsize) (count * 8), (jbyte *) (t->samples + 2 * t->frames));
    t->frames += count;
    update_meters(t, 0);
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_Track_getNumSamples(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    return t == NULL ? 0 : t->frames;
}

JNIEXPORT jfloat JNICALL Java_com_calnedex_fresher_Track_nativeGetTrackLength(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    return t == NULL ? 0 : (jfloat) t->frames / t->sampleRate;
}

/*
 * Tempo: an onset envelope (the rise of energy from one 64-frame hop to the next) is combed with
 * every tempo from 60 to 200 bpm in half-bpm steps and every phase; the best sum, weighed by the
 * square root of the beats counted, gives the tempo and the first beat.
 */
static int find_tempo(const Track *t, float *bpm, float *offset) {
    const int hop = 64;
    long n = t->frames / hop;
    if (n < 16) return 0;
    float *onset = calloc((size_t) n, sizeof(float));
    float previous = 0;
    for (long i = 0; i < n; i++) {
        float energy = 0;
        for (long f = i * hop; f < (i + 1) * hop; f++) energy += fabsf(t->samples[2 * f]) + fabsf(t->samples[2 * f + 1]);
        onset[i] = energy > previous ? energy - previous : 0;
        previous = energy;
    }
    double bestScore = 0;
    int found = 0;
    for (int halfBpm = 120; halfBpm <= 400; halfBpm++) {
        double period = 60.0 * t->sampleRate / (halfBpm / 2.0) / hop;
        if (period >= n) continue;
        for (int phase = 0; phase < (int) period; phase++) {
            double sum = 0;
            int beats = 0;
            for (double p = phase; p < n - 1; p += period, beats++) {
                long i = (long) p;
                double frac = p - i;
                sum += onset[i] * (1 - frac) + onset[i + 1] * frac;
            }
            double score = sum / sqrt(beats);
            if (score > bestScore) {
                bestScore = score;
                *bpm = halfBpm / 2.0f;
                *offset = (float) phase * hop / t->sampleRate;
                found = 1;
            }
        }
    }
    free(onset);
    return found;
}

/* Input complete; with analysis asked, the tempo and first beat go to TempoFoundCallback. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeEndInput(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    if (t == NULL || t->inputEnded) return;
    t->inputEnded = 1;
    update_meters(t, 1);
    float bpm, offset;
    if (t->analysis && find_tempo(t, &bpm, &offset)) {
        jclass trackClass = (*env)->GetObjectClass(env, t->javaTrack);
        jmethodID callback = (*env)->GetMethodID(env, trackClass, "TempoFoundCallback", "(FF)V");
        (*env)->CallVoidMethod(env, t->javaTrack, callback, bpm, offset);
    }
}

/* A 12-byte little-endian header, frame count then sample rate, then the frames. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeExportToFile(JNIEnv *env, jclass clazz,
        jlong handle, jstring fileName) {
    Track *t = track_of(handle);
    if (t == NULL || fileName == NULL) return;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (file == NULL) return;
    int64_t frames = t->frames;
    int32_t rate = t->sampleRate;
    fwrite(&frames, 8, 1, file);
    fwrite(&rate, 4, 1, file);
    fwrite(t->samples, 8, (size_t) frames, file);
    fclose(file);
}

JNIEXPORT jobject JNICALL Java_com_calnedex_fresher_Track_nativeGetAllMeterBytes(JNIEnv *env, jclass clazz,
        jlong handle, jint index) {
    Track *t = track_of(handle);
    if (t == NULL || index < 0 || index > 2) return NULL;
    return (*env)->NewDirectByteBuffer(env, t->meters[index], t->meterRows * METER_WIDTH * 4);
}

JNIEXPORT jobject JNICALL Java_com_calnedex_fresher_Track_nativeGetSmallerMeterBytes(JNIEnv *env, jclass clazz,
        jlong handle, jint index) {
    Track *t = track_of(handle);
    if (t == NULL || index < 0 || index > 2) return NULL;
    return (*env)->NewDirectByteBuffer(env, t->smallMeters[index], t->smallRows * METER_WIDTH * 4);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeSetPlaytime(JNIEnv *env, jclass clazz,
        jlong handle, jdouble playtime) {
    Track *t = track_of(handle);
    if (t == NULL) return;
    pthread_mutex_lock(&engine_lock);
    t->position = playtime * t->sampleRate;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT jdouble JNICALL Java_com_calnedex_fresher_Track_nativeGetPlaytime(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    return t == NULL ? 0 : t->position / t->sampleRate;
}

/* 0 stops the deck. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeSetTargetPitch(JNIEnv *env, jclass clazz,
        jlong handle, jdouble pitch) {
    Track *t = track_of(handle);
    if (t != NULL) t->targetSpeed = pitch;
}

JNIEXPORT jfloat JNICALL Java_com_calnedex_fresher_Track_nativeGetTargetSpeed(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    return t == NULL ? 0 : (jfloat) t->targetSpeed;
}

/* A hand-driven speed that holds for a tenth of a second of output. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeSetInstantPitch(JNIEnv *env, jclass clazz,
        jlong handle, jdouble pitch) {
    Track *t = track_of(handle);
    if (t == NULL) return;
    pthread_mutex_lock(&engine_lock);
    t->instantSpeed = pitch;
    t->instantFrames = t->sampleRate / 10;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeSetLoop(JNIEnv *env, jclass clazz,
        jlong handle, jdouble loopStart, jdouble loopEnd) {
    Track *t = track_of(handle);
    if (t == NULL) return;
    pthread_mutex_lock(&engine_lock);
    t->loopStart = loopStart;
    t->loopEnd = loopEnd;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeSetLoopEnabled(JNIEnv *env, jclass clazz,
        jlong handle, jboolean enabled) {
    Track *t = track_of(handle);
    if (t != NULL) t->loopEnabled = enabled;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_setVolume(JNIEnv *env, jclass clazz, jlong handle, jdouble volume) {
    Track *t = track_of(handle);
    if (t != NULL) t->volume = volume;
}

/* The head of a filter chain, or 0 for none. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_setFilter(JNIEnv *env, jclass clazz, jlong handle, jlong filter) {
    Track *t = track_of(handle);
    if (t == NULL) return;
    pthread_mutex_lock(&engine_lock);
    t->filter = (Filter *) (intptr_t) filter;
    pthread_mutex_unlock(&engine_lock);
}

/* The deck's speed follows the VinylControl while one is linked. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_nativeLinkControl(JNIEnv *env, jclass clazz,
        jlong handle, jlong controller) {
    Track *t = track_of(handle);
    if (t == NULL) return;
    pthread_mutex_lock(&engine_lock);
    t->vinyl = (Vinyl *) (intptr_t) controller;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT jboolean JNICALL Java_com_calnedex_fresher_Track_nativeIsControllerLinked(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    return t != NULL && t->vinyl != NULL;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Track_ReleaseTrack(JNIEnv *env, jclass clazz, jlong handle) {
    Track *t = track_of(handle);
    if (t == NULL) return;
    pthread_mutex_lock(&engine_lock);
    mixer_forget_track(t);
    for (Track **link = &all_tracks; *link != NULL; link = &(*link)->nextTrack) {
        if (*link == t) {
            *link = t->nextTrack;
            break;
        }
    }
    pthread_mutex_unlock(&engine_lock);
    (*env)->DeleteGlobalRef(env, t->javaTrack);
    for (int b = 0; b < 3; b++) {
        free(t->meters[b]);
        free(t->smallMeters[b]);
    }
    free(t->samples);
    free(t);
}
