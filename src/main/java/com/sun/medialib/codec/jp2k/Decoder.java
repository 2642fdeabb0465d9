/*
 * Wraps a native JPEG2000 decoder bound to an ImageInputStream and held as an int handle that
 * every native call receives. Callers can query the stream's size, per-component size, parameters
 * and boxes, and can set limits and mode before decoding. When given no output array, decode sizes
 * its own images through decodeSize and decodeCompSize. Each query method stores its result object
 * in a field and returns it, or returns null on a nonzero native status.
 */
package com.sun.medialib.codec.jp2k;

import com.sun.medialib.mlib.mediaLibImage;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Java wrapper of JPEG2000 decoding library.
 */
public final class Decoder implements Constants {

    // Decoder struct handle
    private int decoder = 0;

    // objects reused between calls to reduce memory usage
    private Size size = null;
    /**
     * Each of these fields is overwritten by the matching query method, whether that method
     * allocated the object or got it from the caller.
     */
    private Params params = null;
    private CompParams compparams = null;
    /**
     * Doubles as the shape probe in decode: each component's size is read into it before a
     * matching image is allocated.
     */
    private mediaLibImage image = null;

    // decoding mode
    private int mode = 0;

    // static initialization of the class
    // load the native library
    static {
	    System.loadLibrary("clib_jiio");
    }

    public Decoder(ImageInputStream input) {
	decoder = decode_init(input);
    }

    /**
     * With a null array, output images are allocated from the stream's sizes; a given array goes
     * to native decode as is. Returns null when a size can't be read or on a nonzero native status.
     */
    public final mediaLibImage[] decode(mediaLibImage[] img, int nilayer) throws IOException {

	if (img == null) {

	    // The size is read once and kept, so later calls with a null array reuse the first result
	    // unless decodeSize is called again.
	    if (this.size == null) {
		this.size = decodeSize(null);
	    }

	    // The image and tile modes decode into one image shaped like component 0; any other mode
	    // gives one image per component.
	    if (mode == JP2K_COMPOSITE_IMAGE || mode == JP2K_COMPOSITE_TILE) {

		image = decodeCompSize(image, 0);
		if (image == null) {
		    return null;
		}
		img = new mediaLibImage[1];
		img[0] = new mediaLibImage(image.getType(),
				image.getChannels(), image.getWidth(),
				image.getHeight());
	    }
	    else {

		// A failed size read stored null in this.size above, so this branch gives up.
		if (this.size == null) {
		    return null;
		}
		// For example, with csize 3, three images are allocated, and image i is shaped like
		// component i.
		img = new mediaLibImage[this.size.csize];

		for (int i = 0; i < size.csize; i++) {
		    image = decodeCompSize(image, i);
		    if (image == null) {
			return null;
		    }
		    img[i] = new mediaLibImage(image.getType(),
				image.getChannels(), image.getWidth(),
				image.getHeight());
		}
	    }
	}

	// The status check covers both allocated and caller-given arrays; on failure null is returned
	// instead of the images.
	if (decode(decoder, img, nilayer) == 0) {
	    return img;
	}
	else {
	    return null;
	}
    }

    public final Size decodeSize(Size size) throws IOException {

	if (size == null) {
	    this.size = new Size();
	}
	else {
	    this.size = size;
	}

	if (decode_size(decoder, this.size) == 0) {
	    return this.size;
	}
	else {
	    return null;
	}
    }

    public final mediaLibImage decodeCompSize(mediaLibImage image, int c) throws IOException {

	if (image == null) {
	    // A 1x1 placeholder; after decode_comp_size runs, decode copies this object's type,
	    // channels, width and height into a new image.
	    this.image = new mediaLibImage(1, 1, 1, 1, 1, 0, null);
	}
	else {
	    this.image = image;
	}

	if (decode_comp_size(decoder, this.image, c) == 0) {
	    return this.image;
	}
	else {
	    return null;
	}
    }

    public final Params decodeParams(Params params) throws IOException {

	int nrates = 0;

	if (params == null) {

	    this.params = new Params();
	    // Only a fresh Params gets its ilrates array sized, to the count decode_nilrates returns.
	    // A caller's Params is passed on with whatever array it already has.
	    nrates = decode_nilrates(decoder, this.params);
	    this.params.ilrates = new double[nrates];
	}
	else {
	    this.params = params;
	}

	if (decode_params(decoder, this.params) == 0) {
	    return this.params;
	}
	else {
	    return null;
	}
    }

    public final CompParams decodeCompParams(CompParams compparams, int c) throws IOException {

	if (compparams == null) {
	    this.compparams = new CompParams();
	}
	else {
	    this.compparams = compparams;
	}

	if (decode_comp_params(decoder, this.compparams, c) == 0) {
	    return this.compparams;
	}
	else {
	    return null;
	}
    }

    public final Box decodeBox() throws IOException {

	int blen = 0;
	Box box = null;

	// A negative size ends here with null and zero gives a Box with null data, while a positive
	// blen such as 14 gives a 14-byte array that is passed to decode_box.
	if ((blen = decode_box_size(decoder)) < 0) {
	    return null;
	}

	box = new Box();

	/* box doesn't have data */
	if (blen == 0) {
	    box.data = null;
	}
	/* box have data of length blen */
	else {
	    box.data = new byte[blen];
	}

	if (decode_box(decoder, box) == 0) {
	    return box;
	}
	else {
	    return null;
	}
    }

    public final void setMode(int mode) {
	// The mode is kept here as well as sent to native code because decode chooses between one
	// image and one per component from it; the default 0 is JP2K_COMPOSITE_IMAGE.
	this.mode = mode;
	decode_set_mode(decoder, this.mode);
    }

    public final void setMaxLayers(int nlayers) {
	decode_set_maxlyrs(decoder, nlayers);
    }
    
    public final void setMaxLevels(int nlevels) {
	decode_set_maxlvls(decoder, nlevels);
    }
    
    public final void setMaxPackets(int npackets) {
	decode_set_maxpkts(decoder, npackets);
    }

    public final void setRate(double rate, int i) {
	decode_set_rate(decoder, rate, i);
    }

    protected void finalize() throws Throwable {
	decode_free(decoder);
	decoder = 0;
    }

    /* version info */
    public static final String getVersion() {
	// Unlike the fax wrappers, the version here comes from native code, not from the VERSION
	// constant.
	return decode_get_version();
    }
    private static native String decode_get_version();

    /**
     * Every instance method below takes the handle returned by decode_init as its first argument.
     */
    private native int	decode_init(ImageInputStream input);
    private native void decode_free(int decoder);
    private native void decode_set_mode(int decoder, int mode);
    private native void decode_set_maxlyrs(int decoder, int nlayers);
    private native void decode_set_maxlvls(int decoder, int nlevels);
    private native void decode_set_maxpkts(int decoder, int npackets);
    private native void decode_set_rate(int decoder, double rate, int i);
    private native int decode_size(int decoder, Size size);
    private native int decode_comp_size(int decoder, mediaLibImage img, int c);
    private native int decode_nilrates(int decoder, Params params);
    private native int decode_params(int decoder, Params params);
    private native int decode_comp_params(int decoder, CompParams compparams, int c);
    private native int decode(int decoder, mediaLibImage[] img, int nilayer);
    private native int decode_box_size(int decoder);
    private native int decode_box(int decoder, Box box);
}
