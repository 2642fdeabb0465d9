package com.sun.medialib.codec.jp2k;

/**
 * The COC marker: decomposition levels, wavelet, code-block size and style.
 */
public class CompParams {

    public int nlevels;		/* decomposition levels */
    public int wavemode;	/* JP2K_WAVEMODE_53 / _97 */
    public int xcb, ycb;	/* code-block width and height */
    /**
     * Flags combine with |, as in JP2K_COX_LAZY | JP2K_COX_SEGSYM.
     */
    public int cbstyle;		/* JP2K_COX_LAZY ... JP2K_COX_SEGSYM */
}
