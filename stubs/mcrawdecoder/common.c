/*
 * Shared parts of the mcrawdecoder stand-in (see stub.h): the reader of the stand-in's MCRAW
 * layout, a minimal uncompressed DNG writer and reader, per-object state and JNI helpers.
 */
#include "stub.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static uint32_t rd32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t rd16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }
static float rdf32(const uint8_t *p) { uint32_t v = rd32(p); float f; memcpy(&f, &v, 4); return f; }
static double rdf64(const uint8_t *p) {
    uint64_t v = rd32(p) | (uint64_t)rd32(p + 4) << 32; double d; memcpy(&d, &v, 8); return d;
}

static int read_all(int fd, void *buf, size_t size, off_t offset) {
    size_t done = 0;
    while (done < size) {
        ssize_t n = pread(fd, (char *)buf + done, size - done, offset + (off_t)done);
        if (n <= 0) return -1;
        done += (size_t)n;
    }
    return 0;
}

static int write_all(int fd, const void *buf, size_t size) {
    size_t done = 0;
    while (done < size) {
        ssize_t n = write(fd, (const char *)buf + done, size - done);
        if (n <= 0) return -1;
        done += (size_t)n;
    }
    return 0;
}

static int64_t frame_bytes(const McrawFile *f) { return (int64_t)f->width * f->height * 2; }

static int open_own(int own, McrawFile *f) {
    uint8_t h[MCRAW_HEADER_SIZE];
    memset(f, 0, sizeof *f);
    f->fd = -1;
    if (own < 0) return -1;
    if (read_all(own, h, sizeof h, 0) != 0 || memcmp(h, "MCRAWSTB", 8) != 0) { close(own); return -1; }
    f->width = (int)rd32(h + 8);
    f->height = (int)rd32(h + 12);
    f->frame_count = (int)rd32(h + 16);
    f->fps = rdf64(h + 20);
    memcpy(f->camera_model, h + 28, 32);
    f->iso = (int)rd32(h + 60);
    f->exposure_time = rdf64(h + 64);
    memcpy(f->sensor_arrangement, h + 72, 4);
    f->black_level = (int)rd32(h + 76);
    f->white_level = (int)rd32(h + 80);
    for (int i = 0; i < 3; i++) f->as_shot_neutral[i] = rdf32(h + 84 + 4 * i);
    for (int i = 0; i < 9; i++) f->color_matrix[i] = rdf32(h + 96 + 4 * i);
    uint32_t flags = rd32(h + 132);
    f->is_burst = flags & 1;
    f->is_timelapse = (flags >> 1) & 1;
    f->audio_sample_rate = (int)rd32(h + 136);
    f->audio_channels = (int)rd32(h + 140);
    f->audio_frames = rd32(h + 144);
    int64_t need = MCRAW_HEADER_SIZE + frame_bytes(f) * f->frame_count
        + f->audio_frames * f->audio_channels * 2;
    off_t size = lseek(own, 0, SEEK_END);
    if (f->width <= 0 || f->height <= 0 || f->frame_count <= 0 || size < need) { close(own); return -1; }
    f->fd = own;
    return 0;
}

int mcraw_open_fd(int fd, McrawFile *f) { return open_own(fd >= 0 ? dup(fd) : -1, f); }
int mcraw_open_path(const char *path, McrawFile *f) { return open_own(open(path, O_RDONLY), f); }

void mcraw_close(McrawFile *f) {
    if (f->fd >= 0) close(f->fd);
    f->fd = -1;
}

int mcraw_read_frame(const McrawFile *f, int index, uint16_t *out) {
    if (f->fd < 0 || index < 0 || index >= f->frame_count) return -1;
    size_t n = (size_t)f->width * f->height;
    uint8_t *buf = malloc(n * 2);
    int rc = buf ? read_all(f->fd, buf, n * 2, MCRAW_HEADER_SIZE + frame_bytes(f) * index) : -1;
    for (size_t i = 0; rc == 0 && i < n; i++) out[i] = rd16(buf + 2 * i);
    free(buf);
    return rc;
}

