/*
 * The export part of the mcrawdecoder stand-in (see stub.h): GpuExporter and ProResEncoder, with
 * no GPU and no codec. GpuExporter opens the MCRAW file it is given (or takes raw Bayer samples)
 * and builds every frame it hands back from that frame's samples: each output pixel comes from
 * the matching 2x2 Bayer cell (R, (G1+G2)/2, B, mapped from [black, white] to 0..1 and multiplied
 * by the white-balance gains, then mixed with the fade overlay if one is set), as RGBA bytes,
 * BT.709/BT.2020 YCbCr planes or P010. Setters only store their values. A frame rendered "into
 * the Surface" (or a crossfade blended into it) is handed as top-down RGBA bytes to the encoder
 * input surface stand-in, com.lanlavel.stubs.EncoderInputSurface.frameRendered(surface, rgba,
 * ptsNs), which queues it as the encoder's input; without that class the frame is only counted.
 * ProResEncoder writes a small header ("PRSTUB") and then appends each frame's raw bytes.
 */
#include "stub.h"

#include <fcntl.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- GpuExporter state ---- */

typedef struct { float *v; int n; } Floats;

typedef struct {
    McrawFile file;             /* fd -1 when the samples came from initWithRawData */
    uint16_t *samples;          /* one frame, width x height */
    int cached;                 /* frame held in samples, -1 for none */
    int width, height, frame_count;
    int pattern, black, white;
    float wb[3];
    int surface, ten_bit, p010;
    jobject surface_ref;        /* global reference to the Surface, NULL without one */
    /* stored settings */
    int dataspace, minimal_export, curve_mode, transfer_function, tonemap_mode;
    int output_color_space, demosaic, highlight_enabled, dcp_enabled, lut_size, dcp_encoding[2];
    float grading[40], lut_strength, spatial_denoise, highlight_recovery, prefetch_step;
    int prefetch_start, source_crop[4], encoder_size[2];
    int has_crop, rotation90, flip[2];
    float crop[4], rotation_fine, color_matrix[9];
    int temporal_on, temporal_frames, advanced_on, advanced_frames, temporal_fill;
    float temporal_threshold, motion_sensitivity, advanced_threshold;
    Floats lut, curves, dcp_matrix, dcp_huesat, dcp_look, dcp_tone;
    int dcp_huesat_dims[3], dcp_look_dims[3];
    int has_fade, has_blend, blend_fbo[2];
    float fade[4], blend_alpha;
    /* crossfade "FBOs": two RGBA buffers */
    uint8_t *fbo[2];
    int fbo_w, fbo_h;
    int64_t pts;
    long frames_out;
} Exporter;

#define GE(ret, name) JNIEXPORT ret JNICALL Java_com_lanlavel_export_GpuExporter_##name
#define STATE Exporter *s = instance_get(env, self)

static void floats_clear(Floats *f) { free(f->v); f->v = NULL; f->n = 0; }

/* Copies arr into f (replacing what it held); returns the length. */
static int floats_set(JNIEnv *env, jfloatArray arr, Floats *f) {
    floats_clear(f);
    if (!arr) return 0;
    f->n = (*env)->GetArrayLength(env, arr);
    f->v = malloc(sizeof(float) * (f->n ? f->n : 1));
    (*env)->GetFloatArrayRegion(env, arr, 0, f->n, f->v);
    return f->n;
}

static void exporter_free(JNIEnv *env, Exporter *s) {
    if (!s) return;
    if (s->surface_ref) (*env)->DeleteGlobalRef(env, s->surface_ref);
    mcraw_close(&s->file);
    free(s->samples); free(s->fbo[0]); free(s->fbo[1]);
    Floats *all[] = { &s->lut, &s->curves, &s->dcp_matrix, &s->dcp_huesat, &s->dcp_look, &s->dcp_tone };
    for (int i = 0; i < 6; i++) floats_clear(all[i]);
    free(s);
}

static void set_levels(Exporter *s, int pattern, int black, int white, float r, float g, float b) {
    s->pattern = pattern >= 0 && pattern <= 3 ? pattern : 0;
    s->black = black; s->white = white;
    if (s->white <= s->black && s->file.fd >= 0) { s->black = s->file.black_level; s->white = s->file.white_level; }
    if (s->white <= s->black) s->white = s->black + 1;
    s->wb[0] = r; s->wb[1] = g; s->wb[2] = b;
}

/* Makes file the exporter's source (taking it over); 0 on success. */
static int take_file(Exporter *s, McrawFile *file) {
    uint16_t *buf = malloc(sizeof(uint16_t) * (size_t)file->width * file->height);
    if (!buf) { mcraw_close(file); return -1; }
    mcraw_close(&s->file);
    free(s->samples);
    s->file = *file; s->samples = buf; s->cached = -1;
    s->width = file->width; s->height = file->height; s->frame_count = file->frame_count;
    return 0;
}

static Exporter *exporter_new(void) {
    Exporter *s = calloc(1, sizeof *s);
    s->file.fd = -1; s->cached = -1; s->lut_strength = 1; s->prefetch_step = 1;
    return s;
}

/* The shared body of the fd-based inits: a new state replaces the old one only on success. */
static jboolean init_fd(JNIEnv *env, jobject self, int fd, int pattern, int black, int white,
                        float r, float g, float b, jobject surface, int ten_bit, int p010) {
    McrawFile file;
    if (mcraw_open_fd(fd, &file) != 0) return JNI_FALSE;
    Exporter *s = exporter_new();
    if (take_file(s, &file) != 0) { exporter_free(env, s); return JNI_FALSE; }
    set_levels(s, pattern, black, white, r, g, b);
    s->surface = surface != NULL; s->ten_bit = ten_bit; s->p010 = p010;
    s->surface_ref = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    exporter_free(env, instance_get(env, self));
    instance_set(env, self, s);
    return JNI_TRUE;
}

