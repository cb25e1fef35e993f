/*
 * Checks ResourceLoader's integer helpers and loaders. angleOf maps a vector to 0..4095 units per
 * turn, starting on +y and turning toward +x. squareRoot gives the floor of the root. loadShorts
 * reads big-endian shorts from a byte count. A missing resource throws for data but gives null for
 * an image.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ResourceLoaderTest {

    @Test
    void angleIsZeroOnPlusYAndTurnsTowardPlusX() {
        // The zero vector has no direction, and 0 is the result pinned for it.
        assertEquals(0, ResourceLoader.angleOf(0, 0));
        assertEquals(0, ResourceLoader.angleOf(0, 5));
        assertEquals(512, ResourceLoader.angleOf(7, 7));
        assertEquals(1024, ResourceLoader.angleOf(5, 0));
        assertEquals(2048, ResourceLoader.angleOf(0, -5));
        assertEquals(3072, ResourceLoader.angleOf(-5, 0));
        assertEquals(3584, ResourceLoader.angleOf(-7, 7));
        // just left of +y wraps to the top of the range, never to 4096 or below 0
        int a = ResourceLoader.angleOf(-1, 1 << 17);
        assertEquals(true, a == 0 || a == 4095, "angle " + a);
        // the callers pass 16.16 offsets >> 8, up to about 2^17: x*x overflows an int there
        assertEquals(512, ResourceLoader.angleOf(1 << 17, 1 << 17));
        // Equal parts of +x and -y lie halfway between +x (1024) and -y (2048), which gives 1536.
        assertEquals(1536, ResourceLoader.angleOf(131071, -131071));
        // 3:4 is 36.87 degrees = 419.5 units
        int b = ResourceLoader.angleOf(90000, 120000);
        assertEquals(true, b == 419 || b == 420, "angle " + b);
    }

    @Test
    void squareRootIsTheFloor() {
        assertEquals(0, ResourceLoader.squareRoot(0));
        assertEquals(1, ResourceLoader.squareRoot(3));
        assertEquals(2, ResourceLoader.squareRoot(4));
        // 46340 squared is 2147395600, just under Integer.MAX_VALUE (2147483647), so one less must
        // floor to 46339; the maximum, with a root of about 46340.95, must floor to 46340.
        assertEquals(46339, ResourceLoader.squareRoot(46340 * 46340 - 1));
        assertEquals(46340, ResourceLoader.squareRoot(46340 * 46340));
        assertEquals(46340, ResourceLoader.squareRoot(Integer.MAX_VALUE));
    }

    @Test
    void loadShortsTakesBytesAndReadsBigEndian() throws IOException {
        // The second argument counts bytes: 960 bytes make 480 two-byte shorts, with the high byte
        // first.
        short[] chals = ResourceLoader.loadShorts("/chals.bin", 960);
        assertEquals(480, chals.length);
        // challenge 0: 2 balls on table 0, aim 496 (0x01f0); challenge 2 starts at 18 with x = -44
        assertArrayEquals(new short[] {2, 0, 496}, new short[] {chals[0], chals[1], chals[2]});
        // -44 tests the sign: a pair whose high byte is 0xff must come out negative, not as 65492.
        assertEquals(-44, chals[21]);
    }

    @Test
    void missingResourcesThrowForDataButGiveNullImages() {
        // loadStage relies on the throw to retry; the logo code has no try and tests for null
        assertThrows(IOException.class, () -> ResourceLoader.loadBytes("/missing.bin", 4));
        assertNull(ResourceLoader.loadImage("/missing.png"));
    }
}
