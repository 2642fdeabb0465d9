/*
 * Stand-in for the native mediaLib codec library clib_jiio, which can't be had: the JPEG codec
 * behind jpeg.Encoder and jpeg.Decoder. Debian's libjpeg-turbo codes 8-bit DCT (baseline), dcmtk
 * (dcm.cpp) lossless JPEG (SOF3) and 12-bit DCT (SOF1, with setExtend(JPEG_IMAGE_EXTENDED) and
 * setDepth(12)), CharLS JPEG-LS (HP-LOCO). The decoder chooses from the stream's SOF marker.
 * A decoder's setType and setFilter act on 8-bit DCT streams; the others decode to their own
 * layout (gray or RGB). Decoded DCT rows are padded to 8 (gray) or 16 lines, as read4JPEG pads.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>
#include <charls/charls.h>
#include "jiio.h"

unsigned char *dcm_encode(int lossless, int bits, int quality, int w, int h, int comps,
			  void *samples, size_t *len);
int dcm_decode(int lossless, int bits, unsigned char *src, size_t len, void *dst, size_t size);

enum { TYPE_DEFAULT, TYPE_GRAYSCALE, TYPE_RGB, TYPE_BGR, TYPE_ABGR, TYPE_ARGB, TYPE_CMYK, TYPE_YCC };
enum { MODE_BASELINE, MODE_LOSSLESS, MODE_HPLOCO };
enum { RATE_YCC444 = 1, RATE_YCC422, RATE_YCC420 };

/* JPEG_TYPE_* to libjpeg's colour space and channels */
static const J_COLOR_SPACE spaces[] = { JCS_UNKNOWN, JCS_GRAYSCALE, JCS_RGB, JCS_EXT_BGR,
					JCS_EXT_XBGR, JCS_EXT_XRGB, JCS_CMYK, JCS_YCbCr };
static const int channels[] = { 0, 1, 3, 3, 4, 4, 4, 3 };

static int default_type(int nchannels)
{
    return nchannels == 1 ? TYPE_GRAYSCALE : nchannels == 4 ? TYPE_CMYK : TYPE_RGB;
}

typedef struct { int type, depth, rate, quality, mode, huffman, extend; } encoder_t;
typedef struct { int type, filter, depth, stype, mode, rate; unsigned char *buf; size_t size; } decoder_t;

/* libjpeg errors return here instead of ending the process */
typedef struct { struct jpeg_error_mgr mgr; jmp_buf back; } error_t;

static void error_exit(j_common_ptr cinfo)
{
    longjmp(((error_t *) cinfo->err)->back, 1);
}

/* ---- encoder ---- */

JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_jpeg_Encoder_njpeg_1encode_1init(JNIEnv *env, jobject self)
{
    encoder_t *e = calloc(1, sizeof *e);
    e->depth = 8;
    e->quality = 75;
    return jiio_put(e);
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Encoder_njpeg_1encode_1free(JNIEnv *env, jobject self, jint h)
{
    free(jiio_take(h));
}

#define SETTER(name, field) \
JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Encoder_##name(JNIEnv *env, jobject self, jint h, jint v) \
{ \
    ((encoder_t *) jiio_get(h))->field = v; \
}
SETTER(nSetType, type)
SETTER(nSetDepth, depth)
SETTER(nSetRate, rate)
SETTER(nSetQuality, quality)
SETTER(nSetMode, mode)
SETTER(nSetHuffman, huffman)
SETTER(nSetExtend, extend)

static unsigned char *encode_dct8(encoder_t *e, int type, int w, int h, int nch, unsigned char *px,
				  size_t *len)
{
    struct jpeg_compress_struct cinfo;
    error_t err;
    unsigned char *out = NULL;
    unsigned long n = 0;

    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = error_exit;
    if (setjmp(err.back)) {
	jpeg_destroy_compress(&cinfo);
	free(out);
	return NULL;
    }
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, &out, &n);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = nch;
    cinfo.in_color_space = spaces[type];
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, e->quality, TRUE);
    cinfo.optimize_coding = e->huffman == 1;
    if (cinfo.num_components == 3 && e->rate >= RATE_YCC444 && e->rate <= RATE_YCC420) {
	cinfo.comp_info[0].h_samp_factor = e->rate == RATE_YCC444 ? 1 : 2;
	cinfo.comp_info[0].v_samp_factor = e->rate == RATE_YCC420 ? 2 : 1;
    }
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
	JSAMPROW row = px + (size_t) cinfo.next_scanline * w * nch;
	jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    *len = n;
    return out;
}