/* The samples of frame index, or NULL when it can't be read. */
static const uint16_t *read_frame(Exporter *s, int index) {
    if (!s || !s->samples || index < 0 || index >= s->frame_count) return NULL;
    if (index == s->cached) return s->samples;
    if (s->file.fd < 0 || mcraw_read_frame(&s->file, index, s->samples) != 0) return NULL;
    s->cached = index;
    return s->samples;
}

/* ---- pixels ---- */

static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

/* RGB (0..1) of output pixel (x, y) in a dw x dh picture of the frame p. */
static void pixel_rgb(const Exporter *s, const uint16_t *p, int x, int y, int dw, int dh, float rgb[3]) {
    int cw = s->width / 2 > 0 ? s->width / 2 : 1, ch = s->height / 2 > 0 ? s->height / 2 : 1;
    int x0 = (int)((int64_t)x * cw / dw) * 2, y0 = (int)((int64_t)y * ch / dh) * 2;
    int x1 = x0 + 1 < s->width ? x0 + 1 : x0, y1 = y0 + 1 < s->height ? y0 + 1 : y0;
    int v[4] = { p[(size_t)y0 * s->width + x0], p[(size_t)y0 * s->width + x1],
                 p[(size_t)y1 * s->width + x0], p[(size_t)y1 * s->width + x1] };
    static const int red_at[4] = { 0, 3, 1, 2 };    /* RGGB, BGGR, GRBG, GBRG; blue is 3 - red */
    int r = red_at[s->pattern], b = 3 - r;
    float raw[3] = { v[r], (v[0] + v[1] + v[2] + v[3] - v[r] - v[b]) / 2.0f, v[b] };
    for (int c = 0; c < 3; c++) {
        rgb[c] = clamp01(clamp01((raw[c] - s->black) / (float)(s->white - s->black)) * s->wb[c]);
        if (s->has_fade) rgb[c] += (clamp01(s->fade[c]) - rgb[c]) * clamp01(s->fade[3]);
    }
}

/* RGBA bytes of a dw x dh picture of frame p, rows top-down or bottom-up (GL order). */
static void render_rgba(const Exporter *s, const uint16_t *p, int dw, int dh, uint8_t *out, int bottom_up) {
    float rgb[3];
    for (int y = 0; y < dh; y++) {
        uint8_t *row = out + (size_t)(bottom_up ? dh - 1 - y : y) * dw * 4;
        for (int x = 0; x < dw; x++, row += 4) {
            pixel_rgb(s, p, x, y, dw, dh, rgb);
            for (int c = 0; c < 3; c++) row[c] = (uint8_t)(rgb[c] * 255 + 0.5f);
            row[3] = 255;
        }
    }
}

/* YCbCr planes of frame p at full size, top-down: quantised to bits, full or limited range,
 * colour space index 2 (BT.2020) or else BT.709; chroma subsampled by sub (1: 4:4:4, 2: 4:2:0),
 * each chroma sample from the averaged RGB of its block. The planes are malloc'd. */
typedef struct { uint16_t *y, *cb, *cr; int cw, ch; } Planes;

static int quant(float v, int chroma, int bits, int limited) {
    int max = (1 << bits) - 1;
    float q = limited ? (chroma ? 128 + 224 * v : 16 + 219 * v) * (float)(1 << (bits - 8))
                      : (chroma ? (float)(1 << (bits - 1)) + v * max : v * max);
    int i = (int)(q + 0.5f);
    return i < 0 ? 0 : i > max ? max : i;
}

static int make_planes(const Exporter *s, const uint16_t *p, int color_space, int bits, int limited,
                       int sub, Planes *out) {
    int w = s->width, h = s->height;
    float kr = color_space == 2 ? 0.2627f : 0.2126f, kb = color_space == 2 ? 0.0593f : 0.0722f;
    out->cw = (w + sub - 1) / sub; out->ch = (h + sub - 1) / sub;
    out->y = malloc(sizeof(uint16_t) * (size_t)w * h);
    out->cb = malloc(sizeof(uint16_t) * (size_t)out->cw * out->ch);
    out->cr = malloc(sizeof(uint16_t) * (size_t)out->cw * out->ch);
    if (!out->y || !out->cb || !out->cr) { free(out->y); free(out->cb); free(out->cr); return -1; }
    float rgb[3];
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            pixel_rgb(s, p, x, y, w, h, rgb);
            out->y[(size_t)y * w + x] = quant(kr * rgb[0] + (1 - kr - kb) * rgb[1] + kb * rgb[2], 0, bits, limited);
        }
    for (int cy = 0; cy < out->ch; cy++)
        for (int cx = 0; cx < out->cw; cx++) {
            float sum[3] = { 0, 0, 0 };
            int n = 0;
            for (int y = cy * sub; y < cy * sub + sub && y < h; y++)
                for (int x = cx * sub; x < cx * sub + sub && x < w; x++, n++) {
                    pixel_rgb(s, p, x, y, w, h, rgb);
                    for (int c = 0; c < 3; c++) sum[c] += rgb[c];
                }
            float r = sum[0] / n, g = sum[1] / n, b = sum[2] / n, luma = kr * r + (1 - kr - kb) * g + kb * b;
            out->cb[(size_t)cy * out->cw + cx] = quant((b - luma) / (2 * (1 - kb)), 1, bits, limited);
            out->cr[(size_t)cy * out->cw + cx] = quant((r - luma) / (2 * (1 - kr)), 1, bits, limited);
        }
    return 0;
}

static void planes_free(Planes *pl) { free(pl->y); free(pl->cb); free(pl->cr); }

static void put16(uint8_t *p, unsigned v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); }

