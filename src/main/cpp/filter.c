/* native-lib: the EQ filters, biquads after the RBJ audio EQ cookbook. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

JNIEXPORT jlong JNICALL Java_com_calnedex_fresher_IIRFilter_createHandle(JNIEnv *env, jobject thiz) {
    Filter *filter = calloc(1, sizeof(Filter));
    filter->b0 = 1;
    return (jlong) (intptr_t) filter;
}

/* type 2 low shelf, 0 peak, 1 high shelf; order is the centre frequency, cutoff the gain in dB,
 * resonance the Q. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_IIRFilter_updateParameter(JNIEnv *env, jobject thiz,
        jlong handle, jint fs, jint type, jint order, jdouble cutoff, jdouble resonance) {
    Filter *filter = (Filter *) (intptr_t) handle;
    if (filter == NULL || fs <= 0 || order <= 0 || resonance <= 0) return;
    double A = pow(10.0, cutoff / 40.0);
    double w0 = 2.0 * M_PI * order / fs;
    double cw = cos(w0), alpha = sin(w0) / (2.0 * resonance);
    double b0, b1, b2, a0, a1, a2, sq = 2.0 * sqrt(A) * alpha;
    if (type == 2) {
        b0 = A * ((A + 1) - (A - 1) * cw + sq);
        b1 = 2 * A * ((A - 1) - (A + 1) * cw);
        b2 = A * ((A + 1) - (A - 1) * cw - sq);
        a0 = (A + 1) + (A - 1) * cw + sq;
        a1 = -2 * ((A - 1) + (A + 1) * cw);
        a2 = (A + 1) + (A - 1) * cw - sq;
    } else if (type == 1) {
        b0 = A * ((A + 1) + (A - 1) * cw + sq);
        b1 = -2 * A * ((A - 1) + (A + 1) * cw);
        b2 = A * ((A + 1) + (A - 1) * cw - sq);
        a0 = (A + 1) - (A - 1) * cw + sq;
        a1 = 2 * ((A - 1) - (A + 1) * cw);
        a2 = (A + 1) - (A - 1) * cw - sq;
    } else {
        b0 = 1 + alpha * A;
        b1 = -2 * cw;
        b2 = 1 - alpha * A;
        a0 = 1 + alpha / A;
        a1 = -2 * cw;
        a2 = 1 - alpha / A;
    }
    pthread_mutex_lock(&engine_lock);
    filter->type = type;
    filter->b0 = b0 / a0;
    filter->b1 = b1 / a0;
    filter->b2 = b2 / a0;
    filter->a1 = a1 / a0;
    filter->a2 = a2 / a0;
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL Java_com_calnedex_fresher_Filter_nativeAddFilter(JNIEnv *env, jobject thiz,
        jlong filterHandle, jlong inputHandle) {
    Filter *filter = (Filter *) (intptr_t) filterHandle;
    if (filter == NULL) return;
    pthread_mutex_lock(&engine_lock);
    filter->next = (Filter *) (intptr_t) inputHandle;
    pthread_mutex_unlock(&engine_lock);
}

/* Clears the state of the filter and of those chained after it. */
JNIEXPORT void JNICALL Java_com_calnedex_fresher_Filter_nativeReset(JNIEnv *env, jobject thiz, jlong handle) {
    pthread_mutex_lock(&engine_lock);
    for (Filter *filter = (Filter *) (intptr_t) handle; filter != NULL; filter = filter->next) {
        memset(filter->z, 0, sizeof(filter->z));
    }
    pthread_mutex_unlock(&engine_lock);
}

/* Runs one stereo frame through the chain; called with engine_lock held. */
void filter_process(Filter *filter, float *left, float *right) {
    for (; filter != NULL; filter = filter->next) {
        float *io[2] = {left, right};
        for (int c = 0; c < 2; c++) {
            double x = *io[c];
            double y = filter->b0 * x + filter->z[c][0];
            filter->z[c][0] = filter->b1 * x - filter->a1 * y + filter->z[c][1];
            filter->z[c][1] = filter->b2 * x - filter->a2 * y;
            *io[c] = (float) y;
        }
    }
}
