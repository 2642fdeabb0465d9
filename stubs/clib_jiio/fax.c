/*
 * Stand-in for the native mediaLib codec library clib_jiio, which can't be had: G3 and G4 fax,
 * coded by Debian's libtiff (its CCITT codecs, reached through a TIFF held in memory).
 *
 * Bilevel data: rows of (width+7)/8 bytes, most significant bit first, 1 = black.
 * g3fax Encode(inputData, outputVector, width, nlines, coding, desiredLength): coding is a word of
 *   G3FAX_* bits. G3FAX_RLE gives modified Huffman without EOLs, byte aligned (CCITT RLE);
 *   G3FAX_RLEW the same, word aligned; otherwise G3 with EOLs: G3FAX_VERTICAL_CODING 2-D (MR)
 *   lines, else 1-D (MH); G3FAX_EOLPADDING_CODING fill bits so that each EOL ends on a byte
 *   boundary; G3FAX_NORTC, G3FAX_NOEOL, G3FAX_BYTEALIGNED, G3FAX_WORDALIGNED as their names say.
 *   At most desiredLength bytes are written. Returns the bytes written, or FAILURE (-1).
 * g3fax Decode(inputVector, outputData, sizes, width, height): sizes[0] is the coding word the
 *   data was written with, width[0] the line width in pixels, height the number of lines.
 *   Returns 0, or FAILURE when the data can't be decoded or doesn't fit outputData.
 * g4fax Encode(inputData, outputVector, width, height): T.6 (MMR); bytes written, or FAILURE when
 *   they don't fit outputVector. g4fax Decode(inputVector, outputData, width, height): 0 or FAILURE.
 */
#include <stdlib.h>
#include <string.h>
#include <tiffio.h>
#include "jiio.h"

#define FAILURE (-1)
#define G3FAX_VERTICAL_CODING	0x02
#define G3FAX_NORTC		0x04
#define G3FAX_NOEOL		0x08
#define G3FAX_EOLPADDING_CODING	0x10
#define G3FAX_BYTEALIGNED	0x20
#define G3FAX_WORDALIGNED	0x40
#define G3FAX_RLE  (G3FAX_NORTC | G3FAX_NOEOL | G3FAX_BYTEALIGNED)
#define G3FAX_RLEW (G3FAX_NORTC | G3FAX_NOEOL | G3FAX_WORDALIGNED)

/* the TIFF file, in memory */
static tmsize_t mem_read(thandle_t h, void *p, tmsize_t n) { return mem_get(h, p, n); }
static tmsize_t mem_write(thandle_t h, void *p, tmsize_t n) { mem_put(h, p, n); return n; }

static toff_t mem_seek(thandle_t h, toff_t off, int whence)
{
    mem_t *m = h;
    return m->pos = (whence == SEEK_SET ? 0 : whence == SEEK_CUR ? m->pos : m->len) + off;
}

static int mem_close(thandle_t h) { return 0; }
static toff_t mem_size(thandle_t h) { return ((mem_t *) h)->len; }
static int mem_map(thandle_t h, void **p, toff_t *n) { return 0; }
static void mem_unmap(thandle_t h, void *p, toff_t n) { }

static TIFF *mem_open(mem_t *m, const char *mode, int width, int height, int coding, int g4)
{
    TIFF *tif;

    m->pos = 0;
    tif = TIFFClientOpen("fax", mode, m, mem_read, mem_write, mem_seek, mem_close,
			 mem_size, mem_map, mem_unmap);
    if (tif == NULL || *mode == 'r')
	return tif;
    TIFFSetField(tif, TIFFTAG_IMAGEWIDTH, width);
    TIFFSetField(tif, TIFFTAG_IMAGELENGTH, height);
    TIFFSetField(tif, TIFFTAG_ROWSPERSTRIP, height);
    TIFFSetField(tif, TIFFTAG_BITSPERSAMPLE, 1);
    TIFFSetField(tif, TIFFTAG_SAMPLESPERPIXEL, 1);
    TIFFSetField(tif, TIFFTAG_PHOTOMETRIC, PHOTOMETRIC_MINISWHITE);
    TIFFSetField(tif, TIFFTAG_FILLORDER, FILLORDER_MSB2LSB);
    if (g4)
	TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX4);
    else if ((coding & G3FAX_RLE) == G3FAX_RLE)
	TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTRLE);
    else if ((coding & G3FAX_RLEW) == G3FAX_RLEW)
	TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTRLEW);
    else {
	TIFFSetField(tif, TIFFTAG_COMPRESSION, COMPRESSION_CCITTFAX3);
	TIFFSetField(tif, TIFFTAG_GROUP3OPTIONS,
		     (coding & G3FAX_VERTICAL_CODING ? GROUP3OPT_2DENCODING : 0) |
		     (coding & G3FAX_EOLPADDING_CODING ? GROUP3OPT_FILLBITS : 0));
	TIFFSetField(tif, TIFFTAG_FAXMODE,
		     (coding & G3FAX_NORTC ? FAXMODE_NORTC : 0) |
		     (coding & G3FAX_NOEOL ? FAXMODE_NOEOL : 0) |
		     (coding & G3FAX_BYTEALIGNED ? FAXMODE_BYTEALIGN : 0) |
		     (coding & G3FAX_WORDALIGNED ? FAXMODE_WORDALIGN : 0));
    }
    return tif;
}