/* P010 bytes: the Y plane (w x h), then interleaved Cb, Cr (cw x ch); 10-bit values in the high
 * bits of little-endian 16-bit words. Returns the byte count. */
static size_t p010_size(int w, int h, int cw, int ch) { return (size_t)w * h * 2 + (size_t)cw * ch * 4; }

static size_t write_p010(uint8_t *dst, const Planes *pl, int w, int h) {
    size_t n = (size_t)w * h, nc = (size_t)pl->cw * pl->ch;
    for (size_t i = 0; i < n; i++) put16(dst + 2 * i, pl->y[i] << 6);
    for (size_t i = 0; i < nc; i++) {
        put16(dst + 2 * n + 4 * i, pl->cb[i] << 6);
        put16(dst + 2 * n + 4 * i + 2, pl->cr[i] << 6);
    }
    return p010_size(w, h, pl->cw, pl->ch);
}

/* The bytes a planar frame of w x h holds per sample (2, 1, or 0 when y is too short), and its
 * chroma size: full when cb and cr hold w x h samples, else halved (4:2:0), 0 when too short. */
static int plane_layout(JNIEnv *env, jbyteArray y, jbyteArray cb, jbyteArray cr, int w, int h, int *cw, int *ch) {
    if (!y || !cb || !cr || w <= 0 || h <= 0) return 0;
    jsize ny = (*env)->GetArrayLength(env, y), nb = (*env)->GetArrayLength(env, cb), nr = (*env)->GetArrayLength(env, cr);
    int bps = ny >= (jsize)w * h * 2 ? 2 : ny >= (jsize)w * h ? 1 : 0;
    jsize nc = nb < nr ? nb : nr;
    if (!bps) return 0;
    if (nc >= (jsize)w * h * bps) { *cw = w; *ch = h; }
    else { *cw = (w + 1) / 2; *ch = (h + 1) / 2; }
    return nc >= (jsize)*cw * *ch * bps ? bps : 0;
}

/* A plane of count samples (bps bytes each, little-endian) as 10-bit values. */
static uint16_t *plane_10bit(JNIEnv *env, jbyteArray arr, size_t count, int bps) {
    uint8_t *b = malloc(count * bps);
    uint16_t *v = malloc(sizeof(uint16_t) * count);
    if (!b || !v) { free(b); free(v); return NULL; }
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize)(count * bps), (jbyte *)b);
    for (size_t i = 0; i < count; i++) {
        unsigned s = bps == 2 ? (unsigned)(b[2 * i] | b[2 * i + 1] << 8) : (unsigned)b[i] << 2;
        v[i] = s > 1023 ? 1023 : s;
    }
    free(b);
    return v;
}

/* A direct buffer's memory when it holds at least need bytes, else NULL. */
static uint8_t *buffer_at_least(JNIEnv *env, jobject buffer, size_t need) {
    if (!buffer) return NULL;
    uint8_t *p = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    return p && cap >= 0 && (size_t)cap >= need ? p : NULL;
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return NULL;
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", sig);
    if (!init) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, c, init, ap);
    va_end(ap);
    return o;
}

/* ---- GpuExporter: init and release ---- */

GE(jboolean, nativeInit)(JNIEnv *env, jobject self, jint fd, jint pattern, jint black, jint white,
                         jfloat wbR, jfloat wbG, jfloat wbB, jstring shaderCachePath) {
    return init_fd(env, self, fd, pattern, black, white, wbR, wbG, wbB, NULL, 0, 0);
}

GE(jboolean, nativeInitWithRawData)(JNIEnv *env, jobject self, jbyteArray raw, jint width, jint height,
                                    jint pattern, jint black, jint white, jfloat wbR, jfloat wbG, jfloat wbB,
                                    jstring shaderCachePath) {
    /* raw: width x height little-endian u16 Bayer samples */
    size_t n = width > 0 && height > 0 ? (size_t)width * height : 0;
    if (!raw || !n || (size_t)(*env)->GetArrayLength(env, raw) < n * 2) return JNI_FALSE;
    Exporter *s = exporter_new();
    uint8_t *bytes = malloc(n * 2);
    s->samples = malloc(sizeof(uint16_t) * n);
    if (!bytes || !s->samples) { free(bytes); exporter_free(env, s); return JNI_FALSE; }
    (*env)->GetByteArrayRegion(env, raw, 0, (jsize)(n * 2), (jbyte *)bytes);
    for (size_t i = 0; i < n; i++) s->samples[i] = (uint16_t)(bytes[2 * i] | bytes[2 * i + 1] << 8);
    free(bytes);
    s->width = width; s->height = height; s->frame_count = 1; s->cached = 0;
    set_levels(s, pattern, black, white, wbR, wbG, wbB);
    exporter_free(env, instance_get(env, self));
    instance_set(env, self, s);
    return JNI_TRUE;
}

/* Switches the source file and levels, keeping every setting and the crossfade buffers. */
GE(jboolean, nativeReinitFile)(JNIEnv *env, jobject self, jint fd, jint pattern, jint black, jint white,
                               jfloat wbR, jfloat wbG, jfloat wbB) {
    STATE;
    if (!s) return init_fd(env, self, fd, pattern, black, white, wbR, wbG, wbB, NULL, 0, 0);
    McrawFile file;
    if (mcraw_open_fd(fd, &file) != 0 || take_file(s, &file) != 0) return JNI_FALSE;
    set_levels(s, pattern, black, white, wbR, wbG, wbB);
    return JNI_TRUE;
}

GE(jboolean, nativeInitP010Pipeline)(JNIEnv *env, jobject self, jint fd, jobject surface, jint pattern,
                                     jint black, jint white, jfloat wbR, jfloat wbG, jfloat wbB,
                                     jstring shaderCachePath) {
    if (!surface) return JNI_FALSE;
    return init_fd(env, self, fd, pattern, black, white, wbR, wbG, wbB, surface, 1, 1);
}

