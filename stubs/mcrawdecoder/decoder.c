/*
 * The decoders of the mcrawdecoder stand-in (see stub.h): NativeDecoder reads files in the
 * stand-in's MCRAW layout and hands back their frames and audio as stored, downsampled or mapped
 * to grey; DngDecoder reads the minimal DNG files that the stand-in writes.
 */
#include "stub.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>

/* ---- NativeDecoder ---- */

typedef struct { McrawFile file, cache; int position; } Decoder;

static pthread_mutex_t current_lock = PTHREAD_MUTEX_INITIALIZER;
static int current_fd = -1;

void mcraw_set_current(const McrawFile *f) {
    pthread_mutex_lock(&current_lock);
    if (current_fd >= 0) close(current_fd);
    current_fd = f && f->fd >= 0 ? dup(f->fd) : -1;
    pthread_mutex_unlock(&current_lock);
}

int mcraw_open_current(McrawFile *f) {
    pthread_mutex_lock(&current_lock);
    int rc = mcraw_open_fd(current_fd, f);
    pthread_mutex_unlock(&current_lock);
    return rc;
}

static Decoder *decoder(JNIEnv *env, jobject self) {
    Decoder *d = instance_get(env, self);
    if (!d) {
        d = calloc(1, sizeof *d);
        d->file.fd = d->cache.fd = -1;
        instance_set(env, self, d);
    }
    return d;
}

#define ND(ret, name) JNIEXPORT ret JNICALL Java_com_lanlavel_decoder_NativeDecoder_##name
#define OPEN_FILE(env, self) (&decoder(env, self)->file)

static jboolean opened(JNIEnv *env, jobject self, int rc) {
    Decoder *d = decoder(env, self);
    d->position = 0;
    if (rc == 0) mcraw_set_current(&d->file);
    return rc == 0;
}

ND(jboolean, nativeOpen)(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    mcraw_close(OPEN_FILE(env, self));
    int rc = mcraw_open_path(p, OPEN_FILE(env, self));
    (*env)->ReleaseStringUTFChars(env, path, p);
    return opened(env, self, rc);
}

ND(jboolean, nativeOpenFd)(JNIEnv *env, jobject self, jint fd) {
    mcraw_close(OPEN_FILE(env, self));
    return opened(env, self, mcraw_open_fd(fd, OPEN_FILE(env, self)));
}

ND(void, nativeClose)(JNIEnv *env, jobject self) { mcraw_close(OPEN_FILE(env, self)); }
ND(jboolean, nativeIsOpen)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->fd >= 0; }
ND(jboolean, nativeIsFileAccessible)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    return f->fd >= 0 && fcntl(f->fd, F_GETFD) != -1;
}
ND(jboolean, nativeIsBurstFile)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->is_burst; }
ND(jboolean, nativeIsTimelapse)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->is_timelapse; }
ND(jint, nativeGetWidth)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->width; }
ND(jint, nativeGetHeight)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->height; }
ND(jint, nativeGetFrameCount)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->frame_count; }
ND(jdouble, nativeGetFps)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->fps; }
ND(jlong, nativeGetDurationUs)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    return f->fps > 0 ? (jlong)(f->frame_count * 1000000.0 / f->fps) : 0;
}
ND(jstring, nativeGetCameraModel)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    return f->fd >= 0 ? (*env)->NewStringUTF(env, f->camera_model) : NULL;
}
ND(jint, nativeGetIso)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->iso; }
ND(jdouble, nativeGetExposureTime)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->exposure_time; }
ND(jstring, nativeGetSensorArrangement)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    return f->fd >= 0 ? (*env)->NewStringUTF(env, f->sensor_arrangement) : NULL;
}
ND(jint, nativeGetBlackLevel)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->black_level; }
ND(jint, nativeGetWhiteLevel)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->white_level; }
ND(jfloatArray, nativeGetAsShotNeutral)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    return f->fd >= 0 ? new_float_array(env, f->as_shot_neutral, 3) : NULL;
}
ND(jboolean, nativeHasAudio)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    return f->audio_sample_rate > 0 && f->audio_channels > 0 && f->audio_frames > 0;
}
ND(jint, nativeGetAudioSampleRate)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->audio_sample_rate; }
ND(jint, nativeGetAudioChannels)(JNIEnv *env, jobject self) { return OPEN_FILE(env, self)->audio_channels; }

/* The file holds one matrix; every colour space gets it. */
ND(jfloatArray, nativeGetColorMatrix)(JNIEnv *env, jobject self, jint colorSpace) {
    McrawFile *f = OPEN_FILE(env, self);
    (void)colorSpace;
    return f->fd >= 0 ? new_float_array(env, f->color_matrix, 9) : NULL;
}

