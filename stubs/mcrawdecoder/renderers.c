/*
 * The stand-in for the renderers of the native library mcrawdecoder: the JNI side of GpuRenderer,
 * GpuEditorRenderer and PhotoRenderer. There is no GPU and nothing is drawn: init and render
 * calls report success, setters store their values in the per-object state. A render develops
 * the frame it was given (external raw data, a cached raw buffer, a frame read from the MCRAW
 * file handed over as an fd, the photo's raw data) into 8-bit RGBA pixels, plainly: each 2x2
 * Bayer cell gives R, (G1+G2)/2 and B, scaled from black/white level and multiplied by the
 * white-balance gains. Histograms, the waveform, crossfade blends and PhotoRenderer's pixels are
 * computed from those pixels.
 */
#include <stdlib.h>
#include <string.h>
#include "stub.h"

#define GR(name) Java_com_lanlavel_renderer_GpuRenderer_##name
#define ED(name) Java_com_lanlavel_renderer_GpuEditorRenderer_##name
#define PH(name) Java_com_lanlavel_renderer_PhotoRenderer_##name

/* An uploaded float array (LUT, curves, matrix, DCP table) with its dimensions. */
typedef struct {
    float *v;
    int n;
    int dims[3];
    int encoding;
} Table;

/* The state of one renderer object (any of the three classes). */
typedef struct {
    int initialized, has_surface, surf_w, surf_h, out_w, out_h;
    char *cache_path;
    int shader_mode;
    /* frame parameters */
    int width, height, bayer, black, white;
    float wb[3];
    /* sources: raw data handed over, or an MCRAW file (editor reinitFile) */
    uint16_t *raw;
    int raw_w, raw_h;
    McrawFile file;
    int use_file;
    /* the last developed frame */
    uint8_t *px;
    int pw, ph, last_frame;
    long renders, hits;
    /* crossfade buffers */
    uint8_t *fbo[2];
    int fbo_w, fbo_h;
    /* playback and prefetch */
    int playing, total_frames, playback_frame, prefetch_frame, prefetch_total, prefetch_forward;
    /* switches and modes */
    int preview, preview_subsample, use_hd_cache, editor_mode, player_hq, playback_mode;
    int demosaic, curve_mode, tonemap, color_space, hdr_mode, transfer, show_clipping;
    int show_waveform, highlight_recovery_on, dcp_enabled, denoise_quality;
    int temporal_on, temporal_frames;
    float temporal_strength, temporal_motion, temporal_threshold, spatial_denoise;
    float highlight_recovery, lut_strength;
    float grading[40];
    /* crop: x, y, width, height (fractions), rotations, flips */
    float crop[4], rotation_fine;
    int rotation90, flip_h, flip_v;
    Table lut, curves, color_matrix, dcp_matrix, dcp_hue_sat, dcp_look, dcp_tone;
} Renderer;

static void clear_crop(Renderer *r)
{
    r->crop[0] = r->crop[1] = 0.0f;
    r->crop[2] = r->crop[3] = 1.0f;
    r->rotation90 = r->flip_h = r->flip_v = 0;
    r->rotation_fine = 0.0f;
}

/* The object's state, created on first use (some setters reach native code before init). */
static Renderer *state(JNIEnv *env, jobject obj)
{
    Renderer *r = instance_get(env, obj);
    if (r) return r;
    r = calloc(1, sizeof *r);
    if (!r) abort();
    r->shader_mode = 1;   /* SHADER_MODE_EDIT */
    r->black = 64;
    r->white = 1023;
    r->wb[0] = r->wb[1] = r->wb[2] = 1.0f;
    r->lut_strength = 1.0f;
    r->file.fd = -1;
    r->last_frame = -1;
    clear_crop(r);
    instance_set(env, obj, r);
    return r;
}

static void drop_table(Table *t)
{
    free(t->v);
    memset(t, 0, sizeof *t);
}

/* Copies a float array of at least min_n values into t; 0 (t unchanged) when a is null or short. */
static int keep_table(JNIEnv *env, jfloatArray a, long min_n, Table *t)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    float *v;
    if (n == 0 || n < min_n || !(v = malloc((size_t)n * sizeof *v))) return 0;
    (*env)->GetFloatArrayRegion(env, a, 0, n, v);
    drop_table(t);
    t->v = v;
    t->n = n;
    return 1;
}

static void release_state(JNIEnv *env, jobject obj)
{
    Renderer *r = instance_get(env, obj);
    if (!r) return;
    if (r->file.fd >= 0) mcraw_close(&r->file);
    free(r->cache_path);
    free(r->raw);
    free(r->px);
    free(r->fbo[0]);
    free(r->fbo[1]);
    Table *tables[] = { &r->lut, &r->curves, &r->color_matrix, &r->dcp_matrix,
                        &r->dcp_hue_sat, &r->dcp_look, &r->dcp_tone };
    for (size_t i = 0; i < sizeof tables / sizeof *tables; i++) drop_table(tables[i]);
    free(r);
    instance_set(env, obj, NULL);
}

