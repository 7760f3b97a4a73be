/*
 * Loads the mod as a dedicated server into an empty temporary game directory and checks that
 * loading stops early. The mod reports the server, never the client, and no obrivia folder, and so
 * no config, is created. No frame or tick listener acts. The test captures output itself, since it
 * starts no client session through TestGame.start.
 */
package obrivia.main;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class DedicatedServerTest {

    @Test
    void serverLoadReturnsEarlyWithoutConfigOrListeners() throws Exception {
        TestGame.capture();
        Path gameDir = Files.createTempDirectory("server");
        FMLLoader.load(Dist.DEDICATED_SERVER, gameDir);

        assertTrue(TestGame.log().contains("Dreamcraft Capes: Server detected"));
        assertFalse(TestGame.log().contains("Client detected"));
        assertFalse(Files.exists(gameDir.resolve("obrivia")));

        // Registers an animation directly. After its 100 ms delay has passed, a posted frame event
        // still leaves one upload, so no listener advanced it.
        DynamicTexture texture = ModLoadTest.animate("server");
        Thread.sleep(150);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        assertEquals(1, texture.getUploads());
        // BackendWarningHandler is client-only; with no client running it would fail on a tick.
        assertDoesNotThrow(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
    }
}
