/*
 * Stand-in for the native mediaLib codec library clib_jiio, which can't be had: the JPEG 2000
 * codec behind jp2k.Encoder and jp2k.Decoder, coded by Debian's OpenJPEG.
 *
 * The encoder writes a JP2 file (or, after a PRFX box, a bare codestream) to its
 * ImageOutputStream; boxes queued with encodeBox follow OpenJPEG's codestream box. Images are
 * unsigned: 8-bit byte samples or 16-bit short samples. Layer rates are in bits per pixel, 0 for
 * lossless; the default is one lossless layer. OpenJPEG codes all components alike: CompParams
 * set for any component apply to all, the last set winning. setSize gives the tiles of the TILE
 * modes.
 * The decoder reads all of its ImageInputStream when made. A codestream records the layer count,
 * not the rates: decodeParams leaves each layer's rate 0. setMaxLayers and setMaxLevels limit the
 * quality layers and resolution levels decoded; OpenJPEG can't limit decoding by rate or by
 * packet count, so setRate and setMaxPackets have no effect.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openjpeg.h>
#include "jiio.h"

#define BOX_PRFX (0x7fffffff - 1)
#define MAXLAYERS 100	/* as OpenJPEG's tcp_rates */

typedef struct {
    jobject out;
    int mode, nrates, codestream_only;
    double rates[MAXLAYERS];
    opj_cparameters_t p;
    mem_t boxes;
} encoder_t;

typedef struct { mem_t in; int mode, maxlayers, maxlevels; size_t box; } decoder_t;

/* ---- OpenJPEG streams on memory ---- */

static OPJ_SIZE_T mem_read(void *p, OPJ_SIZE_T n, void *u)
{
    size_t got = mem_get(u, p, n);
    return got ? got : (OPJ_SIZE_T) -1;
}

static OPJ_SIZE_T mem_write(void *p, OPJ_SIZE_T n, void *u) { mem_put(u, p, n); return n; }

static OPJ_OFF_T mem_skip(OPJ_OFF_T n, void *u) { ((mem_t *) u)->pos += n; return n; }
static OPJ_BOOL mem_seek(OPJ_OFF_T n, void *u) { ((mem_t *) u)->pos = n; return OPJ_TRUE; }

static opj_stream_t *mem_stream(mem_t *m, int input)
{
    opj_stream_t *s = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, input);
    opj_stream_set_user_data(s, m, NULL);
    opj_stream_set_user_data_length(s, m->len);
    opj_stream_set_read_function(s, mem_read);
    opj_stream_set_write_function(s, mem_write);
    opj_stream_set_skip_function(s, mem_skip);
    opj_stream_set_seek_function(s, mem_seek);
    return s;
}

static jstring version(JNIEnv *env)
{
    char v[64];
    snprintf(v, sizeof v, "jp2k:stand-in:openjpeg-%s", opj_version());
    return (*env)->NewStringUTF(env, v);
}

static jobject images(JNIEnv *env, jobjectArray a, int i)
{
    return (*env)->GetObjectArrayElement(env, a, i);
}

/* ---- encoder ---- */

#define ENC(name) Java_com_sun_medialib_codec_jp2k_Encoder_##name

JNIEXPORT jstring JNICALL ENC(encode_1get_1version)(JNIEnv *env, jclass cls) { return version(env); }

JNIEXPORT jint JNICALL ENC(encode_1init)(JNIEnv *env, jobject self, jobject out)
{
    encoder_t *e = calloc(1, sizeof *e);
    e->out = (*env)->NewGlobalRef(env, out);
    e->nrates = 1;
    opj_set_default_encoder_parameters(&e->p);
    e->p.tcp_mct = 1;
    return jiio_put(e);
}

JNIEXPORT void JNICALL ENC(encode_1free)(JNIEnv *env, jobject self, jint h)
{
    encoder_t *e = jiio_take(h);
    if (e == NULL) return;
    (*env)->DeleteGlobalRef(env, e->out);
    free(e->boxes.buf);
    free(e);
}

JNIEXPORT void JNICALL ENC(encode_1set_1mode)(JNIEnv *env, jobject self, jint h, jint mode)
{
    ((encoder_t *) jiio_get(h))->mode = mode;
}

JNIEXPORT jint JNICALL ENC(encode_1get_1nilrates)(JNIEnv *env, jobject self, jint h, jobject params)
{
    return ((encoder_t *) jiio_get(h))->nrates;
}

