/*
 * Tests ApngDecoder on files built with Png. They cover undoing the five scanline filters and
 * turning palette, grey and 16-bit samples into ARGB with tRNS transparency. They cover composing
 * frames under each dispose and blend op, and rejecting oversized, out-of-canvas or truncated
 * input with a DataFormatException whose message names the reason. They also cover mapping a time
 * to a frame within the loop, and returning null for a PNG without animation. Decoded frames are
 * int arrays of ARGB pixels, row by row.
 */
package obrivia.main.apng;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;

class ApngDecoderTest {

    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /** One frame that is the default image, from raw scanlines. */
    private static int[] decodeOne(int w, int h, Png png, byte[] rows) throws Exception {
        // A single fcTL covering the whole canvas comes before the IDAT, so the default image is
        // frame 0.
        return ApngDecoder.decode(png.actl(1).fctl(0, w, h, 0, 0, 100, 0, 0).idat(rows).end()).frames.get(0);
    }

    private static int grey(int g) {
        // Copies g into red, green and blue with full alpha; for example, 10 gives 0xFF0A0A0A.
        return 0xFF000000 | g * 0x010101;
    }

    @Test
    void reversesAllFiveRowFilters() throws Exception {
        // Average row: the row above is 6, 11, 16, so (0+6)/2+2 = 5, (5+11)/2+2 = 10 and
        // (10+16)/2+2 = 15. Paeth, first pixel: left 0, up 5, upper-left 0 gives predictor 5,
        // nearest up, and 251+5 wraps to 0. Last pixel: left 20, up 15, upper-left 10 gives 25,
        // nearest left, and 1+20 = 21.
        byte[] rows = {
                0, 10, 20, 30,          // none
                1, 5, 5, 5,             // sub: 5 10 15
                2, 1, 1, 1,             // up: 6 11 16
                3, 2, 2, 2,             // average: 5 10 15
                4, (byte) 251, 15, 1};  // paeth picks up, upper-left, left: 0 20 21
        int[] pixels = decodeOne(3, 5, new Png(3, 5, 8, 0), rows);
        int[] expected = {10, 20, 30, 5, 10, 15, 6, 11, 16, 5, 10, 15, 0, 20, 21};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(grey(expected[i]), pixels[i], "pixel " + i);
        }
    }

    @Test
    void readsPalettesTransparencyAndOtherBitDepths() throws Exception {
        // 2-bit palette indices 0, 1, 3: tRNS covers entry 0 only, index 3 lies beyond PLTE.
        Png palette = new Png(3, 1, 2, 3).chunk("PLTE", new byte[]{(byte) 255, 0, 0, 0, (byte) 255, 0})
                .chunk("tRNS", new byte[]{(byte) 0x80});
        // The bits 00 01 11 00 give indices 0, 1 and 3, and the last two bits pad the row. Entry 0
        // is red with alpha 0x80. Entry 1, past the end of tRNS, is opaque green. Index 3 has no
        // palette entry and comes out as 0.
        assertArrayEquals(new int[]{0x80FF0000, 0xFF00FF00, 0}, decodeOne(3, 1, palette, new byte[]{0, 0b00011100}));

        // 2-bit grey 0..3 scales to 0..255; the tRNS key 2 is transparent.
        Png grey = new Png(4, 1, 2, 0).chunk("tRNS", new byte[]{0, 2});
        // The bits 00 01 10 11 give 0 to 3, each times 85. The value 2 matches the tRNS key, so
        // 170 keeps its colour with alpha 0.
        assertArrayEquals(new int[]{grey(0), grey(85), 170 * 0x010101, grey(255)}, decodeOne(4, 1, grey, new byte[]{0, 0b00011011}));

        // 16-bit RGBA keeps the high byte of each sample.
        byte[] rgba16 = {0, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xFF, (byte) 0xFF};
        // The samples 0x1234, 0x5678, 0x9ABC and 0xFFFF keep their high bytes: red 12, green 56,
        // blue 9A, alpha FF.
        assertArrayEquals(new int[]{0xFF12569A}, decodeOne(1, 1, new Png(1, 1, 16, 6), rgba16));
    }

    @Test
    void composesFramesWithDisposeAndBlendOps() throws Exception {
        // Frame 1 draws blue at x 1 and then restores the previous canvas, so frame 2 starts from
        // red, red. Half green blends over red at x 0 and is then cleared. Frame 3 blends a
        // transparent pixel over that cleared spot.
        byte[] apng = new Png(2, 1, 8, 6).actl(4)
                .fctl(0, 2, 1, 0, 0, 100, 0, 0).idat(Png.rgba(2, RED, RED))
                .fctl(1, 1, 1, 1, 0, 100, 2, 0).fdat(2, Png.rgba(1, BLUE))        // then restore previous
                .fctl(3, 1, 1, 0, 0, 100, 1, 1).fdat(4, Png.rgba(1, 0x8000FF00))  // half green over red, then clear
                .fctl(5, 1, 1, 1, 0, 100, 0, 1).fdat(6, Png.rgba(1, 0))           // transparent over: no change
                .end();
        ApngDecoder.Result result = ApngDecoder.decode(apng);
        assertArrayEquals(new int[]{RED, RED}, result.frames.get(0));
        assertArrayEquals(new int[]{RED, BLUE}, result.frames.get(1));
        // Green with alpha 128 over opaque red gives green 255*128/255 = 0x80 and red 255*127/255
        // = 0x7F, with full alpha.
        assertArrayEquals(new int[]{0xFF7F8000, RED}, result.frames.get(2));
        assertArrayEquals(new int[]{0, RED}, result.frames.get(3));

        // Faint white over faint white stays near white: no channel spills into the next.
        byte[] faint = new Png(1, 1, 8, 6).actl(2).fctl(0, 1, 1, 0, 0, 100, 0, 0).idat(Png.rgba(1, 0x01FFFFFF))
                .fctl(1, 1, 1, 0, 0, 100, 0, 1).fdat(2, Png.rgba(1, 0x01FFFFFF)).end();
        assertArrayEquals(new int[]{0x02FEFEFE}, ApngDecoder.decode(faint).frames.get(1));
    }

    @Test
    void rejectsWhatIsTooLargeOutsideTheCanvasOrTruncated() {
        // The first file has 129 frames, more than the decoder accepts. The second has a 4096 x
        // 2048 canvas, which is a valid size, but 21 such frames are too large together. The third
        // is one pixel wider than the decoder allows.
        Png tooManyFrames = new Png(1, 1, 8, 6).actl(129);
        for (int i = 0; i < 129; i++) {
            tooManyFrames.fctl(i, 1, 1, 0, 0, 100, 0, 0);
        }
        Png tooLong = new Png(4096, 2048, 8, 6).actl(21);
        for (int i = 0; i < 21; i++) {
            tooLong.fctl(i, 1, 1, 0, 0, 100, 0, 0);
        }
        assertRejected("too many frames", tooManyFrames.end());
        assertRejected("animation too large", tooLong.end());
        assertRejected("bad size", new Png(4097, 2048, 8, 6).actl(1).fctl(0, 1, 1, 0, 0, 100, 0, 0).end());
        assertRejected("frame outside canvas", new Png(2, 2, 8, 6).actl(1).fctl(0, 2, 2, 1, 0, 100, 0, 0).end());
        byte[] truncated = new Png(1, 1, 8, 6).actl(1).chunk("fcTL", new byte[26]).end();
        // IEND takes the last 12 bytes and the fcTL chunk the 38 before them, so the offset +3
        // lands on the low byte of the fcTL length, set to 40 for a 26-byte body.
        truncated[truncated.length - 12 - 38 + 3] = 40;  // the fcTL now claims more bytes than follow
        assertRejected("truncated chunk", truncated);
    }

    private static void assertRejected(String reason, byte[] apng) {
        // The message must match exactly, so each case proves which check rejected it.
        assertEquals(reason, assertThrows(DataFormatException.class, () -> ApngDecoder.decode(apng)).getMessage());
    }

    @Test
    void frameAtWrapsAroundTheLoop() throws Exception {
        // Three frames of 100 ms make 300. Times wrap modulo the total, so 300 gives frame 0 again
        // and -1 gives the last frame.
        ApngDecoder.Result result = ApngDecoder.decode(Png.animated(1, 1, 100, RED, BLUE, RED));
        assertEquals(300, result.totalMs);
        assertEquals(0, result.frameAt(99));
        assertEquals(1, result.frameAt(100));
        assertEquals(2, result.frameAt(299));
        assertEquals(0, result.frameAt(300));
        assertEquals(2, result.frameAt(-1));
    }

    @Test
    void plainPngIsNotAnimated() throws Exception {
        // Without an acTL the file is not animated, and the decoder returns null rather than one
        // frame.
        assertNull(ApngDecoder.decode(Png.plain(RED)));
    }
}
