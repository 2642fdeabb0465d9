/*
 * Reads PPM data with PPM.read4JPEG and writes it back with PPM.write, requiring the same bytes,
 * and checks the padding read4JPEG adds around the samples. ppm() builds a header followed by n
 * payload bytes of the form i × 37 + 1, which vary enough to show any byte that is misplaced.
 */
package com.sun.medialib.codec.jpeg;

import static org.junit.Assert.*;

import com.sun.medialib.mlib.mediaLibImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** PPM read for the JPEG codec, written back byte for byte. */
public class PPMTest {

    static byte[] ppm(String header, int n) {
	byte[] h = header.getBytes(StandardCharsets.US_ASCII), f = new byte[h.length + n];
	System.arraycopy(h, 0, f, 0, h.length);
	for (int i = 0; i < n; i++)
	    f[h.length + i] = (byte) (i * 37 + 1);
	return f;
    }

    static mediaLibImage readAndWriteBack(byte[] file) throws IOException {
	return readAndWriteBack(file, new ByteArrayInputStream(file));
    }

    static mediaLibImage readAndWriteBack(byte[] file, InputStream in) throws IOException {
	mediaLibImage img = PPM.read4JPEG(in);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PPM.write(out, img);
	assertArrayEquals(file, out.toByteArray());
	return img;
    }

    @Test
    public void grayPadsToEight() throws IOException {
	mediaLibImage img = readAndWriteBack(ppm("P5\n5 3\n255\n", 15));
	assertEquals(8, img.getStride());
	// A 5 × 3 gray image gets an 8-byte stride and 64 bytes, 8 × 8, so both dimensions are padded
	// to 8; byte 5, the first padding column, is 0.
	assertEquals(64, img.getByteData().length);
	assertEquals(0, img.getByteData()[5]);
    }

    @Test
    public void rgbPadsToSixteenByReplicating() throws IOException {
	mediaLibImage img = readAndWriteBack(ppm("P6\n3 2\n255\n", 18));
	byte[] d = img.getByteData();
	// Stride 48 holds 16 pixels of 3 bytes each, and the buffer holds 17 such rows for a 3 × 2
	// image.
	assertEquals(48, img.getStride());
	assertEquals(48 * 17, d.length);
	// the last pixel of a row fills its padding columns, the last row the padding rows
	assertEquals(d[48 + 6], d[48 + 45]);
	assertEquals(d[48 + 8], d[48 * 16 + 47]);
    }

    @Test
    public void shortReadsFillWholeRows() throws IOException {
	byte[] file = ppm("P6\n5 3\n255\n", 45);
	// Each read returns at most 4 bytes, so a 15-byte row spans several reads; the bytes written
	// back must still match, so read4JPEG must keep reading until each row is full.
	readAndWriteBack(file, new FilterInputStream(new ByteArrayInputStream(file)) {
	    @Override
	    public int read(byte[] b, int off, int len) throws IOException {
		return super.read(b, off, Math.min(len, 4));
	    }
	});
    }

    @Test
    public void sixteenBitGray() throws IOException {
	// A maxval of 4095 gives type 2 samples. The first two payload bytes, 1 and 38, land in the
	// first short as 1 | 38 << 8, and writing back must still rebuild the same bytes.
	mediaLibImage img = readAndWriteBack(ppm("P5\n2 2\n4095\n", 8));
	assertEquals(2, img.getType());
	assertEquals((short) (1 | 38 << 8), img.getShortData()[0]);
    }
}