ND(jobject, nativeLoadAudio)(JNIEnv *env, jobject self) {
    McrawFile *f = OPEN_FILE(env, self);
    if (!Java_com_lanlavel_decoder_NativeDecoder_nativeHasAudio(env, self)) return NULL;
    jsize n = (jsize)(f->audio_frames * f->audio_channels);
    int16_t *pcm = malloc((size_t)n * 2);
    if (!pcm || mcraw_read_audio(f, pcm) != 0) { free(pcm); return NULL; }
    jshortArray samples = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, samples, 0, n, pcm);
    free(pcm);
    jclass cls = (*env)->FindClass(env, "com/lanlavel/decoder/AudioData");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([SIIJZ)V");
    jlong duration = (jlong)(f->audio_frames * 1000000LL / f->audio_sample_rate);
    return (*env)->NewObject(env, cls, init, samples, f->audio_sample_rate, f->audio_channels, duration, JNI_TRUE);
}

static uint16_t *read_frame(McrawFile *f, int index) {
    uint16_t *s = f->fd >= 0 ? malloc((size_t)f->width * f->height * 2) : NULL;
    if (s && mcraw_read_frame(f, index, s) != 0) { free(s); s = NULL; }
    return s;
}

static jbyteArray samples_to_bytes(JNIEnv *env, const uint16_t *s, size_t n) {
    uint8_t *b = malloc(n * 2);
    for (size_t i = 0; i < n; i++) { b[2 * i] = (uint8_t)s[i]; b[2 * i + 1] = (uint8_t)(s[i] >> 8); }
    jbyteArray a = new_byte_array(env, b, (jsize)(n * 2));
    free(b);
    return a;
}

/* Grey ARGB pixels through Bitmap.setPixels, so any Bitmap implementation takes them. */
ND(jboolean, nativeDecodeFrameToBitmap)(JNIEnv *env, jobject self, jint index, jobject bitmap) {
    McrawFile *f = OPEN_FILE(env, self);
    uint16_t *s = read_frame(f, index);
    if (!s) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    uint16_t *scaled = malloc((size_t)bw * bh * 2);
    jint *argb = malloc((size_t)bw * bh * 4);
    downsample_u16(s, f->width, f->height, scaled, bw, bh);
    for (int i = 0; i < bw * bh; i++) {
        uint32_t g = sample_to_grey(scaled[i], f->black_level, f->white_level);
        argb[i] = (jint)(0xFF000000u | g << 16 | g << 8 | g);
    }
    jintArray pixels = new_int_array(env, argb, bw * bh);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           pixels, 0, bw, 0, 0, bw, bh);
    free(s); free(scaled); free(argb);
    Decoder *d = decoder(env, self);
    d->position = index + 1;
    return !(*env)->ExceptionCheck(env);
}

ND(jbyteArray, nativeDecodeFrameRaw)(JNIEnv *env, jobject self, jint index) {
    McrawFile *f = OPEN_FILE(env, self);
    uint16_t *s = read_frame(f, index);
    if (!s) return NULL;
    jbyteArray a = samples_to_bytes(env, s, (size_t)f->width * f->height);
    free(s);
    return a;
}

/* Downsampled raw: the 2x2 Bayer cells are averaged cell by cell, so the pattern stays; the
 * size is the target's, rounded down to even and at most the frame's. */
static jbyteArray downsampled(JNIEnv *env, McrawFile *f, int index, int tw, int th, jintArray outDims) {
    uint16_t *s = read_frame(f, index);
    if (!s) return NULL;
    int dw = (tw < f->width ? tw : f->width) & ~1, dh = (th < f->height ? th : f->height) & ~1;
    if (dw < 2) dw = 2;
    if (dh < 2) dh = 2;
    int sw = f->width / 2, sh = f->height / 2;
    uint16_t *plane = malloc((size_t)sw * sh * 2), *small = malloc((size_t)dw * dh / 2);
    uint16_t *out = malloc((size_t)dw * dh * 2);
    for (int phase = 0; phase < 4; phase++) {
        int px = phase & 1, py = phase >> 1;
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) plane[y * sw + x] = s[(2 * y + py) * f->width + 2 * x + px];
        downsample_u16(plane, sw, sh, small, dw / 2, dh / 2);
        for (int y = 0; y < dh / 2; y++)
            for (int x = 0; x < dw / 2; x++) out[(2 * y + py) * dw + 2 * x + px] = small[y * (dw / 2) + x];
    }
    jbyteArray a = samples_to_bytes(env, out, (size_t)dw * dh);
    if (outDims) {
        jint dims[2] = { dw, dh };
        (*env)->SetIntArrayRegion(env, outDims, 0, 2, dims);
    }
    free(s); free(plane); free(small); free(out);
    return a;
}

ND(jbyteArray, nativeDecodeFrameDownsampled)(JNIEnv *env, jobject self, jint index, jint tw, jint th) {
    return downsampled(env, OPEN_FILE(env, self), index, tw, th, NULL);
}

