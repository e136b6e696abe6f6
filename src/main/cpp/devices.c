/*
 * native-lib, device stand-ins: audio streams, the timecode (vinyl) decoder and USB handles.
 * Audio and USB devices and a timecode vinyl are devices that cannot be had here. An output stream
 * pulls its mixer in real time on a thread and discards the sound; an input stream feeds silence
 * to its VinylControl; the decoder reads a carrier's frequency from what it is fed; USB handles
 * open nothing and transfer nothing.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "engine.h"

#define CHART_SIZE 64
#define RECENT 128

typedef struct Stream {
    int output;
    int sampleRate, blockFrames, status;
    volatile int running;
    intptr_t callback;          /* Mixer for an output, Vinyl for an input */
    pthread_t thread;
    float recent[RECENT];       /* the last output frames, mono */
    int recentPos, rendered;
    unsigned char chart[CHART_SIZE * CHART_SIZE * 4];
    struct Stream *nextStream;
} Stream;

static Stream *all_streams = NULL;

static Stream *stream_of(jlong handle) {
    return (Stream *) (intptr_t) handle;
}

/* A rate of 0 leaves the device its own, 48000 here. */
static jlong stream_new(int output, int sampleRate, int blockFrames) {
    Stream *s = calloc(1, sizeof(Stream));
    s->output = output;
    s->sampleRate = sampleRate > 0 ? sampleRate : 48000;
    s->blockFrames = blockFrames >= 64 ? blockFrames : 64;
    pthread_mutex_lock(&engine_lock);
    s->nextStream = all_streams;
    all_streams = s;
    pthread_mutex_unlock(&engine_lock);
    return (jlong) (intptr_t) s;
}