GE(jboolean, nativeInitWithSurface)(JNIEnv *env, jobject self, jint fd, jobject surface, jint pattern,
                                    jint black, jint white, jfloat wbR, jfloat wbG, jfloat wbB,
                                    jboolean use10Bit, jstring shaderCachePath, jboolean preferRecordable) {
    if (!surface) return JNI_FALSE;
    return init_fd(env, self, fd, pattern, black, white, wbR, wbG, wbB, surface, use10Bit, 0);
}

GE(void, nativeRelease)(JNIEnv *env, jobject self) {
    exporter_free(env, instance_get(env, self));
    instance_set(env, self, NULL);
}

/* ---- GpuExporter: frames ---- */

GE(jbyteArray, nativeDecodeFrame)(JNIEnv *env, jobject self, jint index) {
    STATE;
    const uint16_t *p = read_frame(s, index);
    if (!p) return NULL;
    size_t size = (size_t)s->width * s->height * 4;
    uint8_t *rgba = malloc(size);
    if (!rgba) return NULL;
    render_rgba(s, p, s->width, s->height, rgba, 1);   /* callers flip GL's bottom-up rows */
    jbyteArray out = new_byte_array(env, rgba, (jsize)size);
    free(rgba);
    return out;
}

GE(jboolean, nativeDecodeFrameToBuffer)(JNIEnv *env, jobject self, jint index, jobject buffer) {
    STATE;
    const uint16_t *p = read_frame(s, index);
    uint8_t *dst = p ? buffer_at_least(env, buffer, (size_t)s->width * s->height * 4) : NULL;
    if (!dst) return JNI_FALSE;
    render_rgba(s, p, s->width, s->height, dst, 1);
    return JNI_TRUE;
}

GE(jobject, nativeDecodeFrameDownsampled)(JNIEnv *env, jobject self, jint index, jint maxSize) {
    STATE;
    const uint16_t *p = read_frame(s, index);
    if (!p || maxSize <= 0) return NULL;
    int dw = s->width, dh = s->height, longest = dw > dh ? dw : dh;
    if (longest > maxSize) {
        dw = (int)((int64_t)dw * maxSize / longest); dh = (int)((int64_t)dh * maxSize / longest);
        if (dw < 1) dw = 1;
        if (dh < 1) dh = 1;
    }
    size_t size = (size_t)dw * dh * 4;
    uint8_t *rgba = malloc(size);
    if (!rgba) return NULL;
    render_rgba(s, p, dw, dh, rgba, 0);   /* copied straight into a Bitmap: top-down */
    jbyteArray data = new_byte_array(env, rgba, (jsize)size);
    free(rgba);
    if (!data) return NULL;
    return new_object(env, "com/lanlavel/export/GpuExporter$DownsampledFrame", "([BII)V", data, dw, dh);
}

/* Planes of bitDepth bits (1 byte per sample up to 8 bits, else 2 little-endian), full range. */
GE(jobject, nativeDecodeFrameYCbCr)(JNIEnv *env, jobject self, jint index, jint bitDepth, jboolean is444,
                                    jint colorSpace) {
    STATE;
    const uint16_t *p = read_frame(s, index);
    if (!p) return NULL;
    int bits = bitDepth < 8 ? 8 : bitDepth > 16 ? 16 : bitDepth, bps = bits > 8 ? 2 : 1;
    Planes pl;
    if (make_planes(s, p, colorSpace, bits, 0, is444 ? 1 : 2, &pl) != 0) return NULL;
    size_t counts[3] = { (size_t)s->width * s->height, (size_t)pl.cw * pl.ch, (size_t)pl.cw * pl.ch };
    uint16_t *src[3] = { pl.y, pl.cb, pl.cr };
    jbyteArray arr[3] = { NULL, NULL, NULL };
    uint8_t *bytes = malloc(counts[0] * bps);
    for (int k = 0; k < 3 && bytes; k++) {
        for (size_t i = 0; i < counts[k]; i++) {
            if (bps == 2) put16(bytes + 2 * i, src[k][i]);
            else bytes[i] = (uint8_t)src[k][i];
        }
        arr[k] = new_byte_array(env, bytes, (jsize)(counts[k] * bps));
    }
    free(bytes);
    planes_free(&pl);
    if (!arr[0] || !arr[1] || !arr[2]) return NULL;
    return new_object(env, "com/lanlavel/export/GpuExporter$YCbCrFrame", "([B[B[BIII)V",
                      arr[0], arr[1], arr[2], s->width, s->height, bits);
}

GE(jint, nativeGetFrameCount)(JNIEnv *env, jobject self) { STATE; return s ? s->frame_count : 0; }
GE(jint, nativeGetWidth)(JNIEnv *env, jobject self) { STATE; return s ? s->width : 0; }
GE(jint, nativeGetHeight)(JNIEnv *env, jobject self) { STATE; return s ? s->height : 0; }
GE(jboolean, nativeIsActual10Bit)(JNIEnv *env, jobject self) { STATE; return s && s->ten_bit; }

/* ---- GpuExporter: surfaces and P010 (surface renders go to the surface stand-in, see the top) ---- */

/* 0 as ANativeWindow_setBuffersDataSpace would give, -1 without a surface. */
GE(jint, nativeSetSurfaceDataSpace)(JNIEnv *env, jobject self, jobject surface, jint dataspace) {
    STATE;
    if (!surface) return -1;
    if (s) s->dataspace = dataspace;
    return 0;
}

