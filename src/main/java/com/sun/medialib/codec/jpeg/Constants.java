/*
 * Integer codes shared by the JPEG Decoder and Encoder wrappers, passed to their setters or
 * returned by their getters to pick or report colour type, rate, coding mode, extended-image flag,
 * filter and Huffman choice; it extends the base medialib constants so implementers see both sets.
 */
package com.sun.medialib.codec.jpeg;

public interface Constants extends 	com.sun.medialib.mlib.Constants {

    String VERSION = "jpeg:0100:20030623:javawrapper";
    
    /*
     * type
     */
    public static final int JPEG_TYPE_UNKNOWN 		= -1;
    /**
     * Decoder.decode maps these type codes, as reported by native code, to image formats;
     * GRAYSCALE also selects 8-pixel row padding instead of 16.
     */
    public static final int JPEG_TYPE_DEFAULT 		=  0;
    public static final int JPEG_TYPE_GRAYSCALE 	=  1;
    public static final int JPEG_TYPE_RGB		=  2;
    public static final int JPEG_TYPE_BGR 		=  3;
    public static final int JPEG_TYPE_ABGR 		=  4;
    public static final int JPEG_TYPE_ARGB 		=  5;
    public static final int JPEG_TYPE_CMYK 		=  6;
    public static final int JPEG_TYPE_YCC 		=  7;
    
    /*
     * rate
     */
    public static final int JPEG_RATE_YCC444 	= 1;
    public static final int JPEG_RATE_YCC422 	= 2;
    public static final int JPEG_RATE_YCC420 	= 3;
    
    /*
     * mode
     */
    public static final int JPEG_MODE_BASELINE 	= 0;
    public static final int JPEG_MODE_LOSSLESS 	= 1;
    public static final int JPEG_MODE_HPLOCO 	= 2;
    
    /*
     * extend
     */
    public static final int JPEG_IMAGE_NONEXTENDED = 0;
    public static final int JPEG_IMAGE_EXTENDED    = 1;
    
    /*
     * filter
     */
    public static final int JPEG_FILTER_STD	= 0;
    public static final int JPEG_FILTER_FAST	= 1;
    
    /*
     * huffman
     */
    public static final int JPEG_HUFFMAN_STD	= 0;
    public static final int JPEG_HUFFMAN_OPT	= 1;
    
    /*
     * exceptions
     */
    public static final int BADHUFFMANTABLE	= 1;

}
