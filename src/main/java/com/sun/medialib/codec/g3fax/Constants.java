/*
 * Holds the values shared by the G3 fax wrappers and their exception: a version string that both
 * wrappers' getVersion returns, two reason codes that G3FAXException.toString turns into messages,
 * a failure code, and single-bit coding flags that combine with OR.
 */
package com.sun.medialib.codec.g3fax;

/**
 * Constants used by G3FAX codec.
 */
public interface Constants {

    public static final String VERSION = "g3fax:0100:20030623:javawrapper";

    public static final int BADLENGTHOFINPUTVECTOR = 1;
    public static final int BADIMAGEDIMENSIONS = 2;

    public static final int FAILURE = -1;

    public static final int G3FAX_HORIZONTAL_CODING     = 0x01;
    public static final int G3FAX_VERTICAL_CODING       = 0x02;
    public static final int G3FAX_NORTC                 = 0x04;
    public static final int G3FAX_NOEOL                 = 0x08;
    public static final int G3FAX_EOLPADDING_CODING     = 0x10;
    public static final int G3FAX_BYTEALIGNED           = 0x20;
    public static final int G3FAX_WORDALIGNED           = 0x40;

    /* common bitpattern for convenience. */
    public static final int G3FAX_RLE = G3FAX_NORTC | G3FAX_NOEOL | G3FAX_BYTEALIGNED;
    /**
     * The two presets differ only in alignment: RLE is 0x04|0x08|0x20 = 0x2C, and RLEW is
     * 0x04|0x08|0x40 = 0x4C.
     */
    public static final int G3FAX_RLEW = G3FAX_NORTC | G3FAX_NOEOL | G3FAX_WORDALIGNED;
}
