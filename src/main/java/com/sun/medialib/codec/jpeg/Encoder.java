/*
 * Wraps a native JPEG encoder from clib_jiio through an int handle created in the constructor.
 * Callers set options with the setters, each forwarding its value and the handle to native code
 * using the codes in Constants, then call encode to write an image to an output stream. The handle
 * is released only in finalize.
 */
package com.sun.medialib.codec.jpeg;

import com.sun.medialib.mlib.mediaLibImage;

import java.io.IOException;
import java.io.OutputStream;

public final class Encoder implements Constants {

    static {
        System.loadLibrary("clib_jiio");
    }
    
    /**
     * Native encoder handle, set once by the constructor and never reset by any method here.
     */
    private int encoder = 0;
    
    public static String getVersion() {
        return VERSION;
    }
    
    public Encoder() {
        encoder = njpeg_encode_init();
    }
    
    public void encode(OutputStream out, mediaLibImage image)
        throws IOException { 
        njpeg_encode(out, image, encoder); 
    }

    public void setType(int type) { nSetType(encoder, type); }

    public void setDepth(int depth) { nSetDepth(encoder, depth); }
    
    public void setRate(int rate) { nSetRate(encoder, rate); }

    public void setQuality(int quality) { nSetQuality(encoder, quality); }

    public void setMode(int mode) { nSetMode(encoder, mode); }

    public void setHuffman(int mode) { nSetHuffman(encoder, mode); }

    public void setExtend(int mode) { nSetExtend(encoder, mode); }

    protected void finalize() throws Throwable {
        njpeg_encode_free(encoder);
    }
    
    private native int njpeg_encode_init();
    private native void njpeg_encode(OutputStream out,mediaLibImage image,int enc);
    private native void nSetType(int encoder, int type);
    private native void nSetDepth(int encoder, int depth);
    private native void nSetRate(int encoder, int rate);
    private native void nSetQuality(int encoder, int quality);
    private native void nSetMode(int encoder, int mode);
    private native void nSetHuffman(int encoder, int mode);
    private native void nSetExtend(int encoder, int mode);
    private native void njpeg_encode_free(int encoder);
 
}