static jint encode(JNIEnv *env, jbyteArray in, jbyteArray out, int width, int height,
		   int coding, int g4, jint maxlen)
{
    mem_t m = { 0 };
    TIFF *tif = mem_open(&m, "w", width, height, coding, g4);
    tmsize_t n = (width + 7) / 8 * (tmsize_t) height;
    jbyte *pixels = (*env)->GetByteArrayElements(env, in, NULL);
    int ok = TIFFWriteEncodedStrip(tif, 0, pixels, n) == n;
    jint len = FAILURE;

    (*env)->ReleaseByteArrayElements(env, in, pixels, JNI_ABORT);
    TIFFClose(tif);	/* writes the RTC, where there is one */

    if (ok && (tif = mem_open(&m, "r", 0, 0, 0, 0)) != NULL) {
	n = TIFFRawStripSize(tif, 0);
	if (n >= 0 && n <= maxlen && n <= (*env)->GetArrayLength(env, out)) {
	    jbyte *data = (*env)->GetByteArrayElements(env, out, NULL);
	    len = (jint) TIFFReadRawStrip(tif, 0, data, n);
	    (*env)->ReleaseByteArrayElements(env, out, data, 0);
	}
	TIFFClose(tif);
    }
    free(m.buf);
    return len;
}

static jint decode(JNIEnv *env, jbyteArray in, jbyteArray out, int width, int height,
		   int coding, int g4)
{
    mem_t m = { 0 };
    TIFF *tif = mem_open(&m, "w", width, height, coding, g4);
    tmsize_t n = (width + 7) / 8 * (tmsize_t) height;
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    jint status = FAILURE;

    TIFFWriteRawStrip(tif, 0, data, (*env)->GetArrayLength(env, in));
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    TIFFClose(tif);

    if (n <= (*env)->GetArrayLength(env, out) && (tif = mem_open(&m, "r", 0, 0, 0, 0)) != NULL) {
	jbyte *pixels = calloc(n, 1);
	if (TIFFReadEncodedStrip(tif, 0, pixels, n) == n) {
	    (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, pixels);
	    status = 0;
	}
	free(pixels);
	TIFFClose(tif);
    }
    free(m.buf);
    return status;
}

JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_g3fax_Encoder_Encode(JNIEnv *env, jobject self,
    jbyteArray in, jbyteArray out, jint width, jint nlines, jint coding, jint desiredLength)
{
    return encode(env, in, out, width, nlines, coding, 0, desiredLength);
}

JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_g3fax_Decoder_Decode(JNIEnv *env, jobject self,
    jbyteArray in, jbyteArray out, jintArray sizes, jintArray width, jint height)
{
    jint coding, w;

    (*env)->GetIntArrayRegion(env, sizes, 0, 1, &coding);
    (*env)->GetIntArrayRegion(env, width, 0, 1, &w);
    return decode(env, in, out, w, height, coding, 0);
}

JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_g4fax_Encoder_Encode(JNIEnv *env, jobject self,
    jbyteArray in, jbyteArray out, jint width, jint height)
{
    return encode(env, in, out, width, height, 0, 1, (*env)->GetArrayLength(env, out));
}

JNIEXPORT jint JNICALL Java_com_sun_medialib_codec_g4fax_Decoder_Decode(JNIEnv *env, jobject self,
    jbyteArray in, jbyteArray out, jint width, jint height)
{
    return decode(env, in, out, width, height, 0, 1);
}