static jdoubleArray rates_of(JNIEnv *env, jobject params)
{
    return (*env)->GetObjectField(env, params,
	(*env)->GetFieldID(env, (*env)->GetObjectClass(env, params), "ilrates", "[D"));
}

JNIEXPORT jint JNICALL ENC(encode_1get_1params)(JNIEnv *env, jobject self, jint h, jobject params)
{
    encoder_t *e = jiio_get(h);
    jdoubleArray rates = rates_of(env, params);

    jiio_seti(env, params, "progression", e->p.prog_order);
    jiio_seti(env, params, "cstyle", e->p.csty);
    jiio_seti(env, params, "mct", e->p.tcp_mct);
    if (rates != NULL)
	(*env)->SetDoubleArrayRegion(env, rates, 0, e->nrates, e->rates);
    return 0;
}

JNIEXPORT jint JNICALL ENC(encode_1rate)(JNIEnv *env, jobject self, jint h, jdouble rate, jint i)
{
    encoder_t *e = jiio_get(h);
    e->rates[i] = rate;
    if (i >= e->nrates) e->nrates = i + 1;
    return 0;
}

JNIEXPORT jint JNICALL ENC(encode_1params)(JNIEnv *env, jobject self, jint h, jobject params)
{
    encoder_t *e = jiio_get(h);
    jdoubleArray rates = rates_of(env, params);

    e->p.prog_order = jiio_geti(env, params, "progression");
    e->p.csty = jiio_geti(env, params, "cstyle");
    e->p.tcp_mct = jiio_geti(env, params, "mct");
    if (rates != NULL) {
	e->nrates = (*env)->GetArrayLength(env, rates);
	(*env)->GetDoubleArrayRegion(env, rates, 0, e->nrates, e->rates);
    }
    return 0;
}

JNIEXPORT jint JNICALL ENC(encode_1get_1comp_1params)(JNIEnv *env, jobject self, jint h, jobject cp, jint c)
{
    encoder_t *e = jiio_get(h);

    jiio_seti(env, cp, "nlevels", e->p.numresolution - 1);
    jiio_seti(env, cp, "wavemode", !e->p.irreversible);
    jiio_seti(env, cp, "xcb", e->p.cblockw_init);
    jiio_seti(env, cp, "ycb", e->p.cblockh_init);
    jiio_seti(env, cp, "cbstyle", e->p.mode);
    return 0;
}

JNIEXPORT jint JNICALL ENC(encode_1comp_1params)(JNIEnv *env, jobject self, jint h, jobject cp, jint c)
{
    encoder_t *e = jiio_get(h);

    e->p.numresolution = jiio_geti(env, cp, "nlevels") + 1;
    e->p.irreversible = !jiio_geti(env, cp, "wavemode");
    e->p.cblockw_init = jiio_geti(env, cp, "xcb");
    e->p.cblockh_init = jiio_geti(env, cp, "ycb");
    e->p.mode = jiio_geti(env, cp, "cbstyle");
    return 0;
}

JNIEXPORT jint JNICALL ENC(encode_1size)(JNIEnv *env, jobject self, jint h, jobject size)
{
    encoder_t *e = jiio_get(h);

    e->p.cp_tdx = jiio_geti(env, size, "xtsize");
    e->p.cp_tdy = jiio_geti(env, size, "ytsize");
    e->p.cp_tx0 = jiio_geti(env, size, "xtosize");
    e->p.cp_ty0 = jiio_geti(env, size, "ytosize");
    return 0;
}

JNIEXPORT jint JNICALL ENC(encode_1box)(JNIEnv *env, jobject self, jint h, jobject box)
{
    encoder_t *e = jiio_get(h);
    int type = jiio_geti(env, box, "type");
    jbyteArray data = (*env)->GetObjectField(env, box,
	(*env)->GetFieldID(env, (*env)->GetObjectClass(env, box), "data", "[B"));
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char head[8] = { (n + 8) >> 24, (n + 8) >> 16, (n + 8) >> 8, n + 8,
			      type >> 24, type >> 16, type >> 8, type };

    if (type == BOX_PRFX)
	e->codestream_only = 1;
    if (type >= BOX_PRFX)
	return 0;
    mem_put(&e->boxes, head, 8);
    if (n) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	mem_put(&e->boxes, bytes, n);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return 0;
}

