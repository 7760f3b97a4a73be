/*
 * Builds PNG and APNG byte streams in memory for tests. The constructor writes the signature and
 * IHDR. Each builder call appends one chunk, and end appends IEND and returns the bytes. Chunks
 * appear in the order the calls are made and nothing checks that order, so callers must follow
 * file order themselves; the tests use this to build malformed files as well as valid ones.
 */
package obrivia.main.apng;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds PNG and APNG files for tests, chunk by chunk, with real CRCs. Image data is given as raw
 * scanlines, each led by its filter byte.
 */
public final class Png {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Png(int width, int height, int bitDepth, int colorType) {
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // The 13-byte IHDR leaves compression, filter and interlace at 0, as allocated.
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) bitDepth).put((byte) colorType).array());
    }

    public Png chunk(String type, byte[] data) {
        ByteBuffer chunk = ByteBuffer.allocate(12 + data.length).putInt(data.length)
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and data but not the length: it starts at offset 4 and runs 4
        // plus the data length.
        crc.update(chunk.array(), 4, 4 + data.length);
        out.writeBytes(chunk.putInt((int) crc.getValue()).array());
        return this;
    }

    public Png actl(int frames) {
        // The second field, the play count, is 0, which in APNG means loop forever.
        return chunk("acTL", ByteBuffer.allocate(8).putInt(frames).putInt(0).array());
    }

    public Png fctl(int seq, int w, int h, int x, int y, int delayMs, int dispose, int blend) {
        // The delay is written as delayMs/1000 of a second, so delays are in milliseconds; 30000
        // still fits the short.
        return chunk("fcTL", ByteBuffer.allocate(26).putInt(seq).putInt(w).putInt(h).putInt(x).putInt(y)
                .putShort((short) delayMs).putShort((short) 1000).put((byte) dispose).put((byte) blend).array());
    }

    public Png idat(byte[] rows) {
        return chunk("IDAT", deflate(rows));
    }

    public Png fdat(int seq, byte[] rows) {
        byte[] z = deflate(rows);
        // fdAT puts its sequence number before the compressed data.
        return chunk("fdAT", ByteBuffer.allocate(4 + z.length).putInt(seq).put(z).array());
    }

    public byte[] end() {
        return chunk("IEND", new byte[0]).out.toByteArray();
    }

    /** Unfiltered 8-bit RGBA scanlines, pixel by pixel from ARGB values, width pixels a row. */
    public static byte[] rgba(int width, int... argb) {
        // Four bytes a pixel plus one filter byte for each of argb.length / width rows; the count
        // is meant to be a multiple of width.
        ByteBuffer rows = ByteBuffer.allocate(argb.length * 4 + argb.length / width);
        for (int i = 0; i < argb.length; i++) {
            if (i % width == 0) {
                rows.put((byte) 0);
            }
            // Reorders ARGB into the R, G, B, A byte order of PNG samples.
            rows.put((byte) (argb[i] >> 16)).put((byte) (argb[i] >> 8)).put((byte) argb[i]).put((byte) (argb[i] >>> 24));
        }
        return rows.array();
    }

    /** A plain 1 x 1 PNG of one colour. */
    public static byte[] plain(int argb) {
        return new Png(1, 1, 8, 6).idat(rgba(1, argb)).end();
    }

    /** A w x h APNG whose frames each fill the canvas with one colour, shown for delayMs each. */
    public static byte[] animated(int w, int h, int delayMs, int... colours) {
        Png png = new Png(w, h, 8, 6).actl(colours.length);
        for (int i = 0; i < colours.length; i++) {
            // fcTL chunks take the even numbers and fdAT the odd ones. With three frames: fcTL 0,
            // IDAT, fcTL 2, fdAT 3, fcTL 4, fdAT 5, since frame 0's data goes in an IDAT, which
            // has no number.
            png.fctl(i * 2, w, h, 0, 0, delayMs, 0, 0);
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, colours[i]);
            if (i == 0) {
                png.idat(rgba(w, pixels));
            } else {
                png.fdat(i * 2 + 1, rgba(w, pixels));
            }
        }
        return png.end();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // A single deflate call is expected to hold all the output, so the buffer is the input
        // length plus 64 bytes of room.
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        return Arrays.copyOf(buffer, length);
    }
}