static unsigned char *encode_ls(int bits, int w, int h, int nch, void *px, size_t size, size_t *len)
{
    charls_jpegls_encoder *enc = charls_jpegls_encoder_create();
    charls_frame_info fi = { w, h, bits, nch };
    unsigned char *out = NULL;
    size_t cap;

    if (!(charls_jpegls_encoder_set_frame_info(enc, &fi) == 0 &&
	  charls_jpegls_encoder_set_interleave_mode(enc, nch > 1 ? CHARLS_INTERLEAVE_MODE_SAMPLE
								  : CHARLS_INTERLEAVE_MODE_NONE) == 0 &&
	  charls_jpegls_encoder_get_estimated_destination_size(enc, &cap) == 0 &&
	  charls_jpegls_encoder_set_destination_buffer(enc, out = malloc(cap), cap) == 0 &&
	  charls_jpegls_encoder_encode_from_buffer(enc, px, size, 0) == 0 &&
	  charls_jpegls_encoder_get_bytes_written(enc, len) == 0)) {
	free(out);
	out = NULL;
    }
    charls_jpegls_encoder_destroy(enc);
    return out;
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Encoder_njpeg_1encode(JNIEnv *env, jobject self,
    jobject os, jobject img, jint h)
{
    encoder_t *e = jiio_get(h);
    int itype = jiio_geti(env, img, "type"), nch = jiio_geti(env, img, "channels");
    int w = jiio_geti(env, img, "width"), ht = jiio_geti(env, img, "height");
    int stride = jiio_geti(env, img, "stride"), off = jiio_geti(env, img, "offset");
    int type = e->type == TYPE_DEFAULT ? default_type(nch) : e->type;
    size_t es = itype == 2 ? 2 : 1, row = (size_t) w * nch, len = 0;
    unsigned char *px = malloc(row * ht * es), *out;
    jarray data = jiio_data(env, img);

    /* the samples, packed: rows of width x channels */
    for (int y = 0; y < ht; y++)
	if (es == 2)
	    (*env)->GetShortArrayRegion(env, data, off + y * stride, row, (jshort *) px + y * row);
	else
	    (*env)->GetByteArrayRegion(env, data, off + y * stride, row, (jbyte *) px + y * row);

    if (e->mode == MODE_HPLOCO)
	out = encode_ls(e->depth, w, ht, nch, px, row * ht * es, &len);
    else if (e->mode == MODE_LOSSLESS)
	out = dcm_encode(1, e->depth, e->quality, w, ht, nch, px, &len);
    else if (e->extend == 1 && e->depth > 8)
	out = dcm_encode(0, e->depth, e->quality, w, ht, nch, px, &len);
    else
	out = es == 1 ? encode_dct8(e, type, w, ht, nch, px, &len) : NULL;
    free(px);
    if (out == NULL)
	jiio_throw(env, "JPEG encoding failed");
    else
	jiio_write(env, os, out, len);
    free(out);
}

/* ---- decoder ---- */

typedef struct { int marker, precision, width, height, ncomps, h0, v0, h1, v1; } sof_t;

/* the first SOF of the stream; marker 0 when it is not a JPEG */
static sof_t read_sof(const unsigned char *p, size_t len)
{
    sof_t s = { 0 };
    size_t i = 2;

    if (len < 4 || p[0] != 0xFF || p[1] != 0xD8)
	return s;
    while (i + 4 <= len) {
	int m = p[i + 1];
	size_t seg = p[i + 2] << 8 | p[i + 3];
	if (p[i] != 0xFF || m == 0xDA)
	    break;
	if (m == 0xFF) { i++; continue; }
	if (((m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) || m == 0xF7) && i + 13 <= len) {
	    s.precision = p[i + 4];
	    s.height = p[i + 5] << 8 | p[i + 6];
	    s.width = p[i + 7] << 8 | p[i + 8];
	    s.ncomps = p[i + 9];
	    s.h0 = p[i + 11] >> 4; s.v0 = p[i + 11] & 15;
	    if (s.ncomps > 1 && i + 16 <= len) { s.h1 = p[i + 14] >> 4; s.v1 = p[i + 14] & 15; }
	    s.marker = m;
	    break;
	}
	i += 2 + seg;
    }
    return s;
}

/* info[] as jpeg.Decoder reads it, for a decode asking for type; the decoded size in bytes */
static size_t fill_info(const sof_t *s, int type, jint *info)
{
    int lossless = s->marker == 0xC3 || s->marker == 0xF7, es = s->precision > 8 ? 2 : 1;
    int rows;

    if (s->marker == 0) {
	info[1] = -1;
	return 0;
    }
    if (type == TYPE_DEFAULT || lossless || s->precision > 8)
	type = default_type(s->ncomps);
    rows = lossless ? s->height : type == TYPE_GRAYSCALE ? (s->height + 7) & ~7 : (s->height + 15) & ~15;
    info[0] = es;
    info[1] = channels[type];
    info[2] = s->width;
    info[3] = s->height;
    info[4] = s->width * channels[type] * es;
    info[7] = type;
    info[8] = lossless ? s->precision : 0;
    return (size_t) info[4] * rows;
}

static int decode_dct8(decoder_t *d, int type, unsigned char *src, size_t len, size_t stride)
{
    struct jpeg_decompress_struct cinfo;
    error_t err;

    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = error_exit;
    if (setjmp(err.back)) {
	jpeg_destroy_decompress(&cinfo);
	return -1;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, src, len);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = spaces[type];
    if (d->filter == 1) {
	cinfo.dct_method = JDCT_IFAST;
	cinfo.do_fancy_upsampling = FALSE;
    }
    jpeg_start_decompress(&cinfo);
    while (cinfo.output_scanline < cinfo.output_height) {
	JSAMPROW row = d->buf + cinfo.output_scanline * stride;
	jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    return 0;
}

static int decode_ls(decoder_t *d, unsigned char *src, size_t len, size_t size)
{
    charls_jpegls_decoder *dec = charls_jpegls_decoder_create();
    int status = charls_jpegls_decoder_set_source_buffer(dec, src, len) == 0 &&
		 charls_jpegls_decoder_read_header(dec) == 0 &&
		 charls_jpegls_decoder_decode_to_buffer(dec, d->buf, size, 0) == 0 ? 0 : -1;

    charls_jpegls_decoder_destroy(dec);
    return status;
}

JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_njpeg_1decode_1init(JNIEnv *env, jobject self)
{
    return jiio_put(calloc(1, sizeof(decoder_t)));
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_njpeg_1decode_1free(JNIEnv *env, jobject self, jint h)
{
    decoder_t *d = jiio_take(h);
    if (d != NULL)
	free(d->buf);
    free(d);
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_njpeg_1decode(JNIEnv *env, jobject self,
    jobject in, jint h, jintArray jinfo)
{
    decoder_t *d = jiio_get(h);
    size_t len, size;
    unsigned char *src = jiio_read_all(env, in, &len);
    sof_t s;
    jint info[9] = { 0 };
    int status;

    if (src == NULL)
	return;
    s = read_sof(src, len);
    size = fill_info(&s, d->type, info);
    free(d->buf);
    d->buf = calloc(size ? size : 1, 1);
    d->size = size;
    d->depth = s.precision;
    d->mode = s.marker == 0xC3 ? MODE_LOSSLESS : s.marker == 0xF7 ? MODE_HPLOCO : MODE_BASELINE;
    d->stype = s.ncomps == 1 ? TYPE_GRAYSCALE : s.ncomps == 4 ? TYPE_CMYK
	     : d->mode == MODE_BASELINE ? TYPE_YCC : TYPE_RGB;
    d->rate = s.ncomps != 3 ? 0 : s.h0 == s.h1 && s.v0 == s.v1 ? RATE_YCC444
	    : s.h0 == 2 * s.h1 && s.v0 == s.v1 ? RATE_YCC422
	    : s.h0 == 2 * s.h1 && s.v0 == 2 * s.v1 ? RATE_YCC420 : 0;
    if (s.marker == 0)
	status = -1;
    else if (d->mode == MODE_HPLOCO)
	status = decode_ls(d, src, len, size);
    else if (d->mode == MODE_LOSSLESS || s.precision > 8)
	status = dcm_decode(d->mode == MODE_LOSSLESS, s.precision, src, len, d->buf, size);
    else
	status = decode_dct8(d, info[7], src, len, info[4]);
    if (status != 0)
	info[1] = -1;
    free(src);
    (*env)->SetIntArrayRegion(env, jinfo, 0, 9, info);
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_njpeg_1decode_1size(JNIEnv *env, jclass cls,
    jobject in, jintArray jinfo)
{
    size_t len;
    unsigned char *src = jiio_read_all(env, in, &len);
    sof_t s;
    jint info[9] = { 0 };

    if (src == NULL)
	return;
    s = read_sof(src, len);
    fill_info(&s, TYPE_DEFAULT, info);
    free(src);
    (*env)->SetIntArrayRegion(env, jinfo, 0, 9, info);
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_nSetData(JNIEnv *env, jobject self,
    jobject img, jint length, jint h)
{
    decoder_t *d = jiio_get(h);
    jarray data = jiio_data(env, img);
    int off = jiio_geti(env, img, "offset");
    size_t n = (size_t) length < d->size ? (size_t) length : d->size;

    if ((*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "[S")))
	(*env)->SetShortArrayRegion(env, data, off, n / 2, (jshort *) d->buf);
    else
	(*env)->SetByteArrayRegion(env, data, off, n, (jbyte *) d->buf);
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_nSetType(JNIEnv *env, jobject self, jint h, jint v)
{
    ((decoder_t *) jiio_get(h))->type = v;
}

JNIEXPORT void JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_nSetFilter(JNIEnv *env, jobject self, jint h, jint v)
{
    ((decoder_t *) jiio_get(h))->filter = v;
}

#define GETTER(name, field) \
JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_jpeg_Decoder_##name(JNIEnv *env, jobject self, jint h) \
{ \
    return ((decoder_t *) jiio_get(h))->field; \
}
GETTER(nGetDepth, depth)
GETTER(nGetType, stype)
GETTER(nGetMode, mode)
GETTER(nGetRate, rate)
