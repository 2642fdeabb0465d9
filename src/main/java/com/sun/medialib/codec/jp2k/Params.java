package com.sun.medialib.codec.jp2k;

/**
 * The COD marker: progression order, coding style, component transform and layer rates.
 */
public class Params {

    public int progression;	/* JP2K_COD_*PRG */
    public int cstyle;		/* JP2K_COX_PRT | JP2K_COD_SOP | JP2K_COD_EPH */
    public int mct;		/* JP2K_MCT_* */
    /**
     * The length is the layer count: two setRate calls give two entries.
     */
    public double[] ilrates;	/* one rate a quality layer, bits per pixel */
}
