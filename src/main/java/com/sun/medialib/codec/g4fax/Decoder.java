package com.sun.medialib.codec.g4fax;

/**
 * Java wrapper of G4FAX decoding library.
 */
public final class Decoder implements Constants {

    // Decoder struct handle
    private int decod = 0;

    // static initialization of the class
    // load the native library
    static {
	// Loaded at class initialization, before any native call can be made.
	System.loadLibrary("clib_jiio");
    }

    public Decoder() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public int decode(byte[] inputVector, byte[] outputData, int width, int height) {
	// Passes straight through to native code; no argument is checked here.
	return Decode(inputVector, outputData, width, height);
    }

    private native int Decode(byte[] inputVector, byte[] outputData,
	int width, int height);
 
}
