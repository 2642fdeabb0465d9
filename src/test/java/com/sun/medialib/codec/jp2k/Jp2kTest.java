/*
 * Encodes synthetic images to JPEG 2000 in memory and decodes them back through image I/O streams.
 * The tests check that default coding is exact, that lossy rates shrink the file and give two
 * layers, that COD and COC settings read back, that a level limit shrinks the width, and that
 * added boxes come back. encode() runs a Setup on each fresh Encoder before encoding, so each test
 * configures the coder through its own lambda.
 */
package com.sun.medialib.codec.jp2k;

import static org.junit.Assert.*;

import com.sun.medialib.mlib.mediaLibImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.junit.Test;

/** JPEG 2000 through the native library. */
public class Jp2kTest implements Constants {

    /**
     * Runs between constructing the Encoder and calling encode, so a test can change modes,
     * parameters, rates or boxes.
     */
    interface Setup { void apply(Encoder e) throws IOException; }

    /** a smooth image of byte (type 1) or short (type 2) samples below max */
    static mediaLibImage image(int type, int channels, int max) {
	mediaLibImage m = new mediaLibImage(type, channels, 48, 40);
	for (int i = 0; i < 48 * 40 * channels; i++) {
	    // The value is column × 3 + row × 5 + channel × 20, at most 141 + 195 + 40 = 376, scaled
	    // by max / 400 so it stays below max. With 3 channels and max 256, i = 145 is column 0,
	    // row 1, channel 1: (0 + 5 + 20) × 256 / 400 = 16.
	    int v = (i % (48 * channels) / channels * 3 + i / (48 * channels) * 5 + i % channels * 20) * max / 400;
	    if (type == 1) m.getByteData()[i] = (byte) v; else m.getShortData()[i] = (short) v;
	}
	return m;
    }

