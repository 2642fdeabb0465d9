package com.sun.medialib.codec.g3fax;

/**
 * Java wrapper of G3FAX encoding library.
 */
public final class Encoder implements Constants {

    // Encoder struct handle
    private int cod = 0;

    // static initialization of the class
    // load the native library
    static {
        // Loaded at class initialization, so the native methods are bound before any instance
        // exists.
        System.loadLibrary("clib_jiio");
    }

    public Encoder() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public
    int encode(byte[] inputData, byte outputVector[],
	int width, int nlines, int coding, int desiredLength) {
	// Arguments pass through unchecked and the native status is returned as is.
	return Encode(inputData, outputVector,
		width, nlines, coding, desiredLength);
    }

    private native int Encode(byte[] inputData, byte outputVector[],
	int width, int nlines, int coding, int desiredLength);

}
