package com.sun.medialib.codec.jp2k;

/**
 * The SIZ marker: reference grid, image offset, tiling and component count.
 */
public class Size {

    public int xsize, ysize;	/* reference grid */
    /**
     * Per the SIZ marker, the image covers grid columns xosize to xsize - 1.
     */
    public int xosize, yosize;	/* image offset on the grid */
    public int xtsize, ytsize;	/* tile size */
    public int xtosize, ytosize;	/* tile offset */
    public int csize;		/* components */
}