    static byte[] encode(mediaLibImage img, int fmt, Setup setup) throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
	Encoder e = new Encoder(out);
	setup.apply(e);
	e.encode(new mediaLibImage[] { img }, fmt);
	// MemoryCacheImageOutputStream holds written bytes in its cache; flush pushes them into the
	// ByteArrayOutputStream before it is read.
	out.flush();
	return bytes.toByteArray();
    }

    static Decoder decoder(byte[] file) {
	return new Decoder(new MemoryCacheImageInputStream(new ByteArrayInputStream(file)));
    }

    /** the largest difference of a sample */
    static int difference(mediaLibImage a, mediaLibImage b) {
	int d = 0;
	for (int i = 0; i < 48 * 40 * a.getChannels(); i++)
	    d = Math.max(d, a.getType() == 1 ? Math.abs((a.getByteData()[i] & 255) - (b.getByteData()[i] & 255))
			    : Math.abs((a.getShortData()[i] & 0xffff) - (b.getShortData()[i] & 0xffff)));
	return d;
    }

    @Test
    public void losslessRoundTrips() throws IOException {
	mediaLibImage rgb = image(1, 3, 256), gray = image(2, 1, 65536);
	mediaLibImage[] back = decoder(encode(rgb, 3, e -> { })).decode(null, 0);
	assertEquals(3, back[0].getChannels());
	assertEquals(0, difference(rgb, back[0]));

	// The short gray image is coded and decoded in composite-component mode on both sides, and it
	// must come back as type 2 with no error.
	Decoder d = decoder(encode(gray, 2, e -> e.setMode(JP2K_COMPOSITE_COMPONENT)));
	d.setMode(JP2K_COMPOSITE_COMPONENT);
	back = d.decode(null, 0);
	assertEquals(2, back[0].getType());
	assertEquals(0, difference(gray, back[0]));
    }

    @Test
    public void lossyLayers() throws IOException {
	mediaLibImage rgb = image(1, 3, 256);
	byte[] lossy = encode(rgb, 3, e -> {
	    CompParams cp = e.getCompParams(null, 0);
	    cp.wavemode = JP2K_WAVEMODE_97;
	    e.setCompParams(cp, 0);
	    e.setRate(0.5, 0);
	    e.setRate(4, 1);
	});
	// The default setup, exact in losslessRoundTrips, must give a larger file than the two lossy
	// rates.
	assertTrue(lossy.length < encode(rgb, 3, e -> { }).length);
	// The two setRate calls show up as two entries in ilrates.
	assertEquals(2, decoder(lossy).decodeParams(null).ilrates.length);
	// Decoding with 0 must stay within 4 of the source and decoding with 1 must not, so the
	// argument changes what the decoder rebuilds.
	assertTrue(difference(rgb, decoder(lossy).decode(null, 0)[0]) <= 4);
	assertTrue(difference(rgb, decoder(lossy).decode(null, 1)[0]) > 4);
    }

    @Test
    public void unreadableStreamDecodesToNull() throws IOException {
	for (int mode : new int[] { JP2K_COMPOSITE_IMAGE, JP2K_COMPOSITE_COMPONENT }) {
	    // Eight arbitrary bytes must make decode return null rather than throw, in both modes.
	    Decoder d = decoder(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
	    d.setMode(mode);
	    assertNull(d.decode(null, 0));
	}
    }

    @Test
    public void paramsReadBackAndLevelsShrink() throws IOException {
	Decoder d = decoder(encode(image(1, 3, 256), 3, e -> {
	    Params p = e.getParams(null);
	    p.progression = JP2K_COD_RPCLPRG;
	    p.cstyle = JP2K_COD_SOP | JP2K_COD_EPH;
	    p.mct = JP2K_MCT_DISABLE;
	    e.setParams(p);
	    CompParams cp = e.getCompParams(null, 0);
	    cp.nlevels = 3;
	    cp.xcb = 32;
	    cp.ycb = 16;
	    cp.cbstyle = JP2K_COX_LAZY | JP2K_COX_SEGSYM;
	    e.setCompParams(cp, 0);
	}));
	Params p = d.decodeParams(null);
	assertEquals(JP2K_COD_RPCLPRG, p.progression);
	assertEquals(JP2K_COD_SOP | JP2K_COD_EPH, p.cstyle);
	assertEquals(JP2K_MCT_DISABLE, p.mct);
	// Component 1 is read back though the settings were given for index 0, and it carries them;
	// the wavelet was left alone and reads back as 5/3.
	CompParams cp = d.decodeCompParams(null, 1);
	assertEquals(3, cp.nlevels);
	assertEquals(JP2K_WAVEMODE_53, cp.wavemode);
	assertEquals(32, cp.xcb);
	assertEquals(16, cp.ycb);
	assertEquals(JP2K_COX_LAZY | JP2K_COX_SEGSYM, cp.cbstyle);

	// With the level limit at 1, both the size query and the decode give width 12, a quarter of
	// 48.
	d.setMaxLevels(1);
	assertEquals(12, d.decodeCompSize(null, 0).getWidth());
	assertEquals(12, d.decode(null, 0)[0].getWidth());
    }

    @Test
    public void boxes() throws IOException {
	Decoder d = decoder(encode(image(1, 1, 256), 2, e -> {
	    e.encodeBox(new Box(JP2K_BOX_XML, "<a/>".getBytes()));
	    e.encodeBox(e.createSuperBox(JP2K_BOX_UINF, new Box[] { new Box(JP2K_BOX_URL, new byte[] { 7 }) }));
	}));
	Box b, xml = null, uinf = null;
	while ((b = d.decodeBox()) != null) {
	    if (b.type == JP2K_BOX_XML) xml = b;
	    if (b.type == JP2K_BOX_UINF) uinf = b;
	}
	assertEquals("<a/>", new String(xml.data));
	// The super box's data holds the child box whole: a 4-byte length of 9 (an 8-byte header plus
	// one data byte), its 4-byte type, then the byte 7.
	assertArrayEquals(new byte[] { 0, 0, 0, 9, 0x75, 0x72, 0x6c, 0x20, 7 }, uinf.data);

	// Without the JP2 wrapper the output opens on the codestream's start marker, and decodeBox
	// finds no box.
	byte[] cs = encode(image(1, 1, 256), 2, e -> e.setEncodeCodeStreamOnly());
	assertEquals((byte) 0xFF, cs[0]);
	assertEquals((byte) 0x4F, cs[1]);
	assertNull(decoder(cs).decodeBox());
    }

    @Test
    public void versionsNameOpenJpeg() {
	assertTrue(Encoder.getVersion().contains("openjpeg-"));
	assertEquals(Encoder.getVersion(), Decoder.getVersion());
    }
}