/* True when the planes hold a whole frame of width x height (as decodeFrameYCbCr makes them). */
GE(jboolean, nativeWriteP010Frame)(JNIEnv *env, jobject self, jobject surface, jbyteArray y, jbyteArray cb,
                                   jbyteArray cr, jint width, jint height, jlong presentationTimeNs) {
    STATE;
    int cw, ch;
    if (!surface || !plane_layout(env, y, cb, cr, width, height, &cw, &ch)) return JNI_FALSE;
    if (s) { s->pts = presentationTimeNs; s->frames_out++; }
    return JNI_TRUE;
}

/* Returns the P010 byte count written, or -1 (planes too short for width x height, or buffer too
 * small). 2-byte samples are taken as 10-bit values, 1-byte samples as 8-bit. */
GE(jint, nativePackP010ToByteBuffer)(JNIEnv *env, jobject self, jobject buffer, jbyteArray y, jbyteArray cb,
                                     jbyteArray cr, jint width, jint height) {
    Planes pl;
    int bps = plane_layout(env, y, cb, cr, width, height, &pl.cw, &pl.ch);
    uint8_t *dst = bps ? buffer_at_least(env, buffer, p010_size(width, height, pl.cw, pl.ch)) : NULL;
    if (!dst) return -1;
    size_t nc = (size_t)pl.cw * pl.ch;
    pl.y = plane_10bit(env, y, (size_t)width * height, bps);
    pl.cb = plane_10bit(env, cb, nc, bps);
    pl.cr = plane_10bit(env, cr, nc, bps);
    jint n = pl.y && pl.cb && pl.cr ? (jint)write_p010(dst, &pl, width, height) : -1;
    planes_free(&pl);
    return n;
}

/* Returns the P010 byte count written (4:2:0, or 4:4:4 chroma when !use420), or -1. */
GE(jint, nativeRenderFrameP010ToByteBuffer)(JNIEnv *env, jobject self, jint index, jobject buffer,
                                            jint colorSpace, jboolean use420, jboolean limitedRange) {
    STATE;
    const uint16_t *p = read_frame(s, index);
    if (!p) return -1;
    int sub = use420 ? 2 : 1, cw = (s->width + sub - 1) / sub, ch = (s->height + sub - 1) / sub;
    uint8_t *dst = buffer_at_least(env, buffer, p010_size(s->width, s->height, cw, ch));
    Planes pl;
    if (!dst || make_planes(s, p, colorSpace, 10, limitedRange, sub, &pl) != 0) return -1;
    jint n = (jint)write_p010(dst, &pl, s->width, s->height);
    planes_free(&pl);
    return n;
}

static int fbos_ok(const Exporter *s, int a, int b);
static void blend_fbos(const Exporter *s, int a, int b, float alpha, uint8_t *dst);

/* Hands w x h RGBA bytes to the encoder input surface stand-in (see the top); its answer, or true
 * without it. A Java exception it throws stays pending for the caller. */
static jboolean hand_to_surface(JNIEnv *env, Exporter *s, const uint8_t *rgba, int w, int h, int64_t pts) {
    s->pts = pts; s->frames_out++;
    jclass cls = (*env)->FindClass(env, "com/lanlavel/stubs/EncoderInputSurface");
    if (!cls) { (*env)->ExceptionClear(env); return JNI_TRUE; }
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "frameRendered", "(Landroid/view/Surface;[BJ)Z");
    jbyteArray arr = m ? (*env)->NewByteArray(env, (jsize)((size_t)w * h * 4)) : NULL;
    if (!arr) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)((size_t)w * h * 4), (const jbyte *)rgba);
    jboolean ok = (*env)->CallStaticBooleanMethod(env, cls, m, s->surface_ref, arr, (jlong)pts);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : ok;
}

/* The surface renders read (and so check) the frame and hand its picture to the surface; with a
 * crossfade blend request set, the blend of the two buffers is handed instead. */
static jboolean render_to_surface(JNIEnv *env, Exporter *s, int index, int64_t pts) {
    const uint16_t *p = s && s->surface ? read_frame(s, index) : NULL;
    if (!p) return JNI_FALSE;
    int blend = s->has_blend && fbos_ok(s, s->blend_fbo[0], s->blend_fbo[1]);
    int w = blend ? s->fbo_w : s->width, h = blend ? s->fbo_h : s->height;
    uint8_t *rgba = malloc((size_t)w * h * 4);
    if (!rgba) return JNI_FALSE;
    if (blend) blend_fbos(s, s->blend_fbo[0], s->blend_fbo[1], s->blend_alpha, rgba);
    else render_rgba(s, p, w, h, rgba, 0);
    jboolean ok = hand_to_surface(env, s, rgba, w, h, pts);
    free(rgba);
    return ok;
}

GE(jboolean, nativeRenderFrameP010)(JNIEnv *env, jobject self, jint index, jlong pts, jboolean limitedRange) {
    STATE;
    return s && s->p010 ? render_to_surface(env, s, index, pts) : JNI_FALSE;
}
GE(jboolean, nativeFlushP010Pipeline)(JNIEnv *env, jobject self) { STATE; return s && s->p010; }
GE(jboolean, nativeRenderFrameToSurface)(JNIEnv *env, jobject self, jint index, jlong pts) {
    STATE;
    return render_to_surface(env, s, index, pts);
}
GE(void, nativeSetPresentationTime)(JNIEnv *env, jobject self, jlong pts) { STATE; if (s) s->pts = pts; }
GE(void, nativeSeekPrefetch)(JNIEnv *env, jobject self, jint start) { STATE; if (s) s->prefetch_start = start; }
GE(void, nativeSetPrefetchStep)(JNIEnv *env, jobject self, jfloat step) { STATE; if (s) s->prefetch_step = step; }
GE(void, nativeSetMinimalExport)(JNIEnv *env, jobject self, jboolean on) { STATE; if (s) s->minimal_export = on; }

/* ---- GpuExporter: grading settings (stored only) ---- */

