package com.sun.medialib.mlib;

/**
 * An image as the codecs hand it to and from native code: samples of one type (1 = byte,
 * 2 = short), interleaved by channel, rows stride elements apart, starting at offset.
 * The native library reads and sets these fields directly.
 */
public class mediaLibImage {

    /**
     * 1 = byte, 2 = short. The data getters cast, so asking for the wrong kind throws
     * ClassCastException.
     */
    private int type;
    private int channels;
    private int width;
    private int height;
    /**
     * Counts elements, not bytes: sample (y, x, c) is at offset + y * stride + x * channels + c.
     */
    private int stride;
    private int offset;
    private int format;
    private Object data;

    /** Allocates its own zeroed samples, stride = width x channels. */
    public mediaLibImage(int type, int channels, int width, int height) {
	// Any type but 2 gets bytes. For example, type 1, 3 channels, 48 x 40 gives stride 144 and
	// 5760 bytes.
	this(type, channels, width, height, width * channels, 0,
	     type == 2 ? new short[width * channels * height]
		       : new byte[width * channels * height]);
    }

    /**
     * Format defaults to 0.
     */
    public mediaLibImage(int type, int channels, int width, int height,
			 int stride, int offset, Object data) {
	this(type, channels, width, height, stride, offset, 0, data);
    }

    public mediaLibImage(int type, int channels, int width, int height,
			 int stride, int offset, int format, Object data) {
	this.type = type;
	this.channels = channels;
	this.width = width;
	this.height = height;
	this.stride = stride;
	this.offset = offset;
	this.format = format;
	this.data = data;
    }

    public int getType() { return type; }

    public int getChannels() { return channels; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getStride() { return stride; }

    public int getOffset() { return offset; }

    public byte[] getByteData() { return (byte[]) data; }

    public short[] getShortData() { return (short[]) data; }

    public void setFormat(int format) { this.format = format; }
}