/* samples of the images, component by component, from (put = 0) or into (put = 1) the image */
static void samples(JNIEnv *env, jobjectArray imgs, opj_image_t *im, int per_component, int put)
{
    for (int c = 0; c < (int) im->numcomps; c++) {
	jobject img = images(env, imgs, per_component ? c : 0);
	opj_image_comp_t *comp = &im->comps[c];
	int nch = per_component ? 1 : (int) im->numcomps, first = per_component ? 0 : c;
	int stride = jiio_geti(env, img, "stride"), off = jiio_geti(env, img, "offset");
	int w = jiio_geti(env, img, "width"), h = jiio_geti(env, img, "height");
	int shorts = jiio_geti(env, img, "type") == 2;
	jarray data = jiio_data(env, img);
	void *a = (*env)->GetPrimitiveArrayCritical(env, data, NULL);

	if (w > (int) comp->w) w = comp->w;
	if (h > (int) comp->h) h = comp->h;
	for (int y = 0; y < h; y++)
	    for (int x = 0; x < w; x++) {
		size_t i = off + (size_t) y * stride + (size_t) x * nch + first;
		OPJ_INT32 *v = &comp->data[(size_t) y * comp->w + x];
		if (put && shorts) ((jshort *) a)[i] = *v;
		else if (put) ((jbyte *) a)[i] = *v;
		else *v = shorts ? ((jshort *) a)[i] & 0xffff : ((jbyte *) a)[i] & 0xff;
	    }
	(*env)->ReleasePrimitiveArrayCritical(env, data, a, put ? 0 : JNI_ABORT);
    }
}

JNIEXPORT jint JNICALL ENC(encode)(JNIEnv *env, jobject self, jint h, jobjectArray imgs, jint fmt)
{
    encoder_t *e = jiio_get(h);
    int per_component = e->mode & 1, n = (*env)->GetArrayLength(env, imgs);
    jobject img0 = images(env, imgs, 0);
    int ncomps = per_component ? n : jiio_geti(env, img0, "channels");
    int prec = jiio_geti(env, img0, "type") == 2 ? 16 : 8;
    opj_image_cmptparm_t *cmpt = calloc(ncomps, sizeof *cmpt);
    opj_image_t *im;
    opj_codec_t *codec;
    opj_stream_t *s;
    mem_t m = { 0 };
    opj_cparameters_t p = e->p;
    int ok;

    for (int c = 0; c < ncomps; c++) {
	jobject img = images(env, imgs, per_component ? c : 0);
	cmpt[c].w = jiio_geti(env, img, "width");
	cmpt[c].h = jiio_geti(env, img, "height");
	cmpt[c].dx = cmpt[c].dy = 1;
	cmpt[c].prec = prec;
    }
    im = opj_image_create(ncomps, cmpt, fmt == 2 ? OPJ_CLRSPC_GRAY : fmt == 3 ? OPJ_CLRSPC_SRGB
					  : OPJ_CLRSPC_UNSPECIFIED);
    im->x1 = cmpt[0].w;
    im->y1 = cmpt[0].h;
    free(cmpt);
    samples(env, imgs, im, per_component, 0);

    p.tcp_numlayers = e->nrates;
    p.cp_disto_alloc = 1;
    for (int i = 0; i < e->nrates; i++)
	p.tcp_rates[i] = e->rates[i] > 0 ? ncomps * prec / e->rates[i] : 0;
    p.tcp_mct = ncomps >= 3 ? p.tcp_mct : 0;
    p.tile_size_on = e->mode >= 2 && p.cp_tdx > 0;

    codec = opj_create_compress(e->codestream_only ? OPJ_CODEC_J2K : OPJ_CODEC_JP2);
    s = mem_stream(&m, 0);
    ok = opj_setup_encoder(codec, &p, im) && opj_start_compress(codec, im, s) &&
	 opj_encode(codec, s) && opj_end_compress(codec, s);
    opj_stream_destroy(s);
    opj_destroy_codec(codec);
    opj_image_destroy(im);
    if (ok) {
	m.pos = m.len;
	if (!e->codestream_only && e->boxes.len)
	    mem_put(&m, e->boxes.buf, e->boxes.len);
	ok = !jiio_write(env, e->out, m.buf, m.len);
    } else
	jiio_throw(env, "JPEG 2000 encoding failed");
    free(m.buf);
    return ok ? 0 : -1;
}

/* ---- decoder ---- */

#define DEC(name) Java_com_sun_medialib_codec_jp2k_Decoder_##name

typedef struct {
    mem_t m; opj_stream_t *s; opj_codec_t *codec; opj_image_t *im; opj_codestream_info_v2_t *ci; int reduce;
} reading_t;