GE(void, nativeSetColorGrading)(JNIEnv *env, jobject self,
        jfloat brightness, jfloat contrast, jfloat saturation, jfloat vibrance, jfloat temperature, jfloat tint,
        jfloat highlights, jfloat midtones, jfloat shadows, jfloat whites, jfloat blacks, jfloat highlightRecovery,
        jfloat vignetteAmount, jfloat vignetteRadius, jfloat vignetteSoftness, jfloat gamma,
        jfloat shadowsR, jfloat shadowsG, jfloat shadowsB, jfloat shadowsI,
        jfloat midtonesR, jfloat midtonesG, jfloat midtonesB, jfloat midtonesI,
        jfloat highlightsR, jfloat highlightsG, jfloat highlightsB, jfloat highlightsI,
        jfloat sharpenAmount, jfloat sharpenRadius, jfloat sharpenThreshold,
        jfloat nlmDenoise, jfloat chromaDenoise, jfloat grainAmount, jfloat grainSize,
        jfloat caCorrection, jfloat dehazeStrength, jfloat localContrast, jfloat hotPixelFilter,
        jfloat toneMapStrength) {
    STATE;
    if (!s) return;
    float g[40] = { brightness, contrast, saturation, vibrance, temperature, tint,
        highlights, midtones, shadows, whites, blacks, highlightRecovery,
        vignetteAmount, vignetteRadius, vignetteSoftness, gamma,
        shadowsR, shadowsG, shadowsB, shadowsI, midtonesR, midtonesG, midtonesB, midtonesI,
        highlightsR, highlightsG, highlightsB, highlightsI, sharpenAmount, sharpenRadius, sharpenThreshold,
        nlmDenoise, chromaDenoise, grainAmount, grainSize, caCorrection, dehazeStrength, localContrast,
        hotPixelFilter, toneMapStrength };
    memcpy(s->grading, g, sizeof g);
}

/* A LUT needs lutSize^3 RGB entries. */
GE(jboolean, nativeUploadLut)(JNIEnv *env, jobject self, jfloatArray data, jint lutSize) {
    STATE;
    if (!s || lutSize <= 0 || floats_set(env, data, &s->lut) < lutSize * lutSize * lutSize * 3) {
        if (s) floats_clear(&s->lut);
        return JNI_FALSE;
    }
    s->lut_size = lutSize;
    return JNI_TRUE;
}
GE(void, nativeClearLut)(JNIEnv *env, jobject self) { STATE; if (s) { floats_clear(&s->lut); s->lut_size = 0; } }
GE(void, nativeSetLutStrength)(JNIEnv *env, jobject self, jfloat v) { STATE; if (s) s->lut_strength = v; }
GE(jboolean, nativeUploadCurves)(JNIEnv *env, jobject self, jfloatArray data) {
    STATE;
    return s && floats_set(env, data, &s->curves) > 0;
}
GE(void, nativeClearCurves)(JNIEnv *env, jobject self) { STATE; if (s) floats_clear(&s->curves); }
GE(void, nativeSetCurveMode)(JNIEnv *env, jobject self, jint v) { STATE; if (s) s->curve_mode = v; }
GE(void, nativeSetTransferFunction)(JNIEnv *env, jobject self, jint v) { STATE; if (s) s->transfer_function = v; }

GE(void, nativeSetTemporalParams)(JNIEnv *env, jobject self, jboolean on, jint frames, jfloat threshold) {
    STATE;
    if (s) { s->temporal_on = on; s->temporal_frames = frames; s->temporal_threshold = threshold; }
}
GE(void, nativeSetTemporalMotionSensitivity)(JNIEnv *env, jobject self, jfloat v) { STATE; if (s) s->motion_sensitivity = v; }

GE(jboolean, nativeSetAdvancedTemporalDenoise)(JNIEnv *env, jobject self, jboolean on, jint frames, jfloat threshold) {
    STATE;
    if (!s || (on && frames <= 0)) return JNI_FALSE;
    s->advanced_on = on; s->advanced_frames = frames; s->advanced_threshold = threshold;
    if (!on || s->temporal_fill > frames) s->temporal_fill = on ? frames : 0;
    return JNI_TRUE;
}
/* Each frame read joins the temporal buffer, which holds up to the advanced frame count. */
GE(jboolean, nativeRenderFrameWithTemporalDenoise)(JNIEnv *env, jobject self, jint index) {
    STATE;
    if (!read_frame(s, index)) return JNI_FALSE;
    if (s->advanced_on && s->temporal_fill < s->advanced_frames) s->temporal_fill++;
    return JNI_TRUE;
}
GE(jint, nativeGetTemporalBufferSize)(JNIEnv *env, jobject self) { STATE; return s ? s->temporal_fill : 0; }
GE(void, nativeResetTemporalBuffer)(JNIEnv *env, jobject self) { STATE; if (s) s->temporal_fill = 0; }

