package obrivia.main;

import com.mojang.blaze3d.platform.NativeImage;

import obrivia.main.apng.ApngDecoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Advances animated cape textures (APNGs) by pushing the right frame into
 * their DynamicTexture.
 *
 * Playback is time-based: elapsed wall-clock time since registration picks a
 * frame, so the animation runs at the specified frame delays no matter how
 * often update() is called.
 */
public final class CapeAnimator {

    /**
     * Playback state for one texture. shown starts at 0 because frame 0 is already in the texture
     * when it is registered.
     */
    private static final class Animated {
        final DynamicTexture texture;
        final ApngDecoder.Result data;
        final long startMs = System.currentTimeMillis();
        int shown = 0;

        Animated(DynamicTexture texture, ApngDecoder.Result data) {
            this.texture = texture;
            this.data = data;
        }
    }

    // Keyed by the cape's texture Identifier so re-registering a key
    // replaces the old entry instead of leaking it.
    private static final Map<Identifier, Animated> ANIMATED = new ConcurrentHashMap<>();

    public static void register(Identifier id, DynamicTexture texture, ApngDecoder.Result data) {
        ANIMATED.put(id, new Animated(texture, data));
    }

    // Drops the animation of a texture that is now static.
    public static void unregister(Identifier id) {
        ANIMATED.remove(id);
    }

    public static int animatedCount() {
        return ANIMATED.size();
    }

    // Called every render frame. Textures without pixel data are skipped.
    public static void update() {
        if (ANIMATED.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        for (Animated a : ANIMATED.values()) {
            // Elapsed time since registration. For example, started at 1000 ms and now 1250 ms
            // gives frameAt(250).
            int idx = a.data.frameAt(now - a.startMs);
            // Only a frame change costs a copy and an upload.
            if (idx == a.shown) {
                continue;
            }

            NativeImage pixels = a.texture.getPixels();
            if (pixels == null) {
                continue;
            }

            copyFrame(a.data.frames.get(idx), a.data.width, a.data.height, pixels);
            // Without upload, the changed pixels stay in the CPU-side image and never reach the
            // drawn texture.
            a.texture.upload();
            // Set only after a copy, so a texture skipped for missing pixels is tried again on the
            // next call.
            a.shown = idx;
        }
    }

    // Copies a frame's ARGB pixels row by row into the target image.
    public static void copyFrame(int[] argb, int width, int height, NativeImage target) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                target.setPixel(x, y, argb[row + x]);
            }
        }
    }

    private CapeAnimator() {}
}
