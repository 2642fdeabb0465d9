/*
 * Stand-in for the native mediaLib codec library clib_jiio, which can't be had: lossless JPEG
 * (SOF3, predictor 1) and 12-bit DCT (extended sequential, SOF1), coded by Debian's dcmtk
 * (its IJG classes, on raw buffers). Gray (1 component) or RGB (3), interleaved, samples of
 * one byte up to 8 bits, else two. Called from jpeg.c.
 */
#include "dcmtk/config/osconfig.h"
#include "dcmtk/dcmjpeg/djcparam.h"
#include "dcmtk/dcmjpeg/djeijg8.h"
#include "dcmtk/dcmjpeg/djeijg12.h"
#include "dcmtk/dcmjpeg/djeijg16.h"
#include "dcmtk/dcmjpeg/djdijg8.h"
#include "dcmtk/dcmjpeg/djdijg12.h"
#include "dcmtk/dcmjpeg/djdijg16.h"
#include <stdlib.h>
#include <string.h>

static DJCodecParameter cp(ECC_lossyRGB, EDC_guessLossyOnly, EUC_never, EPC_colorByPixel);

/* the stream, malloc'ed, or NULL */
extern "C" unsigned char *dcm_encode(int lossless, int bits, int quality, int w, int h, int comps,
				     void *samples, size_t *len)
{
    EP_Interpretation pi = comps == 1 ? EPI_Monochrome2 : EPI_RGB;
    Uint8 *to = NULL, *out = NULL;
    Uint32 n = 0;
    OFCondition c;

    if (bits <= 8)
	c = DJCompressIJG8Bit(cp, EJM_lossless, 1, 0).encode(w, h, pi, comps, (Uint8 *) samples, to, n);
    else if (bits <= 12 && lossless)
	c = DJCompressIJG12Bit(cp, EJM_lossless, 1, 0).encode(w, h, pi, comps, (Uint16 *) samples, to, n);
    else if (bits <= 12)
	c = DJCompressIJG12Bit(cp, EJM_sequential, quality).encode(w, h, pi, comps, (Uint16 *) samples, to, n);
    else
	c = DJCompressIJG16Bit(cp, EJM_lossless, 1, 0).encode(w, h, pi, comps, (Uint16 *) samples, to, n);
    if (c.good() && (out = (Uint8 *) malloc(n)) != NULL) {
	memcpy(out, to, n);
	*len = n;
    }
    delete[] to;
    return out;
}

/* 0 when decoded into dst */
extern "C" int dcm_decode(int lossless, int bits, unsigned char *src, size_t len, void *dst, size_t size)
{
    DJDecoder *d = bits <= 8 ? (DJDecoder *) new DJDecompressIJG8Bit(cp, OFFalse)
	: lossless ? (DJDecoder *) new DJDecompressIJG16Bit(cp, OFFalse)
	: (DJDecoder *) new DJDecompressIJG12Bit(cp, OFFalse);
    int status = d->init().good() && d->decode(src, len, (Uint8 *) dst, size, OFFalse).good() ? 0 : -1;

    delete d;
    return status;
}