int mcraw_read_audio(const McrawFile *f, int16_t *out) {
    if (f->fd < 0) return -1;
    size_t n = (size_t)(f->audio_frames * f->audio_channels);
    uint8_t *buf = malloc(n * 2 + 1);
    int rc = buf ? read_all(f->fd, buf, n * 2, MCRAW_HEADER_SIZE + frame_bytes(f) * f->frame_count) : -1;
    for (size_t i = 0; rc == 0 && i < n; i++) out[i] = (int16_t)rd16(buf + 2 * i);
    free(buf);
    return rc;
}

uint8_t sample_to_grey(int sample, int black, int white) {
    if (white <= black) return 0;
    int v = (sample - black) * 255 / (white - black);
    return (uint8_t)(v < 0 ? 0 : v > 255 ? 255 : v);
}

void downsample_u16(const uint16_t *src, int sw, int sh, uint16_t *dst, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
        int y0 = y * sh / dh, y1 = (y + 1) * sh / dh;
        if (y1 <= y0) y1 = y0 + 1;
        for (int x = 0; x < dw; x++) {
            int x0 = x * sw / dw, x1 = (x + 1) * sw / dw;
            if (x1 <= x0) x1 = x0 + 1;
            uint64_t sum = 0;
            for (int yy = y0; yy < y1; yy++)
                for (int xx = x0; xx < x1; xx++) sum += src[yy * sw + xx];
            dst[y * dw + x] = (uint16_t)(sum / ((uint64_t)(y1 - y0) * (x1 - x0)));
        }
    }
}

/* ---- DNG: a little-endian TIFF with one IFD and one uncompressed 16-bit CFA strip ---- */

enum { T_BYTE = 1, T_ASCII = 2, T_SHORT = 3, T_LONG = 4, T_RATIONAL = 5, T_SRATIONAL = 10 };

typedef struct { uint16_t tag, type; uint32_t count; uint8_t value[4]; } Entry;

