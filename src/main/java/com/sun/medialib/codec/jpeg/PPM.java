/*
 * Reads and writes binary PGM/PPM images as mediaLibImage objects. write emits a header with magic
 * P5 for one channel or P6 for three, then each row without its stride padding: bytes go out
 * directly and 16-bit samples as two bytes, low first, with maximum value 4095. read4JPEG parses
 * the header through getPPMHeader, getInt and getC, then builds an image whose stride and rows are
 * rounded up to 8 (grey) or 16 (colour), filling colour padding with copies of the last pixel and
 * row. checkedSize guards every buffer size against int overflow.
 */
package com.sun.medialib.codec.jpeg;

import com.sun.medialib.mlib.mediaLibImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PPM implements com.sun.medialib.mlib.Constants {

    /**
     * Collects digits least significant first, then writes them in reverse; e.g. 640 stores
     * '0','4','6' and emits "640".
     */
    private static void writeNumber (OutputStream out, int val) throws IOException {
	int i;
	byte[] outval = new byte[255];

	for (i=0; val>9&&i<254; i++) {
	    outval[i] = (byte) ('0'+val%10);
	    val /= 10;
	}
	outval[i] = (byte) ('0'+val%10);

	for (; i>=0; i--)
	    out.write(outval[i]);
    }

    /**
     * Layout is 'P', type digit, newline, width, space, height, newline, max value, newline; e.g.
     * type 6, 640x480, 255 gives "P6\n640 480\n255\n".
     */
    private static void writeString (OutputStream out, int type, int width,	int height, int maxv) throws IOException {
	out.write('P');
	out.write('0'+type);
	out.write(10);
	writeNumber(out,width);
	out.write(' ');
	writeNumber(out,height);
	out.write(10);
	writeNumber(out,maxv);
	out.write(10);
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so this writes the low byte and then the
     * high byte.
     */
    private static void writeShort (OutputStream out, short val) throws IOException {
	short low = val;
	int high = val >> 8;
	out.write(low);
	out.write(high);
    }

    /**
     * A '#' skips everything up to a newline or end of stream and returns that newline or -1, so
     * getInt treats a comment as whitespace.
     */
    private static int getC (InputStream in) throws IOException {
	int c = in.read();
	if (c == '#') {
	    while ((c=in.read())!=10&&c!=-1);
	}
	return c;
    }

    /**
     * Rebuilds a little-endian 16-bit value, the order writeShort produces.
     */
    private static short getShort (InputStream in) throws IOException {
	int low = in.read();
	int high = in.read();
	low = low&0x00ff|high<<8;
	return (short)low;
    }

    /**
     * Skips spaces, tabs, CR and LF, then accumulates decimal digits; returns 0 when no digit
     * follows, and consumes the one character after the number.
     */
    private static int getInt (InputStream in) throws IOException {
    	int	c;
    	int	i;
    	do { c = getC(in); } while (c==' '||c==9||c==10||c==13);
    	if (c<'0'||c>'9') return 0;
    	for (i=c-'0'; (c=getC(in))>='0'&&c<='9'; ) i=i*10+(c-'0');
    	return i;
    }

    /**
     * Multiplies in long and throws IOException for negative or over-int results; e.g. stride
     * 196608 times 65537 rows exceeds Integer.MAX_VALUE.
     */
    private static int checkedSize (long stride, long rows) throws IOException {
	if (stride < 0 || rows < 0 || stride > Integer.MAX_VALUE || rows > Integer.MAX_VALUE
	    || stride * rows > Integer.MAX_VALUE) {
	    throw new IOException("Invalid PPM image dimensions");
	}
	return (int) (stride * rows);
    }

    /**
     * Fills type, width, height and max value; without a leading 'P' the array stays untouched,
     * and all-zero width, height and max value zero the type, so read4JPEG then returns null.
     */
    private static void getPPMHeader (InputStream in, int header[]) throws IOException {
	int	magic;

	if ((magic=getC(in)) != 'P')
	    return;
			
	header[0] = getInt(in);		// Type
	header[1] = getInt(in);		// Width
	header[2] = getInt(in);		// Height
	header[3] = getInt(in);		// Bit Encoding
		
    	if ((header[1]|header[2]|header[3]) == 0) { header[0] = 0; }
    }

    /**
     * Output happens only for 1 or 3 channels; any other type is treated as short data.
     */
    public static void write(OutputStream out, mediaLibImage image) throws IOException {
	int width  = image.getWidth();
	int height = image.getHeight();
	int stride = image.getStride();
        int off = image.getOffset();
	int i, x, y;

	if (image.getType() == 1) {
	    byte[] bdata = image.getByteData();
	    if (image.getChannels() == 1) {	//	luminance
		writeString(out,5,width,height,255);
		i = off;
		// Rows start stride elements apart from the offset, but only width samples per channel are
		// written.
		for (y=0; y<height; y++, i+=stride) {
		    out.write(bdata, i, width);
		}
	    } else if (image.getChannels() == 3) { // rgb
		writeString(out,6,width,height,255);
		i = off;
		for (y=0; y<height; y++, i+=stride) {
		    out.write(bdata, i, 3*width);
		}
	    }
	} else {	// SHORT
	    short[] sdata = image.getShortData();
	    if (image.getChannels() == 1) {	//	luminance
		writeString(out,5,width,height,4095);
		i = off;
		for (y=0; y<height; y++, i+=stride) {
		    for (x=0; x<width; x++) {
			writeShort(out, sdata[x+i]);
		    }
		}
	    } else if (image.getChannels() == 3) { // rgb
		writeString(out,6,width,height,4095);
		i = off;
		for (y=0; y<height; y++, i+=stride) {
		    for (x=0; x<(3*width); x++) {
			writeShort(out, sdata[x+i]);
		    }
		}
	    }
	}
    }

    /**
     * Any header type other than 5 or 6 returns null.
     */
    public static mediaLibImage read4JPEG(InputStream in) throws IOException {
	int width, height;
    	mediaLibImage mimage = null;
	int maxv, x, y, l, size;
        int	stride;
        int	header[] = new int[4];

	getPPMHeader(in, header);

	switch (header[0]) {	 // type
	    case 5:	// greyscale
		width   = header[1];
        	height  = header[2];
		maxv    = header[3];
		// Width and height are rounded up to 8; e.g. 100x50 allocates 104*56 bytes, rows sit 104
		// apart and padding stays zero.
		size    = checkedSize((width+7L)&~7L, (height+7L)&~7L);
		// Any max value other than 255 is read as 16-bit little-endian samples.
		if (maxv == 255) {
                    stride = (width+7)&~7;
                    byte[] buf = new byte[size];
                    mimage = new mediaLibImage(1, 1, width, height, stride, 0, buf);
                    l = 0;
		    for (y=0; y<height; y++, l+=stride) {
                        // readNBytes returns early at end of stream, leaving the rest of the row
                        // zero.
                        in.readNBytes(buf, l, width);
		    }
		} else {
                    stride = (width+7)&~7;
                    short buf[] = new short[size];
                    mimage = new mediaLibImage(2, 1, width, height, stride, 0, buf);
                    l = 0;
		    for (y=0; y<height; y++, l+=stride) {
			for (x=0; x<width; x++) {
                            buf[x+l] = getShort(in);
                        }
		    }
	        }
		break;

            case 6:	// rgb
		width   = header[1];
        	height  = header[2];
		maxv    = header[3];
		// Stride is 3 times the width rounded up to 16, with one row more than the rounded height;
		// e.g. 100x50 gives stride 336 and 65 rows.
		size    = checkedSize(3*((width+15L)&~15L), 1+((height+15L)&~15L));
		if (maxv == 255) {
                    stride = 3*((width+15)&~15);
                    byte buf[] = new byte[size];
                    mimage = new mediaLibImage(1, 3, width, height, stride, 0, buf);
                    l = 0;
		    for (y=0; y<height; y++, l+=stride) {
                        in.readNBytes(buf, l, 3*width);
                        // Fills each row's right padding with copies of its last real pixel.
                        for (x=3*width; x<stride; x+=3) {
                            buf[x+l]   = buf[3*width-3+l];
                            buf[x+l+1] = buf[3*width-2+l];
                            buf[x+l+2] = buf[3*width-1+l];
                        }
		    }
                    // replicate the last row into the padding rows
                    l -= stride;
                    // After the row loop l is past the last row; stepping back one stride makes
                    // each pass copy a row into the next, so for height 50 rows 50 to 64 repeat
                    // row 49.
                    for ( ; y<1+((height+15)&~15); y++, l+=stride) {
                        for (x=0; x<stride; x++) {
                            buf[x+l+stride] = buf[x+l];
                        }
                    }
		} else {
                    stride = 3*((width+15)&~15);
                    short buf[] = new short[size];
                    mimage = new mediaLibImage(2, 3, width, height, stride, 0, buf);
                    l = 0;
		    for (y=0; y<height; y++, l+=stride) {
                        for (x=0; x<3*width; x++) {
                            buf[x+l] = getShort(in);
                        }
                        for (x=3*width; x<stride; x+=3) {
                            buf[x+l]   = buf[3*width-3+l];
                            buf[x+l+1] = buf[3*width-2+l];
                            buf[x+l+2] = buf[3*width-1+l];
                        }
		    }
                    // Same last-row replication as the byte case, on short samples.
                    l -= stride;
                    for ( ; y<1+((height+15)&~15); y++, l+=stride) {
                        for (x=0; x<stride; x++) {
                            buf[x+l+stride] = buf[x+l];
                        }
                    }
		}
		break;
	}
	return mimage;
    }
}