static void end_read(reading_t *r)
{
    if (r->ci != NULL)
	opj_destroy_cstr_info(&r->ci);
    opj_image_destroy(r->im);
    opj_stream_destroy(r->s);
    opj_destroy_codec(r->codec);
}

/* the header read; 0 when it can't be */
static int read_header(decoder_t *d, reading_t *r, int layers)
{
    opj_dparameters_t dp;
    int cs = d->in.len > 1 && d->in.buf[0] == 0xFF && d->in.buf[1] == 0x4F;

    opj_set_default_decoder_parameters(&dp);
    dp.cp_layer = layers;
    r->m = d->in;
    r->m.pos = 0;
    r->s = mem_stream(&r->m, 1);
    r->codec = opj_create_decompress(cs ? OPJ_CODEC_J2K : OPJ_CODEC_JP2);
    r->im = NULL;
    r->ci = NULL;
    r->reduce = 0;
    if (opj_setup_decoder(r->codec, &dp) && opj_read_header(r->s, r->codec, &r->im)) {
	int levels = (r->ci = opj_get_cstr_info(r->codec))->m_default_tile_info.tccp_info[0].numresolutions - 1;
	if (d->maxlevels >= 0 && d->maxlevels < levels)
	    r->reduce = levels - d->maxlevels;
	if (opj_set_decoded_resolution_factor(r->codec, r->reduce))
	    return 1;
    }
    end_read(r);
    return 0;
}

JNIEXPORT jstring JNICALL DEC(decode_1get_1version)(JNIEnv *env, jclass cls) { return version(env); }

JNIEXPORT jint JNICALL DEC(decode_1init)(JNIEnv *env, jobject self, jobject in)
{
    decoder_t *d = calloc(1, sizeof *d);
    d->in.buf = jiio_read_all(env, in, &d->in.len);
    d->maxlevels = -1;
    return jiio_put(d);
}

JNIEXPORT void JNICALL DEC(decode_1free)(JNIEnv *env, jobject self, jint h)
{
    decoder_t *d = jiio_take(h);
    if (d != NULL) free(d->in.buf);
    free(d);
}

JNIEXPORT void JNICALL DEC(decode_1set_1mode)(JNIEnv *env, jobject self, jint h, jint v)
{
    ((decoder_t *) jiio_get(h))->mode = v;
}

JNIEXPORT void JNICALL DEC(decode_1set_1maxlyrs)(JNIEnv *env, jobject self, jint h, jint v)
{
    ((decoder_t *) jiio_get(h))->maxlayers = v;
}

JNIEXPORT void JNICALL DEC(decode_1set_1maxlvls)(JNIEnv *env, jobject self, jint h, jint v)
{
    ((decoder_t *) jiio_get(h))->maxlevels = v;
}

JNIEXPORT void JNICALL DEC(decode_1set_1maxpkts)(JNIEnv *env, jobject self, jint h, jint v) { }

JNIEXPORT void JNICALL DEC(decode_1set_1rate)(JNIEnv *env, jobject self, jint h, jdouble r, jint i) { }

JNIEXPORT jint JNICALL DEC(decode_1size)(JNIEnv *env, jobject self, jint h, jobject size)
{
    reading_t r;

    if (!read_header(jiio_get(h), &r, 0))
	return -1;
    jiio_seti(env, size, "xsize", r.im->x1);
    jiio_seti(env, size, "ysize", r.im->y1);
    jiio_seti(env, size, "xosize", r.im->x0);
    jiio_seti(env, size, "yosize", r.im->y0);
    jiio_seti(env, size, "xtsize", r.ci->tdx);
    jiio_seti(env, size, "ytsize", r.ci->tdy);
    jiio_seti(env, size, "xtosize", r.ci->tx0);
    jiio_seti(env, size, "ytosize", r.ci->ty0);
    jiio_seti(env, size, "csize", r.im->numcomps);
    end_read(&r);
    return 0;
}

JNIEXPORT jint JNICALL DEC(decode_1comp_1size)(JNIEnv *env, jobject self, jint h, jobject img, jint c)
{
    decoder_t *d = jiio_get(h);
    reading_t r;
    opj_image_comp_t *comp;
    int f, w, nch;

    if (!read_header(d, &r, 0))
	return -1;
    comp = &r.im->comps[c];
    f = 1 << r.reduce;
    w = (comp->x0 + comp->w + f - 1) / f - (comp->x0 + f - 1) / f;
    nch = d->mode == 0 || d->mode == 2 ? (int) r.im->numcomps : 1;
    jiio_seti(env, img, "type", comp->prec > 8 ? 2 : 1);
    jiio_seti(env, img, "channels", nch);
    jiio_seti(env, img, "width", w);
    jiio_seti(env, img, "height", (comp->y0 + comp->h + f - 1) / f - (comp->y0 + f - 1) / f);
    jiio_seti(env, img, "stride", w * nch);
    end_read(&r);
    return 0;
}