static void keep_string(JNIEnv *env, jstring s, char **dst)
{
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    free(*dst);
    *dst = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Raw samples from a byte array of little-endian u16 (width x height); NULL if it is too short. */
static uint16_t *raw_from_bytes(JNIEnv *env, jbyteArray a, int w, int h)
{
    if (!a || w <= 0 || h <= 0) return NULL;
    size_t n = (size_t)w * h;
    if ((size_t)(*env)->GetArrayLength(env, a) < n * 2) return NULL;
    uint16_t *raw = malloc(n * sizeof *raw);
    jbyte *b = raw ? (*env)->GetByteArrayElements(env, a, NULL) : NULL;
    if (!b) { free(raw); return NULL; }
    for (size_t i = 0; i < n; i++)
        raw[i] = (uint16_t)((uint8_t)b[2 * i] | (uint8_t)b[2 * i + 1] << 8);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
    return raw;
}

static uint8_t level(const Renderer *r, int sample, int channel)
{
    int range = r->white > r->black ? r->white - r->black : 1;
    float v = (float)(sample - r->black) / range * r->wb[channel];
    return v <= 0.0f ? 0 : v >= 1.0f ? 255 : (uint8_t)(v * 255.0f + 0.5f);
}

static uint8_t *alloc_pixels(Renderer *r, int w, int h)
{
    uint8_t *px = realloc(r->px, (size_t)w * h * 4);
    if (!px) return NULL;
    r->px = px;
    r->pw = w;
    r->ph = h;
    return px;
}

/* Develops raw samples (w x h) into RGBA pixels of the same size: every pixel of a 2x2 Bayer cell
 * gets the cell's R, (G1+G2)/2, B. */
static int develop(Renderer *r, const uint16_t *raw, int w, int h)
{
    /* index (dy * 2 + dx) of red and blue in the cell for RGGB, BGGR, GRBG, GBRG */
    static const int red_at[4] = { 0, 3, 1, 2 }, blue_at[4] = { 3, 0, 2, 1 };
    int p = r->bayer >= 0 && r->bayer < 4 ? r->bayer : 0;
    uint8_t *px = alloc_pixels(r, w, h);
    if (!px) return 0;
    for (int y = 0; y < h; y += 2)
        for (int x = 0; x < w; x += 2) {
            int s[4];
            for (int i = 0; i < 4; i++) {
                int sx = x + (i & 1) < w ? x + (i & 1) : w - 1;
                int sy = y + (i >> 1) < h ? y + (i >> 1) : h - 1;
                s[i] = raw[(size_t)sy * w + sx];
            }
            int red = s[red_at[p]], blue = s[blue_at[p]];
            int green = (s[0] + s[1] + s[2] + s[3] - red - blue) / 2;
            uint8_t rgb[3] = { level(r, red, 0), level(r, green, 1), level(r, blue, 2) };
            for (int i = 0; i < 4; i++) {
                int px_x = x + (i & 1), px_y = y + (i >> 1);
                if (px_x >= w || px_y >= h) continue;
                uint8_t *d = px + ((size_t)px_y * w + px_x) * 4;
                d[0] = rgb[0]; d[1] = rgb[1]; d[2] = rgb[2]; d[3] = 255;
            }
        }
    return 1;
}

/* Develops frame index from the object's source: the MCRAW file of reinitFile when that is the
 * current source, else the raw data handed over, else the file the last NativeDecoder opened.
 * 1 developed, 0 no source (nothing drawn), -1 failed. */
static int render_source(Renderer *r, int index)
{
    if (!r->raw && r->file.fd < 0 && mcraw_open_current(&r->file) == 0) r->use_file = 1;
    if (r->use_file && r->file.fd >= 0) {
        if (index < 0 || index >= r->file.frame_count) return -1;
        uint16_t *buf = malloc((size_t)r->file.width * r->file.height * sizeof *buf);
        int ok = buf && mcraw_read_frame(&r->file, index, buf) == 0
                 && develop(r, buf, r->file.width, r->file.height);
        free(buf);
        return ok ? 1 : -1;
    }
    if (r->raw) return develop(r, r->raw, r->raw_w, r->raw_h) ? 1 : -1;
    return 0;
}

/* 1032 floats from the last developed pixels: 256 bins each for R, G, B and luma (each channel
 * scaled so its fullest bin is 1.0, as the Histogram composable draws them), then the clip pairs
 * (percent of pixels at 0, percent at 255) for R, G, B, luma. NULL before any frame. */
static jfloatArray histogram(JNIEnv *env, const Renderer *r)
{
    if (!r || !r->px) return NULL;
    uint32_t count[1024] = { 0 };
    float out[1032];
    size_t n = (size_t)r->pw * r->ph;
    for (size_t i = 0; i < n; i++) {
        const uint8_t *p = r->px + i * 4;
        count[p[0]]++;
        count[256 + p[1]]++;
        count[512 + p[2]]++;
        count[768 + ((54 * p[0] + 183 * p[1] + 19 * p[2] + 128) >> 8)]++;   /* Rec. 709 luma */
    }
    for (int c = 0; c < 4; c++) {
        uint32_t peak = 1;
        for (int b = 0; b < 256; b++)
            if (count[c * 256 + b] > peak) peak = count[c * 256 + b];
        for (int b = 0; b < 256; b++) out[c * 256 + b] = (float)count[c * 256 + b] / peak;
        out[1024 + 2 * c] = 100.0f * count[c * 256] / n;
        out[1025 + 2 * c] = 100.0f * count[c * 256 + 255] / n;
    }
    return new_float_array(env, out, 1032);
}

/* The waveform of the last developed pixels: up to 256 columns (one per band of frame columns),
 * WAVEFORM_H rows of luma levels, brightest level at the top. */
#define WAVEFORM_H 128
static int waveform_width(const Renderer *r) { return r->pw < 256 ? r->pw : 256; }

static int valid_mode(int mode) { return mode == 0 || mode == 1; }

static int upload_lut(JNIEnv *env, jobject obj, jfloatArray data, jint size)
{
    Renderer *r = state(env, obj);
    if (size < 2 || size > 256 || !keep_table(env, data, 3L * size * size * size, &r->lut)) return 0;
    r->lut.dims[0] = r->lut.dims[1] = r->lut.dims[2] = size;
    return 1;
}

static int upload_dcp_table(JNIEnv *env, jintArray dims, jfloatArray data, jint encoding, Table *t)
{
    jint d[3];
    if (!dims || (*env)->GetArrayLength(env, dims) < 3) return 0;
    (*env)->GetIntArrayRegion(env, dims, 0, 3, d);
    if (d[0] <= 0 || d[1] <= 0 || d[2] <= 0) return 0;
    if (!keep_table(env, data, 3L * d[0] * d[1] * d[2], t)) return 0;   /* 3 floats per entry */
    memcpy(t->dims, d, sizeof d);
    t->encoding = encoding;
    return 1;
}

static void set_crop(Renderer *r, jfloat x, jfloat y, jfloat w, jfloat h, jint rot90,
                     jfloat fine, jboolean fh, jboolean fv)
{
    r->crop[0] = x; r->crop[1] = y; r->crop[2] = w; r->crop[3] = h;
    r->rotation90 = rot90; r->rotation_fine = fine; r->flip_h = fh; r->flip_v = fv;
}

static void set_frame_params(Renderer *r, jint w, jint h, jint bayer, jint black, jint white,
                             jfloat wbr, jfloat wbg, jfloat wbb)
{
    r->width = w; r->height = h; r->bayer = bayer; r->black = black; r->white = white;
    r->wb[0] = wbr; r->wb[1] = wbg; r->wb[2] = wbb;
    r->last_frame = -1;   /* the developed frame no longer matches */
}

/* Replaces the raw data handed over; 0 when the array is shorter than width x height u16. */
static int set_raw(JNIEnv *env, Renderer *r, jbyteArray data, jint w, jint h)
{
    uint16_t *raw = raw_from_bytes(env, data, w, h);
    if (!raw) return 0;
    free(r->raw);
    r->raw = raw;
    r->raw_w = w;
    r->raw_h = h;
    r->use_file = 0;
    r->last_frame = -1;
    return 1;
}

/* The 40 grading floats, in the order of the Kotlin declarations (brightness ... toneMapStrength). */
#define GRADING_PARAMS \
    jfloat g0, jfloat g1, jfloat g2, jfloat g3, jfloat g4, jfloat g5, jfloat g6, jfloat g7, \
    jfloat g8, jfloat g9, jfloat g10, jfloat g11, jfloat g12, jfloat g13, jfloat g14, jfloat g15, \
    jfloat g16, jfloat g17, jfloat g18, jfloat g19, jfloat g20, jfloat g21, jfloat g22, jfloat g23, \
    jfloat g24, jfloat g25, jfloat g26, jfloat g27, jfloat g28, jfloat g29, jfloat g30, jfloat g31, \
    jfloat g32, jfloat g33, jfloat g34, jfloat g35, jfloat g36, jfloat g37, jfloat g38, jfloat g39
#define GRADING_VALUES \
    g0, g1, g2, g3, g4, g5, g6, g7, g8, g9, g10, g11, g12, g13, g14, g15, g16, g17, g18, g19, \
    g20, g21, g22, g23, g24, g25, g26, g27, g28, g29, g30, g31, g32, g33, g34, g35, g36, g37, g38, g39
#define SET_GRADING(env, obj) do { \
        const float g[40] = { GRADING_VALUES }; \
        memcpy(state(env, obj)->grading, g, sizeof g); \
    } while (0)