GE(void, nativeSetSpatialDenoiseStrength)(JNIEnv *env, jobject self, jfloat v) { STATE; if (s) s->spatial_denoise = v; }
GE(void, nativeSetTonemapMode)(JNIEnv *env, jobject self, jint v) { STATE; if (s) s->tonemap_mode = v; }
GE(void, nativeSetOutputColorSpace)(JNIEnv *env, jobject self, jint v) { STATE; if (s) s->output_color_space = v; }
GE(void, nativeSetSourceCrop)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {
    STATE;
    if (s) { s->source_crop[0] = x; s->source_crop[1] = y; s->source_crop[2] = w; s->source_crop[3] = h; }
}
GE(void, nativeSetEncoderDimensions)(JNIEnv *env, jobject self, jint w, jint h) {
    STATE;
    if (s) { s->encoder_size[0] = w; s->encoder_size[1] = h; }
}
GE(void, nativeSetCropTransform)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat w, jfloat h,
                                 jint rotation90, jfloat rotationFine, jboolean flipH, jboolean flipV) {
    STATE;
    if (!s) return;
    s->has_crop = 1; s->crop[0] = x; s->crop[1] = y; s->crop[2] = w; s->crop[3] = h;
    s->rotation90 = rotation90; s->rotation_fine = rotationFine; s->flip[0] = flipH; s->flip[1] = flipV;
}
GE(void, nativeClearCropTransform)(JNIEnv *env, jobject self) { STATE; if (s) s->has_crop = 0; }
GE(void, nativeSetColorMatrix)(JNIEnv *env, jobject self, jfloatArray m) {
    STATE;
    if (s && m && (*env)->GetArrayLength(env, m) >= 9) (*env)->GetFloatArrayRegion(env, m, 0, 9, s->color_matrix);
}
GE(void, nativeSetHighlightRecoveryEnabled)(JNIEnv *env, jobject self, jboolean on) { STATE; if (s) s->highlight_enabled = on; }
GE(void, nativeSetHighlightRecovery)(JNIEnv *env, jobject self, jfloat v) { STATE; if (s) s->highlight_recovery = v; }
GE(void, nativeSetDemosaicAlgorithm)(JNIEnv *env, jobject self, jint v) { STATE; if (s) s->demosaic = v; }

/* The fade overlay is mixed into every picture made from then on. */
GE(void, nativeSetFadeOverlay)(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b, jfloat alpha) {
    STATE;
    if (s) { s->has_fade = 1; s->fade[0] = r; s->fade[1] = g; s->fade[2] = b; s->fade[3] = alpha; }
}
GE(void, nativeClearFadeOverlay)(JNIEnv *env, jobject self) { STATE; if (s) s->has_fade = 0; }

/* ---- GpuExporter: crossfade buffers (two RGBA pictures, top-down) ---- */

static void release_fbos(Exporter *s) {
    free(s->fbo[0]); free(s->fbo[1]);
    s->fbo[0] = s->fbo[1] = NULL; s->fbo_w = s->fbo_h = 0;
}

static int fbos_ok(const Exporter *s, int a, int b) {
    return s && s->fbo[0] && a >= 0 && a <= 1 && b >= 0 && b <= 1;
}

GE(jboolean, nativeInitExportCrossfadeFbos)(JNIEnv *env, jobject self, jint w, jint h) {
    STATE;
    if (!s || w <= 0 || h <= 0) return JNI_FALSE;
    if (s->fbo[0] && s->fbo_w == w && s->fbo_h == h) return JNI_TRUE;
    release_fbos(s);
    s->fbo[0] = calloc((size_t)w * h, 4); s->fbo[1] = calloc((size_t)w * h, 4);
    if (!s->fbo[0] || !s->fbo[1]) { release_fbos(s); return JNI_FALSE; }
    s->fbo_w = w; s->fbo_h = h;
    return JNI_TRUE;
}

GE(jboolean, nativeRenderFrameToExportFbo)(JNIEnv *env, jobject self, jint index, jint fbo) {
    STATE;
    const uint16_t *p = fbos_ok(s, fbo, fbo) ? read_frame(s, index) : NULL;
    if (!p) return JNI_FALSE;
    render_rgba(s, p, s->fbo_w, s->fbo_h, s->fbo[fbo], 0);
    return JNI_TRUE;
}

/* Writes A * (1 - alpha) + B * alpha, fbo_w x fbo_h RGBA, to dst. */
static void blend_fbos(const Exporter *s, int a, int b, float alpha, uint8_t *dst) {
    size_t n = (size_t)s->fbo_w * s->fbo_h * 4;
    float t = clamp01(alpha);
    for (size_t i = 0; i < n; i++) dst[i] = (uint8_t)(s->fbo[a][i] * (1 - t) + s->fbo[b][i] * t + 0.5f);
}

GE(jboolean, nativeBlendExportFbosToSurface)(JNIEnv *env, jobject self, jint a, jint b, jfloat alpha, jlong pts) {
    STATE;
    if (!fbos_ok(s, a, b) || !s->surface) return JNI_FALSE;
    uint8_t *rgba = malloc((size_t)s->fbo_w * s->fbo_h * 4);
    if (!rgba) return JNI_FALSE;
    blend_fbos(s, a, b, alpha, rgba);
    jboolean ok = hand_to_surface(env, s, rgba, s->fbo_w, s->fbo_h, pts);
    free(rgba);
    return ok;
}

GE(void, nativeReleaseExportCrossfadeFbos)(JNIEnv *env, jobject self) { STATE; if (s) release_fbos(s); }

/* Writes A * (1 - alpha) + B * alpha, fbo_w x fbo_h RGBA, into the buffer. */
GE(jboolean, nativeBlendExportFbosToByteBuffer)(JNIEnv *env, jobject self, jint a, jint b, jfloat alpha,
                                                jobject buffer) {
    STATE;
    size_t n = fbos_ok(s, a, b) ? (size_t)s->fbo_w * s->fbo_h * 4 : 0;
    uint8_t *dst = n ? buffer_at_least(env, buffer, n) : NULL;
    if (!dst) return JNI_FALSE;
    blend_fbos(s, a, b, alpha, dst);
    return JNI_TRUE;
}

GE(void, nativeSetCrossfadeBlendRequest)(JNIEnv *env, jobject self, jint a, jint b, jfloat alpha) {
    STATE;
    if (s) { s->has_blend = 1; s->blend_fbo[0] = a; s->blend_fbo[1] = b; s->blend_alpha = alpha; }
}
GE(void, nativeClearCrossfadeBlendRequest)(JNIEnv *env, jobject self) { STATE; if (s) s->has_blend = 0; }

/* ---- GpuExporter: DCP profile (stored only) ---- */

