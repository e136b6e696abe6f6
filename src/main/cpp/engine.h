/* native-lib: the audio engine shared by track.c, filter.c, mixer.c and devices.c. */
#ifndef FRESHER_ENGINE_H
#define FRESHER_ENGINE_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#define METER_WIDTH 128
#define SMALL_METER_ROWS 64

typedef struct Filter {
    int type;               /* 0 peak, 1 high shelf, 2 low shelf */
    double b0, b1, b2, a1, a2;
    double z[2][2];         /* per channel: x1, x2 folded into transposed direct form II */
    struct Filter *next;
} Filter;

typedef struct Vinyl {
    const struct VinylDefinition *definition;
    int sampleRate;
    int carrier;            /* 1 while a carrier is read */
    double rpm;
    double position;        /* seconds of timecode */
    float last;
    long crossings, counted;
} Vinyl;

typedef struct Track {
    jobject javaTrack;      /* global ref, for TempoFoundCallback */
    float *samples;         /* interleaved stereo */
    long capacity, frames;
    int sampleRate, channels, samplesPerColumn, analysis, inputEnded;
    long meterRows, smallRows, meteredFrames;
    unsigned char *meters[3], *smallMeters[3];
    float bandState[2];     /* low-pass states of the meter band split */
    float peaks[3], smallPeaks[3];
    double position;        /* in frames */
    double targetSpeed, instantSpeed;
    long instantFrames;     /* output frames the hand-driven speed still holds for */
    double loopStart, loopEnd;
    int loopEnabled;
    double volume;
    Filter *filter;
    Vinyl *vinyl;
    struct Track *nextTrack;
} Track;

typedef struct Mixer {
    Track *left, *right;
} Mixer;

/* One lock for everything the output thread reads: tracks, filters, mixers, vinyls. */
extern pthread_mutex_t engine_lock;
extern Track *all_tracks;

void filter_process(Filter *filter, float *left, float *right);
void mixer_render(Mixer *mixer, float *out, int frames, int sampleRate);
void vinyl_process(Vinyl *vinyl, const float *stereo, int frames);
double vinyl_speed(const Vinyl *vinyl);

#endif
