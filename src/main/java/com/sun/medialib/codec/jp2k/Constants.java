/*
 * Groups the integer codes for the JPEG2000 wrappers. They cover the composite modes that decide
 * how Decoder.decode allocates output images, the wavelet and component-transform switches, the
 * coding-style bits, the progression orders, and the box type values that Encoder.createSuperBox
 * writes into each child's type field.
 */
package com.sun.medialib.codec.jp2k;

/**
 * Constants used by jp2k codec.
 */
public interface Constants {

    /* global info */
    public final static String VERSION = "jp2k:0100:20030623:javawrapper";

    /* structure passed to encode */
    public static final int JP2K_COMPOSITE_IMAGE =          0x0;
    /**
     * Decoder.decode treats IMAGE and TILE as a single output image, and COMPONENT and
     * TILE_COMPONENT as one image per component.
     */
    public static final int JP2K_COMPOSITE_COMPONENT =      0x1;
    public static final int JP2K_COMPOSITE_TILE =           0x2;
    public static final int JP2K_COMPOSITE_TILE_COMPONENT = 0x3;

    /* wave mode */
    public static final int JP2K_WAVEMODE_53 = 1;
    public static final int JP2K_WAVEMODE_97 = 0;

    /* MCT modes */
    public static final int JP2K_MCT_ENABLE = 0x1;
    public static final int JP2K_MCT_DISABLE = 0x0;

    /* COX marker segment values */
    public static final int JP2K_COX_PRT = 0x01;
    /**
     * These three are distinct bits, so they can be OR-ed together.
     */
    public static final int JP2K_COD_SOP = 0x02;
    public static final int JP2K_COD_EPH = 0x04;

    /* COD (LRCP, RLCP, RPCL, PCRL, CPRL) */
    public static final int JP2K_COD_LRCPPRG = 0;
    /**
     * Unlike the bit flags, these are the consecutive values 0 to 4, so OR-ing two of them gives
     * another order's value: 1|2 = 3.
     */
    public static final int JP2K_COD_RLCPPRG = 1;
    public static final int JP2K_COD_RPCLPRG = 2;
    public static final int JP2K_COD_PCRLPRG = 3;
    public static final int JP2K_COD_CPRLPRG = 4;

    /* COC marker segment values */
    public static final int JP2K_COX_LAZY = 0x01;
    /**
     * Six single bits from 0x01 to 0x20; setting all of them gives 0x3F.
     */
    public static final int JP2K_COX_RESET = 0x02;
    public static final int JP2K_COX_TERMALL = 0x04;
    public static final int JP2K_COX_VSC = 0x08;
    public static final int JP2K_COX_PTERM = 0x10;
    public static final int JP2K_COX_SEGSYM = 0x20;

    /* jp2k boxes */
    public static final int JP2K_BOX_JP = 0x6a502020;
    /**
     * Box types are plain ints stored in Box.type, and createSuperBox writes them big-endian right
     * after each child box's length.
     */
    public static final int JP2K_BOX_FTYP = 0x66747970;
    public static final int JP2K_BOX_JP2H = 0x6a703268;
    public static final int JP2K_BOX_IHDR = 0x69686472;
    public static final int JP2K_BOX_BPCC = 0x62706363;
    public static final int JP2K_BOX_COLR = 0x636f6c72;
    public static final int JP2K_BOX_PCLR = 0x70636c72;
    public static final int JP2K_BOX_CMAP = 0x636d6170;
    public static final int JP2K_BOX_CDEF = 0x63646566;
    public static final int JP2K_BOX_RES = 0x72657320;
    public static final int JP2K_BOX_RESC = 0x72657363;
    public static final int JP2K_BOX_RESD = 0x72657364;
    public static final int JP2K_BOX_JP2C = 0x6a703263;
    public static final int JP2K_BOX_JP2I = 0x6a703269;
    public static final int JP2K_BOX_XML  = 0x786d6c20;
    public static final int JP2K_BOX_UUID = 0x75756964;
    public static final int JP2K_BOX_UINF = 0x75696e66;
    public static final int JP2K_BOX_ULST = 0x756c7374;
    public static final int JP2K_BOX_URL  = 0x75726c20;
    /**
     * These two sit at the top of the int range, one below Integer.MAX_VALUE and at it, and
     * Encoder.setEncodeCodeStreamOnly sends them as boxes with no data.
     */
    public static final int JP2K_BOX_PRFX = 0x7fffffff-1;	/* internal use only! */
    public static final int JP2K_BOX_SUFX = 0x7fffffff;	/* internal use only! */
}
