// Stand-in for the game's dynamic texture: upload() copies the CPU-side pixels into what counts as
// the GPU texture here, and counts the uploads.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {

    private final Supplier<String> label;
    private final NativeImage pixels;
    private int[] uploaded;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        int[] copy = new int[pixels.getWidth() * pixels.getHeight()];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = pixels.getPixel(i % pixels.getWidth(), i / pixels.getWidth());
        }
        uploaded = copy;
        uploads++;
    }

    public int getUploads() {
        return uploads;
    }

    public int getUploadedPixel(int x, int y) {
        return uploaded[y * pixels.getWidth() + x];
    }

    @Override
    public String toString() {
        return String.format("%s %dx%d uploads %d pixel(0,0) %08X", label.get(), pixels.getWidth(),
                pixels.getHeight(), uploads, getUploadedPixel(0, 0));
    }
}
