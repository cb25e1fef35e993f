/*
 * init must run before loadData, since it allocates the array loadData fills and returns. The
 * loaders open jar resources through this class and throw IOException for a missing one, except
 * images, which come back as null. decodePalettedImage builds a recoloured copy of a PNG by
 * swapping in a different palette block before decoding. squareRoot, angleOf and octant are pure
 * integer maths over 16.16 fixed point and need no state.
 */
package unnamed;

import com.iplay._3dpool3.Pool3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the jar and supplies the integer maths: the sine table
 * (512 entries per turn, 65536 = 1.0), the square root and the angle of a direction.
 */
public class ResourceLoader {
    /**
     * Null until init.
     */
    private static int[] sineTable;

    // resources are opened through this class, so the MIDlet is not kept
    public ResourceLoader(Pool3 pool) {
    }

    public static void init() {
        sineTable = new int[512];
    }

    public static int[] loadData() {
        for (int i = 0; i < 512; i++) {
            // Entry i is sin(i / 512 of a turn) rounded in 16.16: i = 128 gives 65536, i = 256
            // gives 0.
            sineTable[i] = (int) Math.floor(65536.0 * Math.sin(Math.PI * i / 256.0) + 0.5);
        }
        // Returns the same shared array on every call.
        return sineTable;
    }

    // null when the image is missing or broken; the logo code retries on the next tick
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static DataInputStream open(String name) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        // A missing resource becomes an IOException carrying its name.
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    public static byte[] loadBytes(String name, int size) throws IOException {
        DataInputStream in = open(name);
        byte[] data = new byte[size];
        try {
            // A resource shorter than size throws EOFException and extra bytes are ignored; the
            // finally closes the stream either way.
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    // size is in bytes; the shorts are big-endian
    public static short[] loadShorts(String name, int size) throws IOException {
        DataInputStream in = open(name);
        // An odd size drops its last byte: size 10 gives 5 shorts.
        short[] data = new short[size / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * pal is the 8-byte PLTE chunk header (length, "PLTE") followed by one block per palette: the
     * colour bytes and their CRC. Block index replaces the PNG's own PLTE data and CRC.
     */
    public static Image decodePalettedImage(byte[] png, byte[] pal, int length, int index) {
        byte[] data = new byte[length];
        System.arraycopy(png, 0, data, 0, length);
        // The palette's data length is the big-endian first four bytes of the chunk header.
        int size = ((pal[0] & 0xff) << 24) | ((pal[1] & 0xff) << 16) | ((pal[2] & 0xff) << 8) | (pal[3] & 0xff);
        int at = 8;
        // Scans from offset 8, past the PNG signature, for the 8-byte PLTE header.
        search:
        for (; at < length - 8; at++) {
            for (int i = 0; i < 8; i++) {
                if (data[at + i] != pal[i]) {
                    continue search;
                }
            }
            break;
        }
        // Each block is size data bytes plus a 4-byte CRC: with size 48, block 2 starts at 8 + 2 *
        // 52 = 112 and lands just after the found header.
        System.arraycopy(pal, 8 + index * (size + 4), data, at + 8, size + 4);
        return Image.createImage(data, 0, length);
    }

    // floor of the square root; 0 for 0 and below
    public static int squareRoot(int n) {
        int root = 0;
        // Finds one result bit for each pair of input bits, from 2^30 down: n = 10 takes bit 4 (n
        // = 6, root = 4), then bit 1 (n = 1, root = 3), giving 3; a negative n fails every test
        // and gives 0.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Angle of (x, y) in 4096 units per turn, 0 on +y and 1024 on +x; 0 for (0, 0). In the first
     * octant atan(t) ~ t*pi/4 + t(1-t)(0.2447 + 0.0663t), within about one unit.
     */
    public static int angleOf(int x, int y) {
        // Widened to long so the absolute value of Integer.MIN_VALUE does not overflow.
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a;
        // Dividing the smaller by the larger keeps the ratio in 0..65536; when x dominates, the
        // angle is measured back from +x.
        if (ax <= ay) {
            a = octant((ax << 16) / ay);
        } else {
            a = 1024 - octant((ay << 16) / ax);
        }
        // Mirrors into the half with negative y.
        if (y < 0) {
            a = 2048 - a;
        }
        if (x < 0) {
            // Mirrors across the y axis and keeps the result in 0..4095: (-1, -1) gives 512, then
            // 1536, then 2560.
            a = (4096 - a) & 4095;
        }
        return a;
    }

    // t = tan in 16.16, 0..65536; result 0..512
    private static int octant(long t) {
        // The two constants are 0.2447 and 0.0663 converted to units of 512 per eighth turn (times
        // 2048/pi) and scaled to 16.16; at t = 0 and t = 65536 the curve term is 0.
        long curve = (t * (65536 - t) >> 16) * (10454276L + (2832524L * t >> 16)) >> 16;
        // The linear term is 512 * t in 16.16; adding 32768 rounds: t = 65536 gives exactly 512.
        return (int) ((512 * t + curve + 32768) >> 16);
    }
}