static void put16(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static int cfa_code(char c) { return c == 'R' || c == 'r' ? 0 : c == 'G' || c == 'g' ? 1 : 2; }

static void to_rational(double v, uint8_t *out, int is_signed) {
    int32_t den = 1000000;
    double num = v * den;
    put32(out, (uint32_t)(is_signed ? (int32_t)num : (uint32_t)(num < 0 ? 0 : num)));
    put32(out + 4, (uint32_t)den);
}

int dng_write_fd(int fd, const uint16_t *samples, const DngInfo *in) {
    /* extra data after the IFD: model, neutral, matrix, exposure, then the strip */
    uint8_t extra[256];
    size_t model_len = strlen(in->camera_model) + 1;
    uint32_t n_entries = 20;
    uint32_t ifd_off = 8, extra_off = ifd_off + 2 + n_entries * 12 + 4;
    uint32_t model_off = extra_off, neutral_off = model_off + 64, matrix_off = neutral_off + 24,
        exposure_off = matrix_off + 72, strip_off = exposure_off + 8;
    uint32_t strip_size = (uint32_t)in->width * in->height * 2;
    memset(extra, 0, sizeof extra);
    memcpy(extra, in->camera_model, model_len > 63 ? 63 : model_len);
    for (int i = 0; i < 3; i++) to_rational(in->as_shot_neutral[i], extra + 64 + 8 * i, 0);
    for (int i = 0; i < 9; i++) to_rational(in->color_matrix[i], extra + 88 + 8 * i, 1);
    to_rational(in->exposure_time, extra + 160, 0);

    Entry e[20];
    int k = 0;
#define ENTRY(t, ty, c, v) do { e[k].tag = t; e[k].type = ty; e[k].count = c; put32(e[k].value, v); k++; } while (0)
    ENTRY(254, T_LONG, 1, 0);                           /* NewSubFileType: main image */
    ENTRY(256, T_LONG, 1, (uint32_t)in->width);
    ENTRY(257, T_LONG, 1, (uint32_t)in->height);
    ENTRY(258, T_SHORT, 1, 16);                         /* BitsPerSample */
    ENTRY(259, T_SHORT, 1, 1);                          /* Compression: none */
    ENTRY(262, T_SHORT, 1, 32803);                      /* PhotometricInterpretation: CFA */
    ENTRY(272, T_ASCII, (uint32_t)model_len, model_off);/* Model */
    ENTRY(273, T_LONG, 1, strip_off);                   /* StripOffsets */
    ENTRY(277, T_SHORT, 1, 1);                          /* SamplesPerPixel */
    ENTRY(278, T_LONG, 1, (uint32_t)in->height);        /* RowsPerStrip */
    ENTRY(279, T_LONG, 1, strip_size);                  /* StripByteCounts */
    ENTRY(33421, T_SHORT, 2, 2 | 2 << 16);              /* CFARepeatPatternDim 2x2 */
    e[k].tag = 33422; e[k].type = T_BYTE; e[k].count = 4;  /* CFAPattern */
    for (int i = 0; i < 4; i++) e[k].value[i] = (uint8_t)cfa_code(in->cfa[i]);
    k++;
    ENTRY(33434, T_RATIONAL, 1, exposure_off);          /* ExposureTime */
    ENTRY(34855, T_SHORT, 1, (uint32_t)in->iso);        /* ISO */
    ENTRY(50706, T_BYTE, 4, 1 | 4 << 8);                /* DNGVersion 1.4 */
    ENTRY(50714, T_LONG, 1, (uint32_t)in->black_level); /* BlackLevel */
    ENTRY(50717, T_LONG, 1, (uint32_t)in->white_level); /* WhiteLevel */
    ENTRY(50721, T_SRATIONAL, 9, matrix_off);           /* ColorMatrix1 */
    ENTRY(50728, T_RATIONAL, 3, neutral_off);           /* AsShotNeutral */
#undef ENTRY

    uint8_t head[8 + 2 + 20 * 12 + 4];
    memcpy(head, "II*\0", 4);
    put32(head + 4, ifd_off);
    put16(head + 8, n_entries);
    for (int i = 0; i < k; i++) {
        uint8_t *p = head + 10 + 12 * i;
        put16(p, e[i].tag); put16(p + 2, e[i].type); put32(p + 4, e[i].count);
        if (e[i].type == T_SHORT && e[i].count == 1) { put16(p + 8, rd32(e[i].value)); put16(p + 10, 0); }
        else memcpy(p + 8, e[i].value, 4);
    }
    put32(head + 10 + 12 * k, 0);
    uint8_t *strip = malloc(strip_size);
    if (!strip) return -1;
    for (uint32_t i = 0; i < strip_size / 2; i++) put16(strip + 2 * i, samples[i]);
    int rc = write_all(fd, head, sizeof head) || write_all(fd, extra, strip_off - extra_off)
        || write_all(fd, strip, strip_size) ? -1 : 0;
    free(strip);
    return rc;
}

int dng_read_fd(int fd, DngInfo *out, uint16_t **samples) {
    uint8_t h[8], cnt[2];
    memset(out, 0, sizeof *out);
    *samples = NULL;
    if (read_all(fd, h, 8, 0) != 0 || memcmp(h, "II*\0", 4) != 0) return -1;
    uint32_t ifd = rd32(h + 4), strip = 0, strip_size = 0;
    if (read_all(fd, cnt, 2, ifd) != 0) return -1;
    int n = rd16(cnt);
    uint8_t *entries = malloc((size_t)n * 12);
    if (!entries || read_all(fd, entries, (size_t)n * 12, ifd + 2) != 0) { free(entries); return -1; }
    for (int i = 0; i < n; i++) {
        uint8_t *p = entries + 12 * i;
        uint16_t tag = rd16(p), type = rd16(p + 2);
        uint32_t count = rd32(p + 4), v = type == T_SHORT ? rd16(p + 8) : rd32(p + 8);
        uint8_t buf[72];
        switch (tag) {
        case 256: out->width = (int)v; break;
        case 257: out->height = (int)v; break;
        case 273: strip = v; break;
        case 279: strip_size = v; break;
        case 34855: out->iso = (int)v; break;
        case 50714: out->black_level = (int)v; break;
        case 50717: out->white_level = (int)v; break;
        case 33422:
            for (int j = 0; j < 4; j++) out->cfa[j] = "RGB"[p[8 + j] > 2 ? 2 : p[8 + j]];
            break;
        case 272:
            if (read_all(fd, out->camera_model, count < 33 ? count : 32, v) != 0) out->camera_model[0] = 0;
            out->camera_model[32] = 0;
            break;
        case 33434:
            if (read_all(fd, buf, 8, v) == 0 && rd32(buf + 4)) out->exposure_time = (double)rd32(buf) / rd32(buf + 4);
            break;
        case 50721:
        case 50728:
            if (read_all(fd, buf, 8 * count, v) == 0)
                for (uint32_t j = 0; j < count && j < 9; j++) {
                    double num = tag == 50721 ? (double)(int32_t)rd32(buf + 8 * j) : (double)rd32(buf + 8 * j);
                    float val = rd32(buf + 8 * j + 4) ? (float)(num / rd32(buf + 8 * j + 4)) : 0.f;
                    if (tag == 50721) out->color_matrix[j] = val; else if (j < 3) out->as_shot_neutral[j] = val;
                }
            break;
        }
    }
    free(entries);
    size_t pixels = (size_t)out->width * out->height;
    if (pixels == 0 || strip_size < pixels * 2) return -1;
    uint8_t *raw = malloc(pixels * 2);
    uint16_t *s = malloc(pixels * 2);
    if (!raw || !s || read_all(fd, raw, pixels * 2, strip) != 0) { free(raw); free(s); return -1; }
    for (size_t i = 0; i < pixels; i++) s[i] = rd16(raw + 2 * i);
    free(raw);
    *samples = s;
    return 0;
}

void dng_info_from_mcraw(const McrawFile *f, DngInfo *info) {
    memset(info, 0, sizeof *info);
    info->width = f->width;
    info->height = f->height;
    memcpy(info->camera_model, f->camera_model, sizeof info->camera_model);
    info->iso = f->iso;
    info->exposure_time = f->exposure_time;
    memcpy(info->cfa, f->sensor_arrangement, 5);
    info->black_level = f->black_level;
    info->white_level = f->white_level;
    memcpy(info->as_shot_neutral, f->as_shot_neutral, sizeof info->as_shot_neutral);
    memcpy(info->color_matrix, f->color_matrix, sizeof info->color_matrix);
}

/* ---- per-object state ---- */

typedef struct Slot { jweak ref; void *state; struct Slot *next; } Slot;
static Slot *slots;
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;

static Slot **find(JNIEnv *env, jobject obj) {
    Slot **s = &slots;
    while (*s && !(*env)->IsSameObject(env, (*s)->ref, obj)) s = &(*s)->next;
    return s;
}

void *instance_get(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&slots_lock);
    Slot **s = find(env, obj);
    void *state = *s ? (*s)->state : NULL;
    pthread_mutex_unlock(&slots_lock);
    return state;
}

void instance_set(JNIEnv *env, jobject obj, void *state) {
    pthread_mutex_lock(&slots_lock);
    Slot **s = find(env, obj);
    if (*s && !state) {
        Slot *gone = *s;
        *s = gone->next;
        (*env)->DeleteWeakGlobalRef(env, gone->ref);
        free(gone);
    } else if (*s) {
        (*s)->state = state;
    } else if (state) {
        Slot *n = malloc(sizeof *n);
        n->ref = (*env)->NewWeakGlobalRef(env, obj);
        n->state = state;
        n->next = slots;
        slots = n;
    }
    pthread_mutex_unlock(&slots_lock);
}

jbyteArray new_byte_array(JNIEnv *env, const void *data, jsize size) {
    jbyteArray a = (*env)->NewByteArray(env, size);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, size, (const jbyte *)data);
    return a;
}

jfloatArray new_float_array(JNIEnv *env, const float *data, jsize count) {
    jfloatArray a = (*env)->NewFloatArray(env, count);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, count, data);
    return a;
}

jintArray new_int_array(JNIEnv *env, const jint *data, jsize count) {
    jintArray a = (*env)->NewIntArray(env, count);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, count, data);
    return a;
}
