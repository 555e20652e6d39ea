/*
 * BurstStacker of the mcrawdecoder stand-in (see stub.h): it averages the selected frames of the
 * file the last NativeDecoder opened, sample by sample (alignment changes nothing here),
 * reporting progress through BurstStacker.onProgress, and exports the result as a minimal DNG.
 */
#include "stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    McrawFile file;
    int max_frames, aligned, callback, *indices, count;
    uint16_t *stacked;
} Stacker;

#define BS(ret, name) JNIEXPORT ret JNICALL Java_com_lanlavel_stack_BurstStacker_##name

BS(jlong, nativeInit)(JNIEnv *env, jobject self, jint maxFrames) {
    Stacker *s = calloc(1, sizeof *s);
    if (maxFrames <= 0 || mcraw_open_current(&s->file) != 0) { free(s); return 0; }
    s->max_frames = maxFrames;
    return (jlong)(intptr_t)s;
}

BS(void, nativeSetFrameIndices)(JNIEnv *env, jobject self, jlong handle, jintArray indices) {
    Stacker *s = (Stacker *)(intptr_t)handle;
    jsize n = (*env)->GetArrayLength(env, indices);
    if (n > s->max_frames) n = s->max_frames;
    free(s->indices);
    s->indices = malloc(sizeof(int) * (n > 0 ? n : 1));
    (*env)->GetIntArrayRegion(env, indices, 0, n, s->indices);
    s->count = n;
}

BS(void, nativeSetAlignmentEnabled)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
    ((Stacker *)(intptr_t)handle)->aligned = enabled;
}

BS(void, nativeSetProgressCallback)(JNIEnv *env, jobject self, jlong handle) {
    ((Stacker *)(intptr_t)handle)->callback = 1;
}

static void progress(JNIEnv *env, jobject self, Stacker *s, float value, const char *status) {
    if (!s->callback) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onProgress", "(FLjava/lang/String;)V");
    (*env)->CallVoidMethod(env, self, m, value, (*env)->NewStringUTF(env, status));
}

BS(jbyteArray, nativeStackFrames)(JNIEnv *env, jobject self, jlong handle) {
    Stacker *s = (Stacker *)(intptr_t)handle;
    size_t n = (size_t)s->file.width * s->file.height;
    if (s->count == 0) return NULL;
    uint64_t *sum = calloc(n, sizeof *sum);
    uint16_t *frame = malloc(n * 2);
    char status[64];
    for (int i = 0; i < s->count; i++) {
        if (mcraw_read_frame(&s->file, s->indices[i], frame) != 0) { free(sum); free(frame); return NULL; }
        for (size_t p = 0; p < n; p++) sum[p] += frame[p];
        snprintf(status, sizeof status, "Stacking frame %d of %d", i + 1, s->count);
        progress(env, self, s, (float)(i + 1) / s->count, status);
    }
    free(s->stacked);
    s->stacked = malloc(n * 2);
    uint8_t *bytes = malloc(n * 2);
    for (size_t p = 0; p < n; p++) {
        s->stacked[p] = (uint16_t)((sum[p] + s->count / 2) / s->count);
        bytes[2 * p] = (uint8_t)s->stacked[p];
        bytes[2 * p + 1] = (uint8_t)(s->stacked[p] >> 8);
    }
    jbyteArray result = new_byte_array(env, bytes, (jsize)(n * 2));
    free(sum); free(frame); free(bytes);
    return result;
}

/* RGBA bytes of the stacked frame, each sample mapped to grey. */
BS(jbyteArray, nativeGeneratePreview)(JNIEnv *env, jobject self, jlong handle) {
    Stacker *s = (Stacker *)(intptr_t)handle;
    if (!s->stacked) return NULL;
    size_t n = (size_t)s->file.width * s->file.height;
    uint8_t *rgba = malloc(n * 4);
    for (size_t p = 0; p < n; p++) {
        uint8_t g = sample_to_grey(s->stacked[p], s->file.black_level, s->file.white_level);
        rgba[4 * p] = rgba[4 * p + 1] = rgba[4 * p + 2] = g;
        rgba[4 * p + 3] = 255;
    }
    jbyteArray result = new_byte_array(env, rgba, (jsize)(n * 4));
    free(rgba);
    return result;
}

/* No GPU, so no texture. */
BS(jint, nativeGetStackedTextureId)(JNIEnv *env, jobject self, jlong handle) { return 0; }

BS(jintArray, nativeGetMetadata)(JNIEnv *env, jobject self, jlong handle) {
    Stacker *s = (Stacker *)(intptr_t)handle;
    if (!s->stacked) return NULL;
    jint meta[4] = { s->file.width, s->file.height, s->count, s->aligned };
    return new_int_array(env, meta, 4);
}

BS(jboolean, nativeExportStackedDNG)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint fd, jstring name) {
    Stacker *s = (Stacker *)(intptr_t)handle;
    size_t n = (size_t)s->file.width * s->file.height;
    if ((size_t)(*env)->GetArrayLength(env, data) < n * 2) return JNI_FALSE;
    uint8_t *bytes = malloc(n * 2);
    uint16_t *samples = malloc(n * 2);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)(n * 2), (jbyte *)bytes);
    for (size_t p = 0; p < n; p++) samples[p] = (uint16_t)(bytes[2 * p] | bytes[2 * p + 1] << 8);
    DngInfo info;
    dng_info_from_mcraw(&s->file, &info);
    int rc = dng_write_fd(fd, samples, &info);
    free(bytes); free(samples);
    return rc == 0;
}

BS(void, nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
    Stacker *s = (Stacker *)(intptr_t)handle;
    mcraw_close(&s->file);
    free(s->indices); free(s->stacked); free(s);
}