ND(jbyteArray, nativeDecodeFrameDownsampledWithDims)(JNIEnv *env, jobject self, jint index, jint tw, jint th,
                                                     jintArray outDims) {
    return downsampled(env, OPEN_FILE(env, self), index, tw, th, outDims);
}

/* Preview: every factor x factor block averaged to one sample, across the Bayer channels. */
ND(jbyteArray, nativeDecodeFramePreview)(JNIEnv *env, jobject self, jint index, jint factor, jintArray outDims) {
    McrawFile *f = OPEN_FILE(env, self);
    uint16_t *s = read_frame(f, index);
    if (!s || factor <= 0) { free(s); return NULL; }
    int dw = f->width / factor > 0 ? f->width / factor : 1, dh = f->height / factor > 0 ? f->height / factor : 1;
    uint16_t *out = malloc((size_t)dw * dh * 2);
    downsample_u16(s, f->width, f->height, out, dw, dh);
    jbyteArray a = samples_to_bytes(env, out, (size_t)dw * dh);
    jint dims[2] = { dw, dh };
    (*env)->SetIntArrayRegion(env, outDims, 0, 2, dims);
    free(s); free(out);
    return a;
}

ND(jboolean, nativeCacheOpenFd)(JNIEnv *env, jobject self, jint fd) {
    Decoder *d = decoder(env, self);
    mcraw_close(&d->cache);
    return mcraw_open_fd(fd, &d->cache) == 0;
}

ND(void, nativeCacheClose)(JNIEnv *env, jobject self) { mcraw_close(&decoder(env, self)->cache); }

ND(jbyteArray, nativeCacheDecodeFrameDownsampledWithDims)(JNIEnv *env, jobject self, jint index, jint tw, jint th,
                                                          jintArray outDims) {
    return downsampled(env, &decoder(env, self)->cache, index, tw, th, outDims);
}

ND(jboolean, nativeSeekToFrame)(JNIEnv *env, jobject self, jint index) {
    Decoder *d = decoder(env, self);
    if (d->file.fd < 0 || index < 0 || index >= d->file.frame_count) return JNI_FALSE;
    d->position = index;
    return JNI_TRUE;
}

ND(jboolean, nativeExtractFrameToDng)(JNIEnv *env, jobject self, jint index, jint outputFd) {
    McrawFile *f = OPEN_FILE(env, self);
    uint16_t *s = read_frame(f, index);
    if (!s) return JNI_FALSE;
    DngInfo info;
    dng_info_from_mcraw(f, &info);
    int rc = dng_write_fd(outputFd, s, &info);
    free(s);
    return rc == 0;
}

/* ---- DngDecoder ---- */

typedef struct { DngInfo info; uint16_t *samples; } Dng;

#define DD(ret, name) JNIEXPORT ret JNICALL Java_com_lanlavel_decoder_DngDecoder_##name

static Dng *dng(JNIEnv *env, jobject self) { return instance_get(env, self); }

DD(void, nativeClose)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    if (d) { free(d->samples); free(d); }
    instance_set(env, self, NULL);
}

DD(jboolean, nativeOpenFd)(JNIEnv *env, jobject self, jint fd) {
    Java_com_lanlavel_decoder_DngDecoder_nativeClose(env, self);
    Dng *d = calloc(1, sizeof *d);
    if (dng_read_fd(fd, &d->info, &d->samples) != 0) { free(d); return JNI_FALSE; }
    instance_set(env, self, d);
    return JNI_TRUE;
}

DD(jboolean, nativeIsOpen)(JNIEnv *env, jobject self) { return dng(env, self) != NULL; }
#define DNG_INT(name, field) DD(jint, name)(JNIEnv *env, jobject self) { Dng *d = dng(env, self); return d ? d->info.field : 0; }
DNG_INT(nativeGetWidth, width)
DNG_INT(nativeGetHeight, height)
DNG_INT(nativeGetBlackLevel, black_level)
DNG_INT(nativeGetWhiteLevel, white_level)
DNG_INT(nativeGetIso, iso)
DD(jstring, nativeGetSensorArrangement)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    return (*env)->NewStringUTF(env, d ? d->info.cfa : "");
}
DD(jfloatArray, nativeGetAsShotNeutral)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    return d ? new_float_array(env, d->info.as_shot_neutral, 3) : NULL;
}
DD(jfloatArray, nativeGetColorMatrix)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    return d ? new_float_array(env, d->info.color_matrix, 9) : NULL;
}
DD(jstring, nativeGetCameraModel)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    return d ? (*env)->NewStringUTF(env, d->info.camera_model) : NULL;
}
DD(jdouble, nativeGetExposureTime)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    return d ? d->info.exposure_time : 0;
}
DD(jbyteArray, nativeGetRawData)(JNIEnv *env, jobject self) {
    Dng *d = dng(env, self);
    return d ? samples_to_bytes(env, d->samples, (size_t)d->info.width * d->info.height) : NULL;
}