JNIEXPORT jint JNICALL DEC(decode_1nilrates)(JNIEnv *env, jobject self, jint h, jobject params)
{
    reading_t r;
    int n;

    if (!read_header(jiio_get(h), &r, 0))
	return 0;
    n = r.ci->m_default_tile_info.numlayers;
    end_read(&r);
    return n;
}

JNIEXPORT jint JNICALL DEC(decode_1params)(JNIEnv *env, jobject self, jint h, jobject params)
{
    reading_t r;

    if (!read_header(jiio_get(h), &r, 0))
	return -1;
    jiio_seti(env, params, "progression", r.ci->m_default_tile_info.prg);
    jiio_seti(env, params, "cstyle", r.ci->m_default_tile_info.csty);
    jiio_seti(env, params, "mct", r.ci->m_default_tile_info.mct);
    end_read(&r);
    return 0;
}

JNIEXPORT jint JNICALL DEC(decode_1comp_1params)(JNIEnv *env, jobject self, jint h, jobject cp, jint c)
{
    reading_t r;
    opj_tccp_info_t *t;

    if (!read_header(jiio_get(h), &r, 0))
	return -1;
    t = &r.ci->m_default_tile_info.tccp_info[c];
    jiio_seti(env, cp, "nlevels", t->numresolutions - 1);
    jiio_seti(env, cp, "wavemode", t->qmfbid);
    jiio_seti(env, cp, "xcb", 1 << t->cblkw);
    jiio_seti(env, cp, "ycb", 1 << t->cblkh);
    jiio_seti(env, cp, "cbstyle", t->cblksty);
    end_read(&r);
    return 0;
}

JNIEXPORT jint JNICALL DEC(decode)(JNIEnv *env, jobject self, jint h, jobjectArray imgs, jint nilayer)
{
    decoder_t *d = jiio_get(h);
    reading_t r;
    int layers = nilayer > 0 && (d->maxlayers <= 0 || nilayer < d->maxlayers) ? nilayer : d->maxlayers;
    int ok;

    if (!read_header(d, &r, layers))
	return -1;
    ok = opj_decode(r.codec, r.s, r.im) && opj_end_decompress(r.codec, r.s);
    if (ok)
	samples(env, imgs, r.im, d->mode & 1, 1);
    end_read(&r);
    return ok ? 0 : -1;
}

/* the next top-level box: its data length, and where its data starts; -1 past the last */
static long next_box(decoder_t *d, size_t *data)
{
    const unsigned char *b = d->in.buf + d->box;
    unsigned long long n;
    size_t head = 8;

    if (d->in.len < 2 || (d->in.buf[0] == 0xFF && d->in.buf[1] == 0x4F) || d->box + 8 > d->in.len)
	return -1;
    n = (unsigned long) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
    if (n == 1 && d->box + 16 <= d->in.len) {
	head = 16;
	n = 0;
	for (int i = 8; i < 16; i++) n = n << 8 | b[i];
    } else if (n == 0)
	n = d->in.len - d->box;
    if (n < head || d->box + n > d->in.len)
	return -1;
    *data = d->box + head;
    return (long) (n - head);
}

JNIEXPORT jint JNICALL DEC(decode_1box_1size)(JNIEnv *env, jobject self, jint h)
{
    size_t data;
    return next_box(jiio_get(h), &data);
}

JNIEXPORT jint JNICALL DEC(decode_1box)(JNIEnv *env, jobject self, jint h, jobject box)
{
    decoder_t *d = jiio_get(h);
    size_t data;
    long n = next_box(d, &data);
    const unsigned char *t = d->in.buf + d->box + 4;
    jbyteArray a = (*env)->GetObjectField(env, box,
	(*env)->GetFieldID(env, (*env)->GetObjectClass(env, box), "data", "[B"));

    if (n < 0)
	return -1;
    jiio_seti(env, box, "type", t[0] << 24 | t[1] << 16 | t[2] << 8 | t[3]);
    if (n > 0)
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) d->in.buf + data);
    d->box = data + n;
    return 0;
}