GE(void, nativeSetDcpEnabled)(JNIEnv *env, jobject self, jboolean on) { STATE; if (s) s->dcp_enabled = on; }
GE(jboolean, nativeUploadDcpMatrix)(JNIEnv *env, jobject self, jfloatArray m) {
    STATE;
    return s && floats_set(env, m, &s->dcp_matrix) == 9;
}

/* A table of dims[0] x dims[1] x dims[2] entries of 3 floats (hue shift, saturation, value). */
static jboolean upload_table(JNIEnv *env, jintArray dims, jfloatArray data, Floats *dst, int out_dims[3]) {
    jint d[3] = { 0, 0, 0 };
    if (!dims || (*env)->GetArrayLength(env, dims) != 3) return JNI_FALSE;
    (*env)->GetIntArrayRegion(env, dims, 0, 3, d);
    if (d[0] <= 0 || d[1] <= 0 || d[2] <= 0 || floats_set(env, data, dst) < d[0] * d[1] * d[2] * 3) {
        floats_clear(dst);
        return JNI_FALSE;
    }
    for (int i = 0; i < 3; i++) out_dims[i] = d[i];
    return JNI_TRUE;
}
GE(jboolean, nativeUploadDcpHueSatMap)(JNIEnv *env, jobject self, jintArray dims, jfloatArray data, jint encoding) {
    STATE;
    if (!s || !upload_table(env, dims, data, &s->dcp_huesat, s->dcp_huesat_dims)) return JNI_FALSE;
    s->dcp_encoding[0] = encoding;
    return JNI_TRUE;
}
GE(jboolean, nativeUploadDcpLookTable)(JNIEnv *env, jobject self, jintArray dims, jfloatArray data, jint encoding) {
    STATE;
    if (!s || !upload_table(env, dims, data, &s->dcp_look, s->dcp_look_dims)) return JNI_FALSE;
    s->dcp_encoding[1] = encoding;
    return JNI_TRUE;
}
GE(jboolean, nativeUploadDcpToneCurve)(JNIEnv *env, jobject self, jfloatArray data) {
    STATE;
    return s && floats_set(env, data, &s->dcp_tone) > 0;
}
GE(void, nativeClearDcp)(JNIEnv *env, jobject self) {
    STATE;
    if (!s) return;
    floats_clear(&s->dcp_matrix); floats_clear(&s->dcp_huesat); floats_clear(&s->dcp_look); floats_clear(&s->dcp_tone);
}

/* ---- ProResEncoder ----
 * Output: a 36-byte header, all little-endian: "PRSTUB\0\0", u32 width, u32 height, f32 fps,
 * u32 profile, u32 colour primaries, u32 transfer, u32 colour space; then each frame's
 * width x height x 4 bytes as given. */

typedef struct { int fd, width, height; } ProRes;

#define PR(ret, name) JNIEXPORT ret JNICALL Java_com_lanlavel_export_ProResEncoder_##name

static int write_all(int fd, const void *data, size_t n) {
    const uint8_t *p = data;
    while (n > 0) {
        ssize_t k = write(fd, p, n);
        if (k <= 0) return -1;
        p += k; n -= (size_t)k;
    }
    return 0;
}

static void put32(uint8_t *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }

static void prores_free(ProRes *e) {
    if (!e) return;
    if (e->fd >= 0) close(e->fd);
    free(e);
}

PR(jboolean, nativeInit)(JNIEnv *env, jobject self, jint width, jint height, jfloat fps, jint profile,
                         jstring outputPath, jint colorPrimaries, jint colorTrc, jint colorSpace) {
    prores_free(instance_get(env, self));
    instance_set(env, self, NULL);
    if (width <= 0 || height <= 0 || !outputPath) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, outputPath, NULL);
    if (!path) return JNI_FALSE;
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    (*env)->ReleaseStringUTFChars(env, outputPath, path);
    if (fd < 0) return JNI_FALSE;
    uint8_t h[36] = "PRSTUB";
    uint32_t fps_bits;
    memcpy(&fps_bits, &fps, 4);
    uint32_t fields[7] = { (uint32_t)width, (uint32_t)height, fps_bits, (uint32_t)profile,
                           (uint32_t)colorPrimaries, (uint32_t)colorTrc, (uint32_t)colorSpace };
    for (int i = 0; i < 7; i++) put32(h + 8 + 4 * i, fields[i]);
    if (write_all(fd, h, sizeof h) != 0) { close(fd); return JNI_FALSE; }
    ProRes *e = malloc(sizeof *e);
    e->fd = fd; e->width = width; e->height = height;
    instance_set(env, self, e);
    return JNI_TRUE;
}

/* Appends width x height x 4 bytes; false when fewer are given or the write fails. */
PR(jboolean, nativeEncodeFrame)(JNIEnv *env, jobject self, jbyteArray rgba) {
    ProRes *e = instance_get(env, self);
    size_t n = e ? (size_t)e->width * e->height * 4 : 0;
    if (!n || !rgba || (size_t)(*env)->GetArrayLength(env, rgba) < n) return JNI_FALSE;
    uint8_t *copy = malloc(n);
    if (!copy) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, rgba, 0, (jsize)n, (jbyte *)copy);
    int rc = write_all(e->fd, copy, n);
    free(copy);
    return rc == 0;
}

PR(jboolean, nativeEncodeFrameFromBuffer)(JNIEnv *env, jobject self, jobject buffer) {
    ProRes *e = instance_get(env, self);
    size_t n = e ? (size_t)e->width * e->height * 4 : 0;
    uint8_t *p = n ? buffer_at_least(env, buffer, n) : NULL;
    return p && write_all(e->fd, p, n) == 0;
}

PR(void, nativeRelease)(JNIEnv *env, jobject self) {
    prores_free(instance_get(env, self));
    instance_set(env, self, NULL);
}