static void *stream_run(void *arg) {
    Stream *s = arg;
    float *block = calloc((size_t) s->blockFrames * 2, sizeof(float));
    struct timespec pause = {0, (long) (1e9 * s->blockFrames / s->sampleRate)};
    while (s->running) {
        if (s->output) {
            Mixer *mixer = (Mixer *) s->callback;
            if (mixer != NULL) {
                mixer_render(mixer, block, s->blockFrames, s->sampleRate);
                for (int i = 0; i < s->blockFrames; i++) {
                    s->recent[s->recentPos] = (block[2 * i] + block[2 * i + 1]) * .5f;
                    s->recentPos = (s->recentPos + 1) % RECENT;
                }
                s->rendered = 1;
            }
        } else {
            memset(block, 0, sizeof(float) * 2 * s->blockFrames);
            pthread_mutex_lock(&engine_lock);
            if (s->callback != 0) vinyl_process((Vinyl *) s->callback, block, s->blockFrames);
            pthread_mutex_unlock(&engine_lock);
        }
        nanosleep(&pause, NULL);
    }
    free(block);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_NativeAudioOutputStream_nativeCreateHandle(JNIEnv *env, jclass clazz,
        jobject callback, jint deviceId, jint sampleRate, jint framesPerBuffer) {
    return stream_new(1, sampleRate, framesPerBuffer);
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_NativeAudioInputStream_nativeCreateHandle(JNIEnv *env, jclass clazz,
        jobject callback, jint deviceId, jint sampleRate, jint framesPerBuffer, jboolean lowLatency) {
    return stream_new(0, sampleRate, framesPerBuffer);
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_UsbAudioStream_nativeCreateInputHandle(JNIEnv *env, jclass clazz,
        jobject callback, jlong device, jint iface, jint alt, jint endpoint, jint pollInterval, jint sampleRate,
        jint channels, jint bytesPerChannel, jint deviceType, jint inverse, jint bufferFrames, jint latencyFrames) {
    return stream_new(0, sampleRate, bufferFrames * sampleRate / 1000);
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_UsbAudioStream_nativeCreateOutputHandle(JNIEnv *env, jclass clazz,
        jobject callback, jlong device, jint iface, jint alt, jint endpoint, jint pollInterval, jint sampleRate,
        jint channels, jint bytesPerChannel, jint deviceType, jint inverse, jint bufferFrames, jint latencyFrames) {
    return stream_new(1, sampleRate, bufferFrames * sampleRate / 1000);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_NativeAudioOutputStream_removeInput(JNIEnv *env, jclass clazz,
        jlong handle, jlong input) {
}

/* 0 running, 1 none or failed. */
JNIEXPORT jint JNICALL Java_com_calnedex_fresher_AudioStream_nativeGetStatus(JNIEnv *env, jclass clazz, jlong handle) {
    Stream *s = stream_of(handle);
    return s == NULL ? 1 : s->status;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_AudioStream_nativeSetCallback(JNIEnv *env, jclass clazz,
        jlong handle, jlong callback) {
    Stream *s = stream_of(handle);
    if (s == NULL) return;
    pthread_mutex_lock(&engine_lock);
    s->callback = (intptr_t) callback;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_AudioStream_nativeStart(JNIEnv *env, jclass clazz, jlong handle) {
    Stream *s = stream_of(handle);
    if (s == NULL || s->running) return;
    s->running = 1;
    if (pthread_create(&s->thread, NULL, stream_run, s) != 0) {
        s->running = 0;
        s->status = 1;
    }
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_AudioStream_nativeRelease(JNIEnv *env, jclass clazz, jlong handle) {
    Stream *s = stream_of(handle);
    if (s == NULL) return;
    if (s->running) {
        s->running = 0;
        pthread_join(s->thread, NULL);
    }
    pthread_mutex_lock(&engine_lock);
    for (Stream **link = &all_streams; *link != NULL; link = &(*link)->nextStream) {
        if (*link == s) {
            *link = s->nextStream;
            break;
        }
    }
    pthread_mutex_unlock(&engine_lock);
    free(s);
}

/* 64x64 RGBA: one column a frequency band of the recent output, as high as its level. */
JNIEXPORT jobject JNICALL Java_com_calnedex_fresher_AudioStream_getEqChart(JNIEnv *env, jclass clazz,
        jlong handle, jint numSamples) {
    Stream *s = stream_of(handle);
    if (s == NULL || !s->output || !s->rendered) return NULL;
    float recent[RECENT];
    for (int i = 0; i < RECENT; i++) recent[i] = s->recent[(s->recentPos + i) % RECENT];
    memset(s->chart, 0, sizeof(s->chart));
    for (int bin = 0; bin < CHART_SIZE; bin++) {
        double re = 0, im = 0;
        for (int i = 0; i < RECENT; i++) {
            double window = .5 - .5 * cos(2 * M_PI * i / (RECENT - 1));
            re += recent[i] * window * cos(2 * M_PI * bin * i / RECENT);
            im -= recent[i] * window * sin(2 * M_PI * bin * i / RECENT);
        }
        double db = 20 * log10(sqrt(re * re + im * im) / (RECENT / 4) + 1e-9);
        int height = (int) ((db + 60) / 60 * CHART_SIZE);
        if (height > CHART_SIZE) height = CHART_SIZE;
        for (int y = CHART_SIZE - (height > 0 ? height : 0); y < CHART_SIZE; y++) {
            unsigned char *pixel = s->chart + (y * CHART_SIZE + bin) * 4;
            pixel[0] = 0xBA; pixel[1] = 0xAD; pixel[2] = 0x72; pixel[3] = 0xFF;
        }
    }
    return (*env)->NewDirectByteBuffer(env, s->chart, sizeof(s->chart));
}

typedef struct VinylDefinition {
    const char *name;
    double carrierHz;
} VinylDefinition;

static const VinylDefinition definitions[] = {
    {"Serato 2nd Side A", 1000}, {"Serato 2nd Side B", 1000}, {"Serato CD", 1000},
    {"Traktor Scratch A", 2000}, {"Traktor Scratch B", 2000}, {"MixVibes DVS", 1300},
};
#define DEFINITIONS (sizeof(definitions) / sizeof(definitions[0]))

JNIEXPORT jobjectArray JNICALL Java_com_calnedex_fresher_VinylControl_getAvailableDefinitions(JNIEnv *env, jclass clazz) {
    jobjectArray names = (*env)->NewObjectArray(env, DEFINITIONS, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (size_t i = 0; i < DEFINITIONS; i++) {
        (*env)->SetObjectArrayElement(env, names, (jsize) i, (*env)->NewStringUTF(env, definitions[i].name));
    }
    return names;
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_VinylControl_findDefinition(JNIEnv *env, jclass clazz, jstring name) {
    if (name == NULL) return 0;
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    jlong found = 0;
    for (size_t i = 0; i < DEFINITIONS && found == 0; i++) {
        if (strcmp(text, definitions[i].name) == 0) found = (jlong) (intptr_t) &definitions[i];
    }
    (*env)->ReleaseStringUTFChars(env, name, text);
    return found;
}

/* deck is the input's sample rate. */
JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_VinylControl_nativeCreateHandle(JNIEnv *env, jclass clazz,
        jlong definition, jint deck) {
    if (definition == 0) return 0;
    Vinyl *v = calloc(1, sizeof(Vinyl));
    v->definition = (const VinylDefinition *) (intptr_t) definition;
    v->sampleRate = deck > 0 ? deck : 48000;
    return (jlong) (intptr_t) v;
}

/* Unlinks the control from every track and input before it goes. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_VinylControl_nativeRelease(JNIEnv *env, jclass clazz, jlong handle) {
    Vinyl *v = (Vinyl *) (intptr_t) handle;
    if (v == NULL) return;
    pthread_mutex_lock(&engine_lock);
    for (Track *t = all_tracks; t != NULL; t = t->nextTrack) {
        if (t->vinyl == v) t->vinyl = NULL;
    }
    for (Stream *s = all_streams; s != NULL; s = s->nextStream) {
        if (!s->output && s->callback == (intptr_t) v) s->callback = 0;
    }
    pthread_mutex_unlock(&engine_lock);
    free(v);
}

/* [0] 0 while a carrier is read, else 1; [3] speed in rpm; [4] position in seconds. */
JNIEXPORT jdoubleArray JNICALL Java_com_calnedex_fresher_VinylControl_nativeGetStatus(JNIEnv *env, jclass clazz, jlong handle) {
    Vinyl *v = (Vinyl *) (intptr_t) handle;
    jdouble status[5] = {1, 0, 0, 0, 0};
    if (v != NULL) {
        pthread_mutex_lock(&engine_lock);
        status[0] = v->carrier ? 0 : 1;
        status[3] = v->rpm;
        status[4] = v->position;
        pthread_mutex_unlock(&engine_lock);
    }
    jdoubleArray result = (*env)->NewDoubleArray(env, 5);
    (*env)->SetDoubleArrayRegion(env, result, 0, 5, status);
    return result;
}

/*
 * Counts the left channel's rising zero crossings over windows of 50 ms: the carrier's frequency
 * against the definition's gives the speed, 33 1/3 rpm at the nominal carrier. Called with
 * engine_lock held.
 */
void vinyl_process(Vinyl *v, const float *stereo, int frames) {
    for (int i = 0; i < frames; i++) {
        float x = stereo[2 * i];
        if (v->last < 0 && x >= 0 && x - v->last > 0.01f) v->crossings++;
        v->last = x;
        if (++v->counted >= v->sampleRate / 20) {
            double window = (double) v->counted / v->sampleRate;
            double frequency = v->crossings / window;
            v->carrier = frequency > v->definition->carrierHz / 10;
            v->rpm = v->carrier ? 100.0 / 3.0 * frequency / v->definition->carrierHz : 0;
            v->position += v->rpm * 3.0 / 100.0 * window;
            v->crossings = 0;
            v->counted = 0;
        }
    }
}

double vinyl_speed(const Vinyl *v) {
    return v->carrier ? v->rpm * 3.0 / 100.0 : 0;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_UsbManager_nativeUSBInit(JNIEnv *env, jclass clazz) {
}

typedef struct UsbHandle {
    jlong fd;
    int configuration, interfaces, status;
} UsbHandle;

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_UsbManager_nativeNewDeviceHandle(JNIEnv *env, jclass clazz,
        jlong fd, jint configuration, jint numInterfaces) {
    UsbHandle *device = calloc(1, sizeof(UsbHandle));
    device->fd = fd;
    device->configuration = configuration;
    device->interfaces = numInterfaces;
    return (jlong) (intptr_t) device;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_UsbManager_nativeReleaseDevice(JNIEnv *env, jclass clazz, jlong device) {
    free((UsbHandle *) (intptr_t) device);
}

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_UsbMidiInStream_nativeCreateMidiInHandle(JNIEnv *env, jclass clazz,
        jobject callback, jlong device, jint iface, jint alt, jint endpoint, jint maxPacketSize) {
    UsbHandle *stream = calloc(1, sizeof(UsbHandle));
    stream->fd = device;
    return (jlong) (intptr_t) stream;
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_UsbMidiInStream_nativeRelease(JNIEnv *env, jclass clazz, jlong handle) {
    free((UsbHandle *) (intptr_t) handle);
}

/* 0 while open. */
JNIEXPORT jint JNICALL Java_com_calnedex_fresher_UsbMidiInStream_nativeGetStatus(JNIEnv *env, jclass clazz, jlong handle) {
    UsbHandle *stream = (UsbHandle *) (intptr_t) handle;
    return stream == NULL ? 1 : stream->status;
}
