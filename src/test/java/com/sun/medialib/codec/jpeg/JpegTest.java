/*
 * Encodes synthetic images with the JPEG Encoder in several modes and depths and decodes them from
 * memory. Each round trip checks the largest sample error against a tolerance for that mode, and
 * checks that the decoder reports the mode and depth it found. Other tests cover the header-only
 * size query, grayscale output from a colour stream, and null results on input that is not JPEG.
 */
package com.sun.medialib.codec.jpeg;

import static org.junit.Assert.*;

import com.sun.medialib.mlib.mediaLibImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

/** JPEG round trips by mode through the native library. */
public class JpegTest implements Constants {

    /**
     * Neither 37 nor 21 is a multiple of 8, so the coder must handle partial blocks at the right
     * and bottom edges.
     */
    static final int W = 37, H = 21;

    /** a smooth image of byte (type 1) or short (type 2) samples below max */
    static mediaLibImage image(int type, int channels, int max) {
	mediaLibImage m = new mediaLibImage(type, channels, W, H);
	for (int i = 0; i < W * H * channels; i++) {
	    // This is the same ramp as the JPEG 2000 test, column × 3 + row × 5 + channel × 20, at
	    // most 108 + 100 + 40 = 248, scaled by max / 400. With max 4096 the largest sample is 248
	    // × 4096 / 400 = 2539, within 12 bits.
	    int v = (i % (W * channels) / channels * 3 + i / (W * channels) * 5 + i % channels * 20) * max / 400;
	    if (type == 1) m.getByteData()[i] = (byte) v; else m.getShortData()[i] = (short) v;
	}
	return m;
    }

    static byte[] encode(mediaLibImage img, int mode, int depth, int extend) throws IOException {
	Encoder e = new Encoder();
	e.setMode(mode);
	e.setDepth(depth);
	e.setExtend(extend);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	e.encode(out, img);
	return out.toByteArray();
    }

    static int sample(mediaLibImage m, int y, int x) {
	// The row start comes from the stride, and x counts interleaved samples along the row, not
	// pixels.
	int i = y * m.getStride() + x;
	return m.getType() == 1 ? m.getByteData()[i] & 255 : m.getShortData()[i] & 0xffff;
    }

    /** the largest difference of a sample */
    static int difference(mediaLibImage a, mediaLibImage b) {
	assertEquals(a.getChannels(), b.getChannels());
	int d = 0;
	for (int y = 0; y < H; y++)
	    for (int x = 0; x < W * a.getChannels(); x++)
		d = Math.max(d, Math.abs(sample(a, y, x) - sample(b, y, x)));
	return d;
    }

    static void roundTrip(mediaLibImage img, int mode, int depth, int extend, int tolerance) throws Throwable {
	Decoder d = new Decoder();
	mediaLibImage back = d.decode(null, new ByteArrayInputStream(encode(img, mode, depth, extend)));
	assertTrue(difference(img, back) <= tolerance);
	// The decoder's mode and depth are read after decode, so they report what it found in the
	// stream.
	assertEquals(mode, d.getMode());
	assertEquals(depth, d.getDepth());
	d.free();
    }

    @Test
    public void dctRoundTrips() throws Throwable {
	roundTrip(image(1, 3, 256), JPEG_MODE_BASELINE, 8, JPEG_IMAGE_NONEXTENDED, 4);
	// The 12-bit baseline case passes the extended flag and allows an error of 16 over a 4096
	// range, against 4 for 8-bit samples.
	roundTrip(image(2, 1, 4096), JPEG_MODE_BASELINE, 12, JPEG_IMAGE_EXTENDED, 16);
    }

    @Test
    public void losslessAndHplocoAreExact() throws Throwable {
	for (int mode : new int[] { JPEG_MODE_LOSSLESS, JPEG_MODE_HPLOCO }) {
	    roundTrip(image(1, 3, 256), mode, 8, JPEG_IMAGE_NONEXTENDED, 0);
	    roundTrip(image(2, 1, 65536), mode, 16, JPEG_IMAGE_NONEXTENDED, 0);
	}
    }

    @Test
    public void decodeSizeReadsTheHeader() throws Throwable {
	// The one-element array receives the sample depth from the header, 12 here.
	int[] bits = new int[1];
	mediaLibImage m = Decoder.decode_size(bits, new ByteArrayInputStream(
	    encode(image(2, 1, 4096), JPEG_MODE_LOSSLESS, 12, 0)));
	assertEquals(W, m.getWidth());
	assertEquals(H, m.getHeight());
	assertEquals(1, m.getChannels());
	assertEquals(2, m.getType());
	assertEquals(12, bits[0]);
    }

    @Test
    public void grayscaleFromColour() throws Throwable {
	Decoder d = new Decoder();
	d.setType(JPEG_TYPE_GRAYSCALE);
	mediaLibImage m = d.decode(null, new ByteArrayInputStream(encode(image(1, 3, 256), 0, 8, 0)));
	assertEquals(1, m.getChannels());
	// Only the output is gray; getType and getRate still report the YCC colour space and 4:2:0
	// rate found in the stream.
	assertEquals(JPEG_TYPE_YCC, d.getType());
	assertEquals(JPEG_RATE_YCC420, d.getRate());
    }

    @Test
    public void notAJpegGivesNull() throws Throwable {
	// A PPM header and three stray bytes must both give null rather than throw; decode_size also
	// takes null in place of the bits array.
	assertNull(new Decoder().decode(null, new ByteArrayInputStream("P5\n1 1\n255\n0".getBytes())));
	assertNull(Decoder.decode_size(null, new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
    }
}
