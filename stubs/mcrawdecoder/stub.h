/*
 * A plain stand-in for the native library "mcrawdecoder" (MCRAW and DNG decoding, OpenGL
 * rendering, ProRes encoding and burst stacking), which is not in this repository. It is no
 * decoder, renderer or encoder: it reads one plain file layout of its own (below), hands back
 * frames, audio and pixels computed from what it reads or is given, uses no GPU, and writes and
 * reads minimal uncompressed DNG files. The README describes it too.
 *
 * The stand-in's MCRAW layout, all numbers little-endian:
 *   offset  size  field
 *        0     8  magic "MCRAWSTB"
 *        8     4  u32 width
 *       12     4  u32 height
 *       16     4  u32 frame count
 *       20     8  f64 frames per second
 *       28    32  camera model, ASCII, NUL-padded
 *       60     4  u32 ISO
 *       64     8  f64 exposure time in seconds
 *       72     4  sensor arrangement, 4 ASCII letters ("RGGB", "BGGR", "GRBG" or "GBRG")
 *       76     4  u32 black level
 *       80     4  u32 white level
 *       84    12  3 x f32 as-shot neutral (R, G, B)
 *       96    36  9 x f32 colour matrix (XYZ to camera, row-major)
 *      132     4  u32 flags: bit 0 burst, bit 1 timelapse
 *      136     4  u32 audio sample rate (0: no audio)
 *      140     4  u32 audio channels
 *      144     4  u32 audio sample frames (per channel)
 *      148        frames: frame count x width x height u16 raw samples, row by row
 *                 then the audio: sample frames x channels s16 PCM, interleaved
 * A file in another layout, or shorter than its header says, fails to open.
 */
#ifndef MCRAWDECODER_STUB_H
#define MCRAWDECODER_STUB_H

#include <jni.h>
#include <stdint.h>

#define MCRAW_HEADER_SIZE 148

typedef struct {
    int width, height, frame_count;
    double fps;
    char camera_model[33];
    int iso;
    double exposure_time;
    char sensor_arrangement[5];
    int black_level, white_level;
    float as_shot_neutral[3];
    float color_matrix[9];
    int is_burst, is_timelapse;
    int audio_sample_rate, audio_channels;
    int64_t audio_frames;   /* sample frames per channel */
    int fd;                 /* the stand-in's own descriptor, -1 when closed */
} McrawFile;

/* Opens a file in the layout above through a duplicate of fd (fd stays the caller's).
 * 0 on success, -1 otherwise (f->fd is then -1). */
int mcraw_open_fd(int fd, McrawFile *f);
int mcraw_open_path(const char *path, McrawFile *f);
void mcraw_close(McrawFile *f);
/* Reads frame index (width x height samples) into out; 0 on success. */
int mcraw_read_frame(const McrawFile *f, int index, uint16_t *out);
/* Reads all audio (audio_frames x channels samples) into out; 0 on success. */
int mcraw_read_audio(const McrawFile *f, int16_t *out);

/* The file of the NativeDecoder opened last (the native burst stacker reads its frames from it),
 * opened again through its own descriptor into f; 0 on success. */
int mcraw_open_current(McrawFile *f);
void mcraw_set_current(const McrawFile *f);   /* NULL: no current file */

/* A sample mapped linearly from [black, white] to 0..255. */
uint8_t sample_to_grey(int sample, int black, int white);
/* Averages src (sw x sh) into dst (dw x dh) box by box. */
void downsample_u16(const uint16_t *src, int sw, int sh, uint16_t *dst, int dw, int dh);

/* Minimal uncompressed DNG (little-endian TIFF, one 16-bit CFA strip). */
typedef struct {
    int width, height;
    char camera_model[33];
    int iso;
    double exposure_time;
    char cfa[5];            /* "RGGB", ... */
    int black_level, white_level;
    float as_shot_neutral[3];
    float color_matrix[9];
} DngInfo;

int dng_write_fd(int fd, const uint16_t *samples, const DngInfo *info);   /* 0 on success */
/* Reads a DNG as dng_write_fd writes it; *samples is malloc'd (width x height). 0 on success. */
int dng_read_fd(int fd, DngInfo *info, uint16_t **samples);
void dng_info_from_mcraw(const McrawFile *f, DngInfo *info);

/* State kept per Java object, for classes whose native calls carry no handle. */
void *instance_get(JNIEnv *env, jobject obj);
void instance_set(JNIEnv *env, jobject obj, void *state);   /* NULL forgets the object */

jbyteArray new_byte_array(JNIEnv *env, const void *data, jsize size);
jfloatArray new_float_array(JNIEnv *env, const float *data, jsize count);
jintArray new_int_array(JNIEnv *env, const jint *data, jsize count);

#endif