/* One-line JNI functions that store one value, or call one statement. */
#define SETTER(fn, type, field) \
    JNIEXPORT void JNICALL fn(JNIEnv *env, jobject obj, type v) { state(env, obj)->field = v; }
#define ACTION(fn, stmt) \
    JNIEXPORT void JNICALL fn(JNIEnv *env, jobject obj) { Renderer *r = state(env, obj); stmt; }

/* ================================ GpuRenderer ================================ */

JNIEXPORT jboolean JNICALL GR(nativePrecompileShader)(JNIEnv *env, jclass cls, jstring cachePath, jint mode)
{
    (void)env; (void)cls;
    return cachePath && valid_mode(mode);
}

JNIEXPORT jboolean JNICALL GR(nativePrecompileShaders)(JNIEnv *env, jclass cls, jstring cachePath)
{
    (void)env; (void)cls;
    return cachePath != NULL;
}

JNIEXPORT jboolean JNICALL GR(nativeInit)(JNIEnv *env, jobject obj, jobject surface)
{
    Renderer *r = state(env, obj);
    r->initialized = r->has_surface = surface != NULL;
    return r->initialized;
}

JNIEXPORT jboolean JNICALL GR(nativeInitWithMode)(JNIEnv *env, jobject obj, jobject surface, jint mode, jstring cachePath)
{
    Renderer *r = state(env, obj);
    keep_string(env, cachePath, &r->cache_path);
    if (!surface || !valid_mode(mode)) return JNI_FALSE;
    r->shader_mode = mode;
    r->initialized = r->has_surface = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL GR(nativeSetShaderCachePath)(JNIEnv *env, jobject obj, jstring path)
{
    keep_string(env, path, &state(env, obj)->cache_path);
}

JNIEXPORT jboolean JNICALL GR(nativeSetShaderMode)(JNIEnv *env, jobject obj, jint mode)
{
    if (!valid_mode(mode)) return JNI_FALSE;
    state(env, obj)->shader_mode = mode;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL GR(nativeGetShaderMode)(JNIEnv *env, jobject obj) { return state(env, obj)->shader_mode; }
JNIEXPORT void JNICALL GR(nativeRelease)(JNIEnv *env, jobject obj) { release_state(env, obj); }

JNIEXPORT void JNICALL GR(nativeSetFrameParams)(JNIEnv *env, jobject obj, jint width, jint height, jint bayerPattern,
                                                jint blackLevel, jint whiteLevel, jfloat wbR, jfloat wbG, jfloat wbB)
{
    set_frame_params(state(env, obj), width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB);
}

JNIEXPORT void JNICALL GR(nativeSetOutputResolution)(JNIEnv *env, jobject obj, jint width, jint height)
{
    Renderer *r = state(env, obj);
    r->out_w = width; r->out_h = height;
}

/* Develops the external raw data, or else the frame of the file the last NativeDecoder opened;
 * without either nothing is drawn. A render of the frame already developed counts as a cache hit. */
JNIEXPORT jboolean JNICALL GR(nativeRenderFrame)(JNIEnv *env, jobject obj, jint frameIndex)
{
    Renderer *r = state(env, obj);
    r->renders++;
    if (r->px && frameIndex == r->last_frame) {
        r->hits++;
        return JNI_TRUE;
    }
    int res = render_source(r, frameIndex);
    if (res > 0) r->last_frame = frameIndex;
    return res >= 0;
}

JNIEXPORT void JNICALL GR(nativeSurfaceChanged)(JNIEnv *env, jobject obj, jint width, jint height)
{
    Renderer *r = state(env, obj);
    r->surf_w = width; r->surf_h = height;
}

JNIEXPORT void JNICALL GR(nativePrefetchFrames)(JNIEnv *env, jobject obj, jint currentFrame, jint totalFrames, jboolean forward)
{
    Renderer *r = state(env, obj);
    r->prefetch_frame = currentFrame; r->prefetch_total = totalFrames; r->prefetch_forward = forward;
}

ACTION(GR(nativeClearCache), r->last_frame = -1)

JNIEXPORT jfloat JNICALL GR(nativeGetCacheHitRate)(JNIEnv *env, jobject obj)
{
    Renderer *r = state(env, obj);
    return r->renders ? (jfloat)r->hits / r->renders : 0.0f;
}

JNIEXPORT void JNICALL GR(nativeStartPlayback)(JNIEnv *env, jobject obj, jint totalFrameCount)
{
    Renderer *r = state(env, obj);
    r->playing = 1; r->total_frames = totalFrameCount;
}

ACTION(GR(nativeStopPlayback), r->playing = 0)
SETTER(GR(nativeSetPlaybackFrame), jint, playback_frame)

JNIEXPORT void JNICALL GR(nativeSetTemporalParams)(JNIEnv *env, jobject obj, jboolean enabled, jint frameCount, jfloat motionThreshold)
{
    Renderer *r = state(env, obj);
    r->temporal_on = enabled; r->temporal_frames = frameCount; r->temporal_threshold = motionThreshold;
}

SETTER(GR(nativeSetSpatialDenoiseStrength), jfloat, spatial_denoise)
SETTER(GR(nativeSetShowClipping), jint, show_clipping)

JNIEXPORT void JNICALL GR(nativeSetCropTransform)(JNIEnv *env, jobject obj, jfloat cropX, jfloat cropY, jfloat cropWidth,
                                                  jfloat cropHeight, jint rotation90, jfloat rotationFine,
                                                  jboolean flipHorizontal, jboolean flipVertical)
{
    set_crop(state(env, obj), cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical);
}

ACTION(GR(nativeClearCropTransform), clear_crop(r))
SETTER(GR(nativeSetHighlightRecoveryEnabled), jboolean, highlight_recovery_on)

JNIEXPORT void JNICALL GR(nativeSetColorMatrix)(JNIEnv *env, jobject obj, jfloatArray colorMatrix)
{
    Renderer *r = state(env, obj);
    drop_table(&r->color_matrix);
    keep_table(env, colorMatrix, 9, &r->color_matrix);
}

JNIEXPORT jfloatArray JNICALL GR(nativeComputeHistogram)(JNIEnv *env, jobject obj) { return histogram(env, state(env, obj)); }

/* nativeSetPreviewMode is overloaded, so both take the long JNI names. */
JNIEXPORT void JNICALL GR(nativeSetPreviewMode__Z)(JNIEnv *env, jobject obj, jboolean enabled)
{
    state(env, obj)->preview = enabled;
}

JNIEXPORT void JNICALL GR(nativeSetPreviewMode__ZI)(JNIEnv *env, jobject obj, jboolean enabled, jint subsample)
{
    Renderer *r = state(env, obj);
    r->preview = enabled; r->preview_subsample = subsample;
}

SETTER(GR(nativeSetUseHdCache), jboolean, use_hd_cache)
ACTION(GR(nativeUpdateHdCache), (void)r)   /* no cache to update */
SETTER(GR(nativeSetEditorMode), jboolean, editor_mode)
SETTER(GR(nativeSetPlayerHighQuality), jboolean, player_hq)
SETTER(GR(nativeSetPlaybackMode), jboolean, playback_mode)

JNIEXPORT jboolean JNICALL GR(nativeSetExternalRawData)(JNIEnv *env, jobject obj, jbyteArray rawData, jint width, jint height)
{
    return set_raw(env, state(env, obj), rawData, width, height);
}

SETTER(GR(nativeSetDemosaicAlgorithm), jint, demosaic)
JNIEXPORT jint JNICALL GR(nativeGetDemosaicAlgorithm)(JNIEnv *env, jobject obj) { return state(env, obj)->demosaic; }

JNIEXPORT void JNICALL GR(nativeSetColorGrading)(JNIEnv *env, jobject obj, GRADING_PARAMS) { SET_GRADING(env, obj); }

JNIEXPORT jboolean JNICALL GR(nativeUploadLut)(JNIEnv *env, jobject obj, jfloatArray lutData, jint lutSize)
{
    return upload_lut(env, obj, lutData, lutSize);
}

ACTION(GR(nativeClearLut), drop_table(&r->lut))
SETTER(GR(nativeSetLutStrength), jfloat, lut_strength)

JNIEXPORT jboolean JNICALL GR(nativeUploadCurves)(JNIEnv *env, jobject obj, jfloatArray curveData)
{
    return keep_table(env, curveData, 1, &state(env, obj)->curves);
}

ACTION(GR(nativeClearCurves), drop_table(&r->curves))
SETTER(GR(nativeSetCurveMode), jint, curve_mode)

JNIEXPORT void JNICALL GR(nativeSetTemporalDenoise)(JNIEnv *env, jobject obj, jfloat strength, jint frameCount)
{
    Renderer *r = state(env, obj);
    r->temporal_strength = strength; r->temporal_frames = frameCount;
}

SETTER(GR(nativeSetTemporalMotionSensitivity), jfloat, temporal_motion)
SETTER(GR(nativeEnableTemporalDenoise), jboolean, temporal_on)
SETTER(GR(nativeSetTonemapMode), jint, tonemap)
SETTER(GR(nativeSetOutputColorSpace), jint, color_space)
SETTER(GR(nativeSetHdrMode), jint, hdr_mode)
SETTER(GR(nativeSetTransferFunction), jint, transfer)
SETTER(GR(nativeSetHighlightRecovery), jfloat, highlight_recovery)

/* ============================= GpuEditorRenderer ============================= */

JNIEXPORT jboolean JNICALL ED(nativeEditorInit)(JNIEnv *env, jobject obj, jobject surface, jstring cachePath)
{
    Renderer *r = state(env, obj);
    keep_string(env, cachePath, &r->cache_path);
    r->initialized = r->has_surface = surface != NULL;
    return r->initialized;
}

JNIEXPORT void JNICALL ED(nativeEditorRelease)(JNIEnv *env, jobject obj) { release_state(env, obj); }

JNIEXPORT void JNICALL ED(nativeEditorSetFrameParams)(JNIEnv *env, jobject obj, jint width, jint height, jint bayerPattern,
                                                      jint blackLevel, jint whiteLevel, jfloat wbR, jfloat wbG, jfloat wbB)
{
    set_frame_params(state(env, obj), width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB);
}

JNIEXPORT void JNICALL ED(nativeEditorSetOutputResolution)(JNIEnv *env, jobject obj, jint width, jint height)
{
    Renderer *r = state(env, obj);
    r->out_w = width; r->out_h = height;
}

/* Develops frame frameIndex of the file from reinitFile, or the external raw data, whichever was
 * handed over last; without either nothing is drawn. */
JNIEXPORT jboolean JNICALL ED(nativeEditorRenderFrame)(JNIEnv *env, jobject obj, jint frameIndex)
{
    Renderer *r = state(env, obj);
    int res = render_source(r, frameIndex);
    if (res > 0) r->last_frame = frameIndex;
    return res >= 0;
}

JNIEXPORT jboolean JNICALL ED(nativeEditorRenderFromCache)(JNIEnv *env, jobject obj, jint frameIndex, jbyteArray rawData,
                                                           jint width, jint height)
{
    Renderer *r = state(env, obj);
    uint16_t *raw = raw_from_bytes(env, rawData, width, height);
    int ok = raw && develop(r, raw, width, height);
    free(raw);
    if (ok) r->last_frame = frameIndex;
    return ok;
}

JNIEXPORT void JNICALL ED(nativeEditorSurfaceChanged)(JNIEnv *env, jobject obj, jint width, jint height)
{
    Renderer *r = state(env, obj);
    r->surf_w = width; r->surf_h = height;
}

ACTION(ED(nativeEditorClearCache), r->last_frame = -1)
JNIEXPORT jint JNICALL ED(nativeEditorGetDemosaicAlgorithm)(JNIEnv *env, jobject obj) { return state(env, obj)->demosaic; }
SETTER(ED(nativeEditorSetDemosaicAlgorithm), jint, demosaic)

JNIEXPORT void JNICALL ED(nativeEditorSetColorGrading)(JNIEnv *env, jobject obj, GRADING_PARAMS) { SET_GRADING(env, obj); }

JNIEXPORT void JNICALL ED(nativeEditorSetColorMatrix)(JNIEnv *env, jobject obj, jfloatArray colorMatrix)
{
    Renderer *r = state(env, obj);
    drop_table(&r->color_matrix);
    keep_table(env, colorMatrix, 9, &r->color_matrix);
}

JNIEXPORT jboolean JNICALL ED(nativeEditorUploadLut)(JNIEnv *env, jobject obj, jfloatArray lutData, jint lutSize)
{
    return upload_lut(env, obj, lutData, lutSize);
}

ACTION(ED(nativeEditorClearLut), drop_table(&r->lut))
SETTER(ED(nativeEditorSetLutStrength), jfloat, lut_strength)

JNIEXPORT jboolean JNICALL ED(nativeEditorUploadCurves)(JNIEnv *env, jobject obj, jfloatArray curveData)
{
    return keep_table(env, curveData, 1, &state(env, obj)->curves);
}

ACTION(ED(nativeEditorClearCurves), drop_table(&r->curves))
SETTER(ED(nativeEditorSetCurveMode), jint, curve_mode)
SETTER(ED(nativeEditorSetTonemapMode), jint, tonemap)
SETTER(ED(nativeEditorSetOutputColorSpace), jint, color_space)
SETTER(ED(nativeEditorSetHdrMode), jint, hdr_mode)
SETTER(ED(nativeEditorSetTransferFunction), jint, transfer)
SETTER(ED(nativeEditorSetShowClipping), jint, show_clipping)

JNIEXPORT void JNICALL ED(nativeEditorSetCropTransform)(JNIEnv *env, jobject obj, jfloat cropX, jfloat cropY,
                                                        jfloat cropWidth, jfloat cropHeight, jint rotation90,
                                                        jfloat rotationFine, jboolean flipHorizontal, jboolean flipVertical)
{
    set_crop(state(env, obj), cropX, cropY, cropWidth, cropHeight, rotation90, rotationFine, flipHorizontal, flipVertical);
}

SETTER(ED(nativeEditorSetHighlightRecoveryEnabled), jboolean, highlight_recovery_on)
SETTER(ED(nativeEditorSetDcpEnabled), jboolean, dcp_enabled)

/* A 3x3 matrix (9 floats or more); null or shorter clears it and reports false. */
JNIEXPORT jboolean JNICALL ED(nativeEditorSetDcpMatrix)(JNIEnv *env, jobject obj, jfloatArray matrix)
{
    Renderer *r = state(env, obj);
    drop_table(&r->dcp_matrix);
    return keep_table(env, matrix, 9, &r->dcp_matrix);
}

JNIEXPORT jboolean JNICALL ED(nativeEditorUploadDcpHueSatMap)(JNIEnv *env, jobject obj, jintArray dims, jfloatArray data, jint encoding)
{
    return upload_dcp_table(env, dims, data, encoding, &state(env, obj)->dcp_hue_sat);
}

JNIEXPORT jboolean JNICALL ED(nativeEditorUploadDcpLookTable)(JNIEnv *env, jobject obj, jintArray dims, jfloatArray data, jint encoding)
{
    return upload_dcp_table(env, dims, data, encoding, &state(env, obj)->dcp_look);
}

JNIEXPORT jboolean JNICALL ED(nativeEditorUploadDcpToneCurve)(JNIEnv *env, jobject obj, jfloatArray curveData)
{
    return keep_table(env, curveData, 1, &state(env, obj)->dcp_tone);
}

ACTION(ED(nativeEditorClearDcp), drop_table(&r->dcp_matrix); drop_table(&r->dcp_hue_sat);
       drop_table(&r->dcp_look); drop_table(&r->dcp_tone))

/* Makes the MCRAW file behind fd the frame source; false (state unchanged) if it does not open. */
JNIEXPORT jboolean JNICALL ED(nativeEditorReinitFile)(JNIEnv *env, jobject obj, jint fd, jint bayerPattern, jint blackLevel,
                                                      jint whiteLevel, jfloat wbR, jfloat wbG, jfloat wbB)
{
    Renderer *r = state(env, obj);
    McrawFile f;
    if (mcraw_open_fd(fd, &f) != 0) return JNI_FALSE;
    if (r->file.fd >= 0) mcraw_close(&r->file);
    r->file = f;
    r->use_file = 1;
    r->last_frame = -1;
    set_frame_params(r, f.width, f.height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ED(nativeEditorInitCrossfadeFbos)(JNIEnv *env, jobject obj, jint width, jint height)
{
    Renderer *r = state(env, obj);
    if (width <= 0 || height <= 0) return JNI_FALSE;
    for (int i = 0; i < 2; i++) {
        free(r->fbo[i]);
        r->fbo[i] = calloc((size_t)width * height, 4);
    }
    r->fbo_w = width;
    r->fbo_h = height;
    return r->fbo[0] && r->fbo[1];
}

/* Develops the frame and scales it (nearest pixel) into buffer fboIndex. */
JNIEXPORT jboolean JNICALL ED(nativeEditorRenderFrameToFbo)(JNIEnv *env, jobject obj, jint frameIndex, jint fboIndex)
{
    Renderer *r = state(env, obj);
    if (fboIndex < 0 || fboIndex > 1 || !r->fbo[fboIndex]) return JNI_FALSE;
    int res = render_source(r, frameIndex);
    if (res <= 0) return res == 0;
    r->last_frame = frameIndex;
    for (int y = 0; y < r->fbo_h; y++)
        for (int x = 0; x < r->fbo_w; x++)
            memcpy(r->fbo[fboIndex] + ((size_t)y * r->fbo_w + x) * 4,
                   r->px + ((size_t)(y * r->ph / r->fbo_h) * r->pw + x * r->pw / r->fbo_w) * 4, 4);
    return JNI_TRUE;
}

/* The blend (1 - alpha) * A + alpha * B becomes the current frame. */
JNIEXPORT jboolean JNICALL ED(nativeEditorBlendFbos)(JNIEnv *env, jobject obj, jint fboA, jint fboB, jfloat alpha)
{
    Renderer *r = state(env, obj);
    if (fboA < 0 || fboA > 1 || fboB < 0 || fboB > 1 || !r->fbo[fboA] || !r->fbo[fboB]) return JNI_FALSE;
    float t = alpha < 0.0f ? 0.0f : alpha > 1.0f ? 1.0f : alpha;
    uint8_t *px = alloc_pixels(r, r->fbo_w, r->fbo_h);
    if (!px) return JNI_FALSE;
    for (size_t i = 0; i < (size_t)r->fbo_w * r->fbo_h * 4; i++)
        px[i] = (uint8_t)((1.0f - t) * r->fbo[fboA][i] + t * r->fbo[fboB][i] + 0.5f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL ED(nativeEditorSetExternalRawData)(JNIEnv *env, jobject obj, jbyteArray rawData, jint width, jint height)
{
    return set_raw(env, state(env, obj), rawData, width, height);
}

JNIEXPORT jfloatArray JNICALL ED(nativeEditorComputeHistogram)(JNIEnv *env, jobject obj) { return histogram(env, state(env, obj)); }

/* Three ints: waveform width, height, row stride in bytes (RGBA). NULL before any frame. */
JNIEXPORT jintArray JNICALL ED(nativeEditorComputeWaveform)(JNIEnv *env, jobject obj)
{
    Renderer *r = state(env, obj);
    if (!r->px) return NULL;
    jint info[3] = { waveform_width(r), WAVEFORM_H, waveform_width(r) * 4 };
    return new_int_array(env, info, 3);
}

/* RGBA, width x WAVEFORM_H: for each column band, how many pixels have each luma level (grey,
 * brighter for more), transparent where none. */
JNIEXPORT jbyteArray JNICALL ED(nativeEditorReadWaveformPixels)(JNIEnv *env, jobject obj)
{
    Renderer *r = state(env, obj);
    if (!r->px) return NULL;
    int w = waveform_width(r);
    uint32_t *count = calloc((size_t)w * WAVEFORM_H, sizeof *count);
    uint32_t peak = 1;
    uint8_t *out = malloc((size_t)w * WAVEFORM_H * 4);
    jbyteArray result = NULL;
    if (count && out) {
        for (int y = 0; y < r->ph; y++)
            for (int x = 0; x < r->pw; x++) {
                const uint8_t *p = r->px + ((size_t)y * r->pw + x) * 4;
                int luma = (54 * p[0] + 183 * p[1] + 19 * p[2] + 128) >> 8;
                uint32_t *c = &count[(size_t)(WAVEFORM_H - 1 - luma * WAVEFORM_H / 256) * w + (int)((long)x * w / r->pw)];
                if (++*c > peak) peak = *c;
            }
        for (size_t i = 0; i < (size_t)w * WAVEFORM_H; i++) {
            uint8_t v = count[i] ? (uint8_t)(64 + 191.0f * count[i] / peak) : 0;
            out[4 * i] = out[4 * i + 1] = out[4 * i + 2] = v;
            out[4 * i + 3] = count[i] ? 255 : 0;
        }
        result = new_byte_array(env, out, w * WAVEFORM_H * 4);
    }
    free(count);
    free(out);
    return result;
}

SETTER(ED(nativeEditorSetShowWaveform), jboolean, show_waveform)
ACTION(ED(nativeEditorUpdateHdCache), (void)r)   /* no cache to update */

JNIEXPORT void JNICALL ED(nativeEditorSetTemporalDenoise)(JNIEnv *env, jobject obj, jfloat strength, jint frameCount)
{
    Renderer *r = state(env, obj);
    r->temporal_strength = strength; r->temporal_frames = frameCount;
}

SETTER(ED(nativeEditorSetTemporalMotionSensitivity), jfloat, temporal_motion)
SETTER(ED(nativeEditorEnableTemporalDenoise), jboolean, temporal_on)
ACTION(ED(nativeEditorReleaseSurface), r->has_surface = 0)

JNIEXPORT jboolean JNICALL ED(nativeEditorRecreateSurface)(JNIEnv *env, jobject obj, jobject surface)
{
    Renderer *r = state(env, obj);
    r->has_surface = surface != NULL;
    return r->has_surface;
}

/* The "context" lives from a successful init to release (releaseSurface keeps it). */
JNIEXPORT jboolean JNICALL ED(nativeEditorHasContext)(JNIEnv *env, jobject obj)
{
    Renderer *r = instance_get(env, obj);
    return r && r->initialized;
}

/* =============================== PhotoRenderer =============================== */

/* Keeps the photo's raw data and parameters and develops it at once. */
static jboolean photo_init(JNIEnv *env, jobject obj, jbyteArray rawData, jint width, jint height, jint bayerPattern,
                           jint blackLevel, jint whiteLevel, jfloat wbR, jfloat wbG, jfloat wbB)
{
    Renderer *r = state(env, obj);
    set_frame_params(r, width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB);
    r->initialized = set_raw(env, r, rawData, width, height) && develop(r, r->raw, width, height);
    return r->initialized;
}

JNIEXPORT jboolean JNICALL PH(nativePhotoInit)(JNIEnv *env, jobject obj, jbyteArray rawData, jint width, jint height,
                                               jint bayerPattern, jint blackLevel, jint whiteLevel,
                                               jfloat wbR, jfloat wbG, jfloat wbB)
{
    return photo_init(env, obj, rawData, width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB);
}

JNIEXPORT jboolean JNICALL PH(nativePhotoInitWithSurface)(JNIEnv *env, jobject obj, jbyteArray rawData, jint width,
                                                          jint height, jobject surface, jint bayerPattern,
                                                          jint blackLevel, jint whiteLevel,
                                                          jfloat wbR, jfloat wbG, jfloat wbB)
{
    if (!surface) return JNI_FALSE;
    state(env, obj)->has_surface = 1;
    return photo_init(env, obj, rawData, width, height, bayerPattern, blackLevel, whiteLevel, wbR, wbG, wbB);
}

JNIEXPORT void JNICALL PH(nativePhotoRelease)(JNIEnv *env, jobject obj) { release_state(env, obj); }

/* The developed photo: width x height x 4 bytes of RGBA. */
JNIEXPORT jbyteArray JNICALL PH(nativePhotoRender)(JNIEnv *env, jobject obj)
{
    Renderer *r = state(env, obj);
    return r->px ? new_byte_array(env, r->px, (jsize)((size_t)r->pw * r->ph * 4)) : NULL;
}

JNIEXPORT jboolean JNICALL PH(nativePhotoRenderToSurface)(JNIEnv *env, jobject obj)
{
    Renderer *r = state(env, obj);
    return r->has_surface && r->px;
}

JNIEXPORT jboolean JNICALL PH(nativePhotoUploadLut)(JNIEnv *env, jobject obj, jfloatArray lutData, jint lutSize)
{
    return upload_lut(env, obj, lutData, lutSize);
}

ACTION(PH(nativePhotoClearLut), drop_table(&r->lut))
SETTER(PH(nativePhotoSetLutStrength), jfloat, lut_strength)

JNIEXPORT jboolean JNICALL PH(nativePhotoUploadCurves)(JNIEnv *env, jobject obj, jfloatArray curveData)
{
    return keep_table(env, curveData, 1, &state(env, obj)->curves);
}

ACTION(PH(nativePhotoClearCurves), drop_table(&r->curves))
SETTER(PH(nativePhotoSetCurveMode), jint, curve_mode)
SETTER(PH(nativePhotoSetDenoiseQuality), jint, denoise_quality)
SETTER(PH(nativePhotoSetTonemapMode), jint, tonemap)
SETTER(PH(nativePhotoSetHighlightRecoveryEnabled), jboolean, highlight_recovery_on)

JNIEXPORT jfloatArray JNICALL PH(nativePhotoComputeHistogram)(JNIEnv *env, jobject obj) { return histogram(env, state(env, obj)); }

JNIEXPORT void JNICALL PH(nativePhotoSetColorGrading)(JNIEnv *env, jobject obj, GRADING_PARAMS) { SET_GRADING(env, obj); }
