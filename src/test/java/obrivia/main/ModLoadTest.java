/*
 * Checks loading the mod on the client. The mod reports the client, writes the default config
 * file, and advances registered cape animations when a frame is rendered. The config also survives
 * a save and load, and falls back to its default when the file is deleted. animate is shared with
 * DedicatedServerTest, which uses it to show that a server does not advance the same animation.
 */
package obrivia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import obrivia.main.apng.ApngDecoder;
import obrivia.main.apng.Png;
import obrivia.main.config.ConfigHandler;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModLoadTest {

    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    private static Path configFile;

    @BeforeAll
    static void startClient() throws Exception {
        TestGame.start("Steve", true);
        configFile = TestGame.gameDir.resolve("obrivia/config.properties");
    }

    /** Loads an animation into a fresh texture, as CapeManager does, and returns the texture. */
    static DynamicTexture animate(String name) throws Exception {
        // The 1 x 1 texture matches the 1 x 1 frames of the animation: red for 100 ms, then blue
        // for 100 ms, looping every 200 ms.
        DynamicTexture texture = new DynamicTexture((Supplier<String>) () -> name, new NativeImage(1, 1, false));
        CapeAnimator.register(Identifier.fromNamespaceAndPath("test", name), texture,
                ApngDecoder.decode(Png.animated(1, 1, 100, RED, BLUE)));
        return texture;
    }

    @Test
    void clientLoadReadsConfigAndAdvancesCapesEachFrame() throws Exception {
        assertTrue(TestGame.log().contains("Dreamcraft Capes: Client detected"));
        assertTrue(Files.readString(configFile).contains("redownload=false"));

        DynamicTexture texture = animate("client");
        // 150 ms into the 200 ms loop falls in the second frame, so the rendered frame uploads
        // blue.
        Thread.sleep(150);
        TestGame.mc.renderFrame();
        assertEquals(BLUE, texture.getUploadedPixel(0, 0));
    }

    @Test
    void configDefaultsWhenMissingAndKeepsTheSavedValue() throws Exception {
        // Setting the value writes it, so reloading reads true back from the file.
        ConfigHandler.setRedownload(true);
        ConfigHandler.loadConfig();
        assertTrue(ConfigHandler.shouldRedownload());

        // With the file gone, loading falls back to false and writes the file again.
        Files.delete(configFile);
        ConfigHandler.loadConfig();
        assertFalse(ConfigHandler.shouldRedownload());
        assertTrue(Files.readString(configFile).contains("redownload=false"));
    }
}
