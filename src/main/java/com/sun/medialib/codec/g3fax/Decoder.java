package com.sun.medialib.codec.g3fax;

/**
 * Java wrapper of G3FAX decoding library.
 */
public final class Decoder implements Constants {

    // Decoder struct handle
    private int decod = 0;

    // static initialization of the class
    // load the native library
    static {
	// Every codec class here loads this same library; a repeated load from one class loader is
	// ignored, so load order does not matter.
	System.loadLibrary("clib_jiio");
    }

    public Decoder() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public
    final int decode(byte inputVector[], byte[] outputData,
	int sizes[], int width[], int height) {
	// Arguments reach native code unchecked; its status code is returned unchanged.
	return Decode(inputVector, outputData,
		sizes, width, height);
    }

    private native int Decode(byte inputVector[], byte[] outputData,
	int sizes[], int width[], int height);
 
}
