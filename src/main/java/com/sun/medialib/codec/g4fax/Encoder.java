package com.sun.medialib.codec.g4fax;

/**
 * Java wrapper of G4FAX encoding library.
 */
public final class Encoder implements Constants {

    // Encoder struct handle
    private int cod = 0;

    // static initialization of the class
    // load the native library
    static {
        // Loaded at class initialization, before any native call can be made.
        System.loadLibrary("clib_jiio");
    }

    public Encoder() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public
    int encode(byte[] inputData, byte[] outputVector, int width, int height) {
	// Passes straight through to native code; the native status is returned unchanged.
	return Encode(inputData, outputVector, width, height);
    }

    private native int Encode(byte[] inputData, byte[] outputVector,
	int width, int height);

}
