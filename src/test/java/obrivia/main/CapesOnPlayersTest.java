/*
 * Checks, in one client session with a running backend, how player skins get their capes. It
 * covers the fallback cape for users with none, a downloaded cape used as both cape and elytra,
 * the once-per-session redownload with local files kept on failure, and which APNG capes animate.
 * The tests share the capes folder, the served files and a log that only grows, so the Order
 * annotations fix their sequence. Cape textures are named obrivia:capes/ plus the lowercased
 * player name, as built by id.
 */
package obrivia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import obrivia.main.apng.Png;
import obrivia.main.config.ConfigHandler;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One session with the backend up; no screen open, so frames only drive the cape animations. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CapesOnPlayersTest {

    /**
     * Opaque ARGB colours, so the pixel read back from a texture shows which image or frame was
     * uploaded.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    private static Minecraft mc;

    @BeforeAll
    static void startClient() throws Exception {
        mc = TestGame.start("Steve", true);
        mc.gui.setScreen(null);
        // The fallback cape that the first test expects for a player with no applied cape on the
        // backend.
        TestGame.serve("api/capes/null.png", Png.plain(BLUE));
    }

    private static PlayerSkin skin(String name) {
        // Builds a new player with a random UUID on each call, so an await loop asks for the skin
        // again until the cape arrives.
        return new AbstractClientPlayer(new GameProfile(UUID.randomUUID(), name)).getSkin();
    }

    private static Identifier cape(String name) {
        PlayerSkin skin = skin(name);
        // Gives null rather than throwing while no cape is set, so the equals check in an await
        // simply stays false.
        return skin.cape() == null ? null : skin.cape().id();
    }

    private static Identifier id(String key) {
        return Identifier.fromNamespaceAndPath("obrivia", "capes/" + key);
    }

    @Test
    @Order(1)
    void playerWithoutCapeGetsTheNullCapeAndBlankNamesAskForNone() throws Exception {
        // Polled, because the cape is fetched off the client thread and only appears after some
        // ticks.
        TestGame.await(() -> id("null").equals(cape("Nobody")));
        assertEquals(id("null"), CapeManager.getCapeLocation("  "));
        // A blank name must give the fallback without sending a request for an empty name.
        assertFalse(TestGame.log().contains("applied/.png"));
    }

    @Test
    @Order(2)
    void playerWithCapeGetsItAsCapeAndElytra() throws Exception {
        TestGame.serve("api/capes/applied/Alex.png", Png.plain(RED));
        TestGame.await(() -> id("alex").equals(cape("Alex")));
        PlayerSkin skin = skin("Alex");
        assertEquals(id("alex"), skin.elytra().id());
        // Only cape and elytra change: the body texture equals the default skin's body.
        assertEquals(mc.getSkinManager().createLookup(null, false).get().body(), skin.body());
    }

    @Test
    @Order(3)
    void redownloadFetchesOncePerSessionAndAFailureKeepsTheOldFile() throws Exception {
        Path capes = TestGame.gameDir.resolve("obrivia/capes");
        Files.write(capes.resolve("erin.png"), Png.plain(RED));
        Files.write(capes.resolve("dave.png"), Png.plain(RED));
        // The backend copy is blue while the local file is red, so a rewritten file differs from
        // the old one.
        TestGame.serve("api/capes/applied/Erin.png", Png.plain(BLUE));
        ConfigHandler.setRedownload(true);

        CapeManager.getCapeLocation("Erin");
        TestGame.await(() -> TestGame.log().contains("Saved username cape to " + capes.resolve("erin.png").toAbsolutePath()));
        // These three lookups come after the saved file, within the same session, and must not
        // fetch again; the sleep gives any stray request time to reach the log before counting.
        for (int i = 0; i < 3; i++) {
            CapeManager.getCapeLocation("Erin");
        }
        Thread.sleep(200);
        assertEquals(1, TestGame.count("GET /api/capes/applied/Erin.png"));

        // Dave is not served, so the lookup answers at once with the local cape. The 404 is
        // logged, and the old file is left in place and still used.
        assertEquals(id("dave"), CapeManager.getCapeLocation("Dave"));
        TestGame.await(() -> TestGame.log().contains("HTTP 404: " + System.getProperty("obrivia.capesBackend") + "/api/capes/applied/Dave.png"));
        assertTrue(Files.exists(capes.resolve("dave.png")));
        assertEquals(id("dave"), CapeManager.getCapeLocation("Dave"));
        // Turned off again so later tests in this session do not redownload.
        ConfigHandler.setRedownload(false);
    }

    @Test
    @Order(4)
    void animatedCapeStartsAtFrameZeroAndFollowsTheClock() throws Exception {
        // Frame 0 is red for 100 ms and frame 1 blue for 30000 ms, so the cape is still blue when
        // checked after 150 ms.
        TestGame.serve("api/capes/applied/Anim.png", new Png(1, 1, 8, 6).actl(2)
                .fctl(0, 1, 1, 0, 0, 100, 0, 0).idat(Png.rgba(1, RED))
                .fctl(1, 1, 1, 0, 0, 30000, 0, 0).fdat(2, Png.rgba(1, BLUE)).end());
        TestGame.await(() -> id("anim").equals(cape("Anim")));
        DynamicTexture texture = mc.getTextureManager().getTexture(id("anim"));
        assertEquals(RED, texture.getUploadedPixel(0, 0));

        // 150 ms passes frame 0's 100 ms delay. The rendered frame uploads blue, making two
        // uploads in all: the first image and one change.
        Thread.sleep(150);
        mc.renderFrame();
        assertEquals(BLUE, texture.getUploadedPixel(0, 0));
        assertEquals(2, texture.getUploads());
    }

    @Test
    @Order(5)
    void plainSingleFrameAndUndecodableCapesStayStatic() throws Exception {
        // Baseline count, so the check below shows that none of the three capes joined the
        // animated set.
        int animated = CapeAnimator.animatedCount();
        TestGame.serve("api/capes/applied/Plain.png", Png.plain(RED));
        // One is a single-frame APNG. Bad places its only frame at x 5 on a 1 x 1 canvas, which
        // the decoder rejects as outside the canvas; its default image is still red.
        TestGame.serve("api/capes/applied/One.png", Png.animated(1, 1, 100, RED));
        TestGame.serve("api/capes/applied/Bad.png", new Png(1, 1, 8, 6).actl(2).idat(Png.rgba(1, RED))
                .fctl(0, 1, 1, 5, 0, 100, 0, 0).fdat(1, Png.rgba(1, BLUE)).end());
        for (String name : new String[]{"Plain", "One", "Bad"}) {
            String key = name.toLowerCase();
            TestGame.await(() -> id(key).equals(cape(name)));
            // Each cape shows its red first image as a still texture.
            assertEquals(RED, mc.getTextureManager().getTexture(id(key)).getUploadedPixel(0, 0));
        }
        assertEquals(animated, CapeAnimator.animatedCount());
        assertTrue(TestGame.log().contains("Could not decode animated cape bad.png"));
    }
}
