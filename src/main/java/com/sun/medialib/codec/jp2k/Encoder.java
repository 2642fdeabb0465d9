/*
 * Wraps a native JPEG2000 encoder that writes to an ImageOutputStream through an int handle from
 * encode_init. Callers set size, params, per-component params, rates and mode, may add boxes, and
 * then call encode. getParams and getCompParams read settings back into reused objects and return
 * null on a nonzero status. createSuperBox works purely in Java, packing child boxes into one
 * box's data, and finalize releases the native encoder.
 */
package com.sun.medialib.codec.jp2k;

import com.sun.medialib.mlib.mediaLibImage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * Java wrapper of JPEG2000 encoding library.
 */
public final class Encoder implements Constants {

    /* encoder handle and mode */
    private int encoder = 0;
    private int mode = 0;

    /* objects reused between calls to reduce memory usage */
    private CompParams compparams = null;
    private Params params = null;

    // static initialization of the class
    // load the native library
    static {
        System.loadLibrary("clib_jiio");
    }

    public Encoder(final ImageOutputStream output) {
	encoder = encode_init(output);
    }

    public final void encode(mediaLibImage[] img, int fmt_outside) throws IOException {
	// The native call's int status is discarded here, so only an exception can report a failure.
	encode(encoder, img, fmt_outside);
    }

    public final void setEncodeCodeStreamOnly() throws IOException {
	// Sends a prefix box and a suffix box, both without data, using the two reserved types from
	// Constants.
	encodeBox(new Box(JP2K_BOX_PRFX, null));
	encodeBox(new Box(JP2K_BOX_SUFX, null));
    }

    public final void encodeBox(Box box) throws IOException {
	encode_box(encoder, box);
    }

    public final Box createSuperBox(int type, Box box[]) throws IOException {

	ByteArrayOutputStream b = new ByteArrayOutputStream();
	DataOutputStream d = new DataOutputStream(b);

	// Each child becomes a big-endian length, then its type, then its data. A child with 10 data
	// bytes writes a length of 18 and 18 bytes in all, and every child needs non-null data or
	// .length throws.
	for (int i = 0; i < box.length; i++) {

	    d.writeInt(8 + box[i].data.length);
	    d.writeInt(box[i].type);
	    d.write(box[i].data);
	}

	// Flushing before toByteArray makes sure nothing is held back in the DataOutputStream.
	d.flush();
	d.close();

	Box new_box = new Box();
	new_box.type = type;
	new_box.data = b.toByteArray();

	return new_box;
    }

    public final void setMode(int mode) {
	this.mode = mode;
	encode_set_mode(encoder, this.mode);
    }

    public final void setRate(double rate, int i) {
	encode_rate(encoder, rate, i);
    }

    public final Params getParams(Params params) {

	int nrates = 0;

	if (params == null) {

	    this.params = new Params();
	    // A fresh Params has ilrates sized by encode_get_nilrates before encode_get_params runs,
	    // while a caller's object is used as given.
	    nrates = encode_get_nilrates(encoder, this.params);
	    this.params.ilrates = new double[nrates];
        }
        else {
            this.params = params;
	}

	if (encode_get_params(encoder, this.params) == 0) {
	    return this.params;
	}
	else {
	    return null;
	}
    }

    public final void setParams(Params params) {

	// Unlike getParams, the setters return nothing and ignore the native status.
	encode_params(encoder, params);
    }
 

    public final CompParams getCompParams(CompParams compparams, int c) {

	if (compparams == null) {
	    this.compparams = new CompParams();
	}
	else {
	    this.compparams = compparams;
	}

	if (encode_get_comp_params(encoder, this.compparams, c) == 0) {
	    return this.compparams;
	}
	else {
	    return null;
	}
    }

    public final void setCompParams(CompParams compparams, int c) {

	encode_comp_params(encoder, compparams, c);
    }

    public final void setSize(Size size) {
	encode_size(encoder, size);
    }

    protected void finalize() throws Throwable {
	// Releases the native encoder and zeroes the handle; since the class has no close method, the
	// release waits for finalization.
	encode_free(encoder);
	encoder = 0;
    }

    public static final String getVersion() {
	return encode_get_version();
    }
    private static native String encode_get_version();

    private native int encode_init(ImageOutputStream output);
    private native void encode_free(int encoder);
    private native void encode_set_mode(int encoder, int mode);
    private native int encode_get_nilrates(int encoder, Params params);
    private native int encode_get_params(int encoder, Params params);
    private native int encode_rate(int encoder, double rate, int i);
    private native int encode_params(int encoder, Params params);
    private native int encode_get_comp_params(int encoder, CompParams compparams, int c);
    private native int encode_comp_params(int encoder, CompParams compparams, int c);
    private native int encode_size(int encoder, Size size);
    private native int encode(int encoder, mediaLibImage[] img, int fmt_outside);
    private native int encode_box(int encoder, Box box);
}
