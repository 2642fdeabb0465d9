package com.sun.medialib.codec.jp2k;

/**
 * A JP2 box: its 4-byte type and its data (null when it has none).
 */
public class Box {

    public int type;
    public byte[] data;

    /**
     * Leaves type 0 and data null, to be filled in later.
     */
    public Box() {
    }

    public Box(int type, byte[] data) {
	this.type = type;
	this.data = data;
    }
}
