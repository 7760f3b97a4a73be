/*
 * Decodes an animated PNG byte array into fully composited ARGB frames, each with its own delay.
 * decode accepts only input that isAnimated approves, meaning acTL comes before any IDAT or IEND.
 * It then walks the chunks to collect the header, palette, transparency and one frame record per
 * fcTL; that frame's compressed bytes come from later fdAT chunks, or from IDAT when an fcTL comes
 * before the first IDAT. Once the size, depth and count limits pass, decodeFrame inflates,
 * unfilters and converts each frame to ARGB through sample, to8 and pixel. Each frame is disposed
 * and blended onto one shared canvas, and a snapshot is kept per frame; Result maps elapsed time
 * to a frame index.
 */
package obrivia.main.apng;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class ApngDecoder {
    /**
     * Upper bound on width*height of the canvas, checked in decode after parsing.
     */
    public static final int MAX_PIXELS = 8_388_608;
    public static final int MAX_FRAMES = 128;
    /**
     * Bounds width*height*frames, so a canvas at the full MAX_PIXELS allows only 20 frames, far
     * below MAX_FRAMES.
     */
    public static final long MAX_TOTAL_PIXELS = 20 * MAX_PIXELS;

    /**
     * totalMs is clamped to at least 1 so the modulo in frameAt never divides by zero when every
     * delay is 0.
     */
    public static final class Result {
        public final int width, height;
        public final List<int[]> frames;  // ARGB composited full frames
        public final int[] delaysMs;
        public final long totalMs;

        Result(int width, int height, List<int[]> frames, int[] delaysMs) {
            this.width = width; this.height = height; this.frames = frames; this.delaysMs = delaysMs;
            long t = 0; for (int d : delaysMs) t += d; this.totalMs = Math.max(1, t);
        }

        public int frameAt(long elapsedMs) {
            // The double modulo folds negative times into [0, totalMs): with totalMs 300 and
            // elapsed -50, -50 % 300 is -50, plus 300 gives 250.
            long t = ((elapsedMs % totalMs) + totalMs) % totalMs;
            // Subtracts delays until t falls inside one: with delays {100, 200} and t 150, the
            // first test fails, t becomes 50, and index 1 is returned.
            for (int i = 0; i < delaysMs.length; i++) {
                if (t < delaysMs[i]) return i;
                t -= delaysMs[i];
            }
            // Reached when t is below no delay, as when all delays are zero and totalMs was
            // clamped to 1.
            return delaysMs.length - 1;
        }
    }

    /**
     * Standard eight-byte PNG signature, compared byte by byte in hasSig.
     */
    private static final byte[] SIG = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    private static final class Chunk { String type; int off, len; }
    /**
     * Holds the fcTL fields (region, offset, delay fraction, dispose and blend ops); data gathers
     * the compressed bytes of one frame across several chunks.
     */
    private static final class FrameCtl {
        int w, h, x, y, delayNum, delayDen, dispose, blend;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /**
     * Each chunk is 4 length bytes, 4 type bytes, data and a 4-byte CRC, hence the 12 + len step;
     * CRCs are not checked. 33 bytes is the signature plus a complete IHDR chunk.
     */
    public static boolean isAnimated(byte[] b) {
        if (b == null || b.length < 33 || !hasSig(b)) return false;
        int p = 8;
        while (p + 12 <= b.length) {
            // The long cast keeps p + 12 + len from overflowing int when len is near
            // Integer.MAX_VALUE.
            int len = i32(b, p); if (len < 0 || p + 12 + (long) len > b.length) return false;
            String t = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
            if (t.equals("acTL")) return true;
            if (t.equals("IDAT") || t.equals("IEND")) return false;
            p += 12 + len;
        }
        return false;
    }

    /**
     * Returns null for input that isAnimated rejects; malformed animated input throws
     * instead.
     */
    public static Result decode(byte[] b) throws DataFormatException {
        if (!isAnimated(b)) return null;
        int width = 0, height = 0, bitDepth = 0, colorType = 0, interlace = 0;
        byte[] plte = null, trns = null;
        int numFrames = 0;
        List<FrameCtl> frames = new ArrayList<>();
        FrameCtl cur = null;
        // Set when an fcTL appears before any IDAT, which makes the default image the first
        // animation frame.
        boolean defaultIsFrame = false;
        ByteArrayOutputStream defaultData = new ByteArrayOutputStream();
        boolean sawIdat = false;
        for (int p = 8; p + 12 <= b.length; ) {
            int len = i32(b, p); if (len < 0 || p + 12 + (long) len > b.length) throw new DataFormatException("truncated chunk");
            String t = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
            int d = p + 8;
            switch (t) {
                case "IHDR" -> {
                    if (len < 13) throw new DataFormatException("bad IHDR");
                    // IHDR stores width at 0, height at 4, bit depth at 8, color type at 9 and
                    // interlace at 12; the compression and filter bytes are not read.
                    width = i32(b, d); height = i32(b, d + 4); bitDepth = b[d + 8] & 0xFF;
                    colorType = b[d + 9] & 0xFF; interlace = b[d + 12] & 0xFF;
                }
                // A repeated PLTE or tRNS chunk replaces the earlier copy.
                case "PLTE" -> plte = Arrays.copyOfRange(b, d, d + len);
                case "tRNS" -> trns = Arrays.copyOfRange(b, d, d + len);
                case "acTL" -> {
                    if (len < 4) throw new DataFormatException("bad acTL");
                    // numFrames is stored, but the frames actually decoded are the fcTL records.
                    numFrames = i32(b, d);
                }
                case "fcTL" -> {
                    if (len < 26) throw new DataFormatException("bad fcTL");
                    FrameCtl f = new FrameCtl();
                    // The first four bytes of fcTL are a sequence number and are skipped.
                    f.w = i32(b, d + 4); f.h = i32(b, d + 8); f.x = i32(b, d + 12); f.y = i32(b, d + 16);
                    f.delayNum = ((b[d + 20] & 0xFF) << 8) | (b[d + 21] & 0xFF);
                    f.delayDen = ((b[d + 22] & 0xFF) << 8) | (b[d + 23] & 0xFF);
                    f.dispose = b[d + 24] & 0xFF; f.blend = b[d + 25] & 0xFF;
                    if (!sawIdat) defaultIsFrame = true;
                    cur = f; frames.add(f);
                    // The check comes after the add, so the 129th fcTL is the one that throws.
                    if (frames.size() > MAX_FRAMES) throw new DataFormatException("too many frames");
                }
                // IDAT feeds the first frame only when that frame's fcTL came before it and no
                // second fcTL has been seen; otherwise the bytes go to defaultData.
                case "IDAT" -> { sawIdat = true; if (defaultIsFrame && cur != null && frames.size() == 1) cur.data.write(b, d, len); else defaultData.write(b, d, len); }
                // fdAT data starts after a 4-byte sequence number; fdAT before any fcTL is
                // dropped, and sequence order is not checked.
                case "fdAT" -> { if (cur != null && len >= 4) cur.data.write(b, d + 4, len - 4); }
                default -> {}
            }
            // Parsing stops at IEND, and any bytes after it are ignored.
            if (t.equals("IEND")) break;
            p += 12 + len;
        }
        // Limits are checked only after the loop, since IHDR values are only known then; 4096x2048
        // equals MAX_PIXELS exactly and passes.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) throw new DataFormatException("bad size");
        if (interlace != 0) throw new DataFormatException("interlaced APNG not supported");
        if (!validDepth(colorType, bitDepth)) throw new DataFormatException("bad bit depth");
        if (frames.isEmpty()) throw new DataFormatException("no frames");
        // For example, 2048x2048 with 40 frames is exactly MAX_TOTAL_PIXELS and passes; 41 frames
        // throw.
        if ((long) width * height * frames.size() > MAX_TOTAL_PIXELS) throw new DataFormatException("animation too large");

        // The canvas carries composed state from frame to frame, starting fully transparent.
        int[] canvas = new int[width * height];
        int[] previous = null;
        List<int[]> out = new ArrayList<>();
        int[] delays = new int[frames.size()];
        FrameCtl last = null;

        for (int i = 0; i < frames.size(); i++) {
            FrameCtl f = frames.get(i);
            // Each frame must lie wholly inside the canvas; the long sums stop x + w from wrapping
            // past int range.
            if (f.x < 0 || f.y < 0 || f.w <= 0 || f.h <= 0 || (long) f.x + f.w > width || (long) f.y + f.h > height) {
                throw new DataFormatException("frame outside canvas");
            }
            // Dispose previous frame region before drawing the next (APNG spec)
            if (last != null) {
                // Dispose op 1 clears the last frame's region to transparent zero; op 2 restores
                // the snapshot taken before that frame was drawn.
                if (last.dispose == 1) clear(canvas, width, last);
                else if (last.dispose == 2 && previous != null) System.arraycopy(previous, 0, canvas, 0, canvas.length);
            }
            // The snapshot is taken before this frame draws, so a later restore undoes exactly
            // this frame.
            if (f.dispose == 2) previous = canvas.clone(); else previous = null;

            byte[] idat = f.data.toByteArray();
            // Every frame is decoded at its own size, using the IHDR format and the shared palette
            // and tRNS.
            int[] px = decodeFrame(idat, f.w, f.h, bitDepth, colorType, plte, trns);
            for (int y = 0; y < f.h; y++) {
                int row = (f.y + y) * width + f.x;
                for (int x = 0; x < f.w; x++) {
                    int src = px[y * f.w + x];
                    // Blend op 0 copies source pixels, alpha included; any other value composites
                    // with over.
                    canvas[row + x] = (f.blend == 0) ? src : over(src, canvas[row + x]);
                }
            }
            // A copy is stored because the canvas keeps changing for later frames.
            out.add(canvas.clone());
            // A zero denominator counts as hundredths; num 1 with den 10 gives 100 ms, while num 1
            // with den 100 gives 10 ms, which the next line raises to 100.
            int den = f.delayDen == 0 ? 100 : f.delayDen;
            int ms = Math.round(f.delayNum * 1000f / den);
            delays[i] = ms <= 10 ? 100 : ms;
            last = f;
        }
        return new Result(width, height, out, delays);
    }

    /**
     * Fills each row of the frame's region with 0, which is transparent black.
     */
    private static void clear(int[] canvas, int width, FrameCtl f) {
        for (int y = 0; y < f.h; y++) {
            int row = (f.y + y) * width + f.x;
            Arrays.fill(canvas, row, row + f.w, 0);
        }
    }

    /**
     * Alpha-over compositing of a non-premultiplied ARGB source pixel onto a destination pixel.
     */
    private static int over(int src, int dst) {
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = dst >>> 24;
        // Output alpha is sa + da*(1-sa), rounded up so the channels below stay within 255. With
        // sa=128 and da=255 this gives 255.
        int oa = (sa * 255 + da * (255 - sa) + 254) / 255;
        if (oa == 0) return 0;
        // Each channel is weighted by the source alpha times 255 and the destination alpha times
        // (255 - sa), then divided by oa*255 to undo premultiplication; red 255 at sa 128 over
        // opaque black gives 32640*255/65025 = 128.
        int r = (((src >> 16) & 0xFF) * sa * 255 + ((dst >> 16) & 0xFF) * da * (255 - sa)) / (oa * 255);
        int g = (((src >> 8) & 0xFF) * sa * 255 + ((dst >> 8) & 0xFF) * da * (255 - sa)) / (oa * 255);
        int bl = ((src & 0xFF) * sa * 255 + (dst & 0xFF) * da * (255 - sa)) / (oa * 255);
        return (oa << 24) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Allowed PNG bit depths for each color type; any other color type is rejected.
     */
    private static boolean validDepth(int colorType, int bitDepth) {
        return switch (colorType) {
            case 0 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16;
            case 3 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            case 2, 4, 6 -> bitDepth == 8 || bitDepth == 16;
            default -> false;
        };
    }

    private static int channels(int colorType) throws DataFormatException {
        // Samples per pixel: grayscale and palette 1, gray plus alpha 2, RGB 3, RGBA 4.
        return switch (colorType) { case 0, 3 -> 1; case 4 -> 2; case 2 -> 3; case 6 -> 4; default -> throw new DataFormatException("bad color type"); };
    }

    // ---- frame decode ----

    private static int[] decodeFrame(byte[] z, int w, int h, int bitDepth, int colorType,
                                     byte[] plte, byte[] trns) throws DataFormatException {
        int ch = channels(colorType);
        int bitsPerPixel = ch * bitDepth;
        // The filter byte distance is at least 1, even for sub-byte depths; 16-bit RGBA gives 8.
        int bpp = Math.max(1, bitsPerPixel / 8);
        // Bytes per row rounded up: width 5 at 2 bits is 10 bits, so 2 bytes.
        int stride = (w * bitsPerPixel + 7) / 8;
        // Each row is preceded by one filter-type byte.
        byte[] raw = new byte[(stride + 1) * h];
        Inflater inf = new Inflater();
        try {
            inf.setInput(z);
            int n = 0;
            while (n < raw.length) {
                int r = inf.inflate(raw, n, raw.length - n);
                // Stops when the inflater can make no more progress; any shortfall then throws,
                // and extra inflated data beyond raw is never read.
                if (r == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary())) break;
                n += r;
            }
            if (n < raw.length) throw new DataFormatException("short image data");
        } finally {
            // Frees the inflater's native memory even when inflating throws.
            inf.end();
        }
        // prev starts zeroed, so Up, Average and Paeth see zeros above the first row.
        byte[] prev = new byte[stride], line = new byte[stride];
        int[] out = new int[w * h];
        int[] trnsKey = null;
        // Gray tRNS holds one 16-bit key, and RGB tRNS holds three; keys are compared with raw
        // samples before scaling.
        if (trns != null && colorType == 0 && trns.length >= 2) trnsKey = new int[]{((trns[0] & 0xFF) << 8) | (trns[1] & 0xFF)};
        if (trns != null && colorType == 2 && trns.length >= 6) trnsKey = new int[]{
                ((trns[0] & 0xFF) << 8) | (trns[1] & 0xFF),
                ((trns[2] & 0xFF) << 8) | (trns[3] & 0xFF),
                ((trns[4] & 0xFF) << 8) | (trns[5] & 0xFF)};
        for (int y = 0; y < h; y++) {
            int ft = raw[y * (stride + 1)] & 0xFF;
            System.arraycopy(raw, y * (stride + 1) + 1, line, 0, stride);
            for (int i = 0; i < stride; i++) {
                // a is the byte bpp to the left and c the byte above that; both are zero for the
                // first pixel's bytes.
                int a = i >= bpp ? line[i - bpp] & 0xFF : 0;
                int up = prev[i] & 0xFF;
                int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                int v = line[i] & 0xFF;
                int add = switch (ft) {
                    case 0 -> 0;
                    case 1 -> a;
                    case 2 -> up;
                    case 3 -> (a + up) / 2;
                    case 4 -> {
                        // Paeth predictor: it picks the neighbour closest to a + up - c, and ties
                        // go to a, then up, then c.
                        int pp = a + up - c, pa = Math.abs(pp - a), pb = Math.abs(pp - up), pc = Math.abs(pp - c);
                        yield (pa <= pb && pa <= pc) ? a : (pb <= pc ? up : c);
                    }
                    default -> throw new DataFormatException("bad filter");
                };
                // The cast wraps the sum modulo 256, as the filters require.
                line[i] = (byte) (v + add);
            }
            for (int x = 0; x < w; x++) out[y * w + x] = pixel(line, x, bitDepth, colorType, plte, trns, trnsKey);
            // Swapping reuses both buffers, and the row just decoded becomes prev.
            byte[] t = prev; prev = line; line = t;
        }
        return out;
    }

    /**
     * index counts samples within the row; sub-byte samples are packed most significant first, so
     * depth 2 at index 5 reads byte 1 with shift 4.
     */
    private static int sample(byte[] l, int index, int bitDepth) {
        return switch (bitDepth) {
            case 8 -> l[index] & 0xFF;
            case 16 -> ((l[index * 2] & 0xFF) << 8) | (l[index * 2 + 1] & 0xFF);
            default -> {
                int perByte = 8 / bitDepth;
                int bits = (l[index / perByte] & 0xFF);
                int shift = 8 - bitDepth * (index % perByte + 1);
                yield (bits >> shift) & ((1 << bitDepth) - 1);
            }
        };
    }

    private static int to8(int v, int bitDepth) {
        if (bitDepth == 8) return v;
        // Sixteen-bit samples keep only their high byte, so 0x12FF becomes 0x12.
        if (bitDepth == 16) return v >> 8;
        // scale low bit depths to 0..255: floor(v * 255 / max)
        return v * 255 / ((1 << bitDepth) - 1);
    }

    /**
     * Color types 0, 2, 3 and 4 have their own cases; the default handles 6, the only other type
     * validDepth accepts.
     */
    private static int pixel(byte[] l, int x, int bd, int ct, byte[] plte, byte[] trns, int[] key) {
        return switch (ct) {
            case 0 -> {
                int v = sample(l, x, bd);
                int g = to8(v, bd);
                // The tRNS key is compared with the unscaled sample, so a 16-bit key must match
                // all 16 bits.
                int a = (key != null && v == key[0]) ? 0 : 255;
                yield (a << 24) | (g << 16) | (g << 8) | g;
            }
            case 2 -> {
                int r = sample(l, x * 3, bd), g = sample(l, x * 3 + 1, bd), bl = sample(l, x * 3 + 2, bd);
                int a = (key != null && r == key[0] && g == key[1] && bl == key[2]) ? 0 : 255;
                yield (a << 24) | (to8(r, bd) << 16) | (to8(g, bd) << 8) | to8(bl, bd);
            }
            case 3 -> {
                int i = sample(l, x, bd);
                // A missing palette or an index past its end gives a fully transparent pixel.
                if (plte == null || i * 3 + 2 >= plte.length) yield 0;
                // Palette tRNS gives one alpha per index, and indices past its end stay opaque.
                int a = (trns != null && i < trns.length) ? trns[i] & 0xFF : 255;
                yield (a << 24) | ((plte[i * 3] & 0xFF) << 16) | ((plte[i * 3 + 1] & 0xFF) << 8) | (plte[i * 3 + 2] & 0xFF);
            }
            case 4 -> {
                int g = to8(sample(l, x * 2, bd), bd);
                int a = to8(sample(l, x * 2 + 1, bd), bd);
                yield (a << 24) | (g << 16) | (g << 8) | g;
            }
            default -> {
                int r = to8(sample(l, x * 4, bd), bd), g = to8(sample(l, x * 4 + 1, bd), bd);
                int bl = to8(sample(l, x * 4 + 2, bd), bd), a = to8(sample(l, x * 4 + 3, bd), bd);
                yield (a << 24) | (r << 16) | (g << 8) | bl;
            }
        };
    }

    private static boolean hasSig(byte[] b) {
        for (int i = 0; i < 8; i++) if (b[i] != SIG[i]) return false;
        return true;
    }

    /**
     * Reads a big-endian 32-bit value; values of 2^31 and above come out negative, and the length
     * checks reject them.
     */
    private static int i32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    private ApngDecoder() {}
}
