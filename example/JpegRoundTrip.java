import com.sun.medialib.codec.jpeg.Constants;
import com.sun.medialib.codec.jpeg.Decoder;
import com.sun.medialib.codec.jpeg.Encoder;
import com.sun.medialib.codec.jpeg.PPM;
import com.sun.medialib.mlib.mediaLibImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a PPM (P5 or P6), encodes it into a JPEG file and decodes that into a PPM again.
 * 8-bit samples are coded baseline; deeper ones (maxval over 255) lossless at 12 bits.
 */
public class JpegRoundTrip {

    public static void main(String[] args) throws Throwable {
	if (args.length != 3) {
	    System.err.println("usage: JpegRoundTrip in.ppm out.jpg out.ppm");
	    System.exit(2);
	}
	mediaLibImage image;
	try (InputStream in = new BufferedInputStream(new FileInputStream(args[0]))) {
	    image = PPM.read4JPEG(in);
	}
	Encoder encoder = new Encoder();
	// Short samples (type 2) come only from a maxval over 255. They are coded lossless at 12 bits,
	// and byte samples at quality 90.
	if (image.getType() == 2) {
	    encoder.setMode(Constants.JPEG_MODE_LOSSLESS);
	    encoder.setDepth(12);
	} else {
	    encoder.setQuality(90);
	}
	try (OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1]))) {
	    encoder.encode(out, image);
	}
	Decoder decoder = new Decoder();
	// The output file is read back from disk, so the stream at the line above must already be
	// closed and flushed.
	try (InputStream in = new BufferedInputStream(new FileInputStream(args[1]))) {
	    image = decoder.decode(null, in);
	}
	// Called only after decode has returned the image.
	decoder.free();
	try (OutputStream out = new BufferedOutputStream(new FileOutputStream(args[2]))) {
	    PPM.write(out, image);
	}
    }
}
