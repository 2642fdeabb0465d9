/*
 * Round-trips one small bitonal image through the G3 fax codec in each of three codings and
 * through the G4 codec, and requires the decoded bits to equal the input. It also requires the
 * three G3 streams to differ and both encoders to return FAILURE when the output room is too
 * small.
 */
package com.sun.medialib.codec.g3fax;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** G3 and G4 fax round trips through the native library, and its error path. */
public class FaxTest implements Constants {

    static final int W = 100, H = 6;

    /** rows of (W+7)/8 bytes, MSB first, 1 = black: a black run that moves and grows */
    static byte[] image() {
	// With W = 100 a row takes (100 + 7) / 8 = 13 bytes, so 78 in all. Row y blackens x from 10y
	// up to 10y + 4 + 3y; row 2, for example, gets x = 20..30. 0x80 >> (x % 8) puts the leftmost
	// pixel in the high bit.
	byte[] img = new byte[(W + 7) / 8 * H];
	for (int y = 0; y < H; y++)
	    for (int x = 10 * y; x < 10 * y + 5 + 3 * y; x++)
		img[y * ((W + 7) / 8) + x / 8] |= 0x80 >> (x % 8);
	return img;
    }

    @Test
    public void g3CodingsRoundTripAndDiffer() {
	byte[] img = image();
	Set<String> codes = new HashSet<>();
	for (int coding : new int[] { G3FAX_HORIZONTAL_CODING, G3FAX_VERTICAL_CODING, G3FAX_RLE }) {
	    byte[] out = new byte[1000];
	    int n = new Encoder().encode(img, out, W, H, coding, out.length);
	    assertTrue(n > 0);
	    byte[] back = new byte[img.length];
	    // The decoder takes coding and width as one-element arrays and returns 0 on success; only
	    // the n bytes written are passed in.
	    assertEquals(0, new Decoder().decode(Arrays.copyOf(out, n), back, new int[] { coding },
						 new int[] { W }, H));
	    assertArrayEquals(img, back);
	    codes.add(Arrays.toString(Arrays.copyOf(out, n)));
	}
	// Three distinct byte strings show that each coding produced its own stream.
	assertEquals(3, codes.size());
    }

    @Test
    public void g4RoundTrip() {
	byte[] img = image(), out = new byte[1000], back = new byte[img.length];
	int n = new com.sun.medialib.codec.g4fax.Encoder().encode(img, out, W, H);
	assertTrue(n > 0);
	assertEquals(0, new com.sun.medialib.codec.g4fax.Decoder().decode(Arrays.copyOf(out, n), back, W, H));
	assertArrayEquals(img, back);
    }

    @Test
    public void tooLittleRoomFails() {
	byte[] img = image();
	// The last argument caps the G3 output at 4 bytes though the buffer holds 1000; the G4 encoder
	// has no such argument, so its buffer itself is 4 bytes.
	assertEquals(FAILURE, new Encoder().encode(img, new byte[1000], W, H, G3FAX_RLE, 4));
	assertEquals(FAILURE, new com.sun.medialib.codec.g4fax.Encoder().encode(img, new byte[4], W, H));
    }
}
