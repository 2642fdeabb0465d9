/*
 * Wraps a native JPEG decoder, loaded from the clib_jiio library, behind an int handle created by
 * the constructor. decode reads a stream through the handle into a nine-slot info array, sizes a
 * byte or short buffer from it, builds an image if none is given, passes the image to native code
 * with nSetData and sets its format from the colour type. The setters and getters forward to the
 * handle; free releases it and finalize calls free. decode_size reads header information only and
 * needs no handle.
 */
package com.sun.medialib.codec.jpeg;

import com.sun.medialib.mlib.mediaLibImage;

import java.io.IOException;
import java.io.InputStream;

public final class Decoder implements Constants {

    static {
        System.loadLibrary("clib_jiio");
    }
    
    /**
     * Native decoder handle; 0 means none, which free checks before releasing.
     */
    private int decoder = 0;
    
    public static String getVersion() {
        return VERSION;
    }
  
    public Decoder() {
        decoder = njpeg_decode_init();
    }
  
    public mediaLibImage decode(mediaLibImage image, InputStream in)
        throws IOException {
        
        // Slot 0 is the sample type (1 bytes, 2 shorts), slot 1 is -1 on failure, slots 3 and 4
        // are width and height, slot 7 the colour type and slot 8 decides the padding below.
        int[] info = new int[9];
        
        njpeg_decode(in, decoder, info);
        
        if (info[1] == -1) {
            return null;
        }
        
	int width  = info[3];
	int height = info[4]; 
        
        // pad the row width to the block size
        if (info[8] == 0)  {
            // Rounds the width up, to a multiple of 8 for grayscale and 16 otherwise; e.g. width
            // 100 becomes 104 or 112.
            width = (info[7] == JPEG_TYPE_GRAYSCALE)? 
                (width+7)&~7 : (width+15)&~15;
	}        
        
        // Computed before the 16-bit branch halves height, so nSetData always gets the full padded
        // width*height count.
        int datasize = width*height;
	
	Object data = null;
	if (info[0] == 1) {
	    data = new byte[datasize];
	} else if (info[0] == 2) {
	    height   /= 2;
	    data = new short[datasize/2];
	} else {
	    return null;
	}

	// A new image is built around the fresh buffer only when the caller passes null.
	if (image == null) {
	    image = new mediaLibImage(info[0], info[1], info[2],
	        info[3], height, 0, info[7], data);
	}
	// Hands the image, the element count and the handle to native code.
	nSetData(image, datasize, decoder);
        
	// UNKNOWN, CMYK and YCC share format 0; DEFAULT and any other code leave the format unchanged.
	switch (info[7]) {
	    case JPEG_TYPE_UNKNOWN:
	        image.setFormat(0);
	        break;
	    case JPEG_TYPE_GRAYSCALE:
	        image.setFormat(2);
	        break;
	    case JPEG_TYPE_RGB:
	        image.setFormat(3);
	        break;
	    case JPEG_TYPE_BGR:
	        image.setFormat(4);
	        break;
	    case JPEG_TYPE_ABGR:
	        image.setFormat(6);
	        break;
	    case JPEG_TYPE_ARGB:
                image.setFormat(5);
                break;
	    case JPEG_TYPE_CMYK:
	        image.setFormat(0);
	        break;
	    case JPEG_TYPE_YCC:
	        image.setFormat(0);
		break;
	    default:
	}
        return image;
    }
    
    /**
     * Static header probe: slot 8 goes to bitsPerSample[0] even when slot 1 reports failure, and
     * the returned image carries no pixel data.
     */
    public static mediaLibImage decode_size(int[] bitsPerSample, InputStream in)
        throws IOException {
        
        int[] info = new int[9];
        njpeg_decode_size(in, info);
        if (bitsPerSample != null)
            bitsPerSample[0] = info[8];
        if (info[1] == -1)
            return null;

        return new mediaLibImage(
            info[0], info[1], info[2], info[3], 0, 0, info[7], null);
    } 

    public void setType(int type) {
        nSetType(decoder, type);
    }
    
    public void setFilter(int filter) {
        nSetFilter(decoder, filter);
    }

    public int getDepth() {
        return nGetDepth(decoder);
    }

    public  int getType() {
        return nGetType(decoder);
    }

    public int getMode() {
        return nGetMode(decoder);
    }

    public int getRate() {
        return nGetRate(decoder);
    }

    protected void finalize() throws Throwable {
        free();
    }

    /**
     * After the first call the handle is 0, so repeat calls, including the one from finalize, do
     * nothing.
     */
    public void free() throws Throwable {
        if (decoder != 0) {
            njpeg_decode_free(decoder);
            decoder = 0;
        }
    }

    private native int njpeg_decode_init();
    private native void njpeg_decode(InputStream in, int decoder, int[] info);
    private static native void njpeg_decode_size(InputStream in, int[] info);
    private native void nSetData(Object data, int length, int decoder);
    private native void nSetType(int decoder, int type);
    private native void nSetFilter(int decoder, int filter);
    private native int nGetDepth(int decoder);
    private native int nGetType(int decoder);
    private native int nGetMode(int decoder);
    private native int nGetRate(int decoder);
    private native void njpeg_decode_free(int decoder);

}
