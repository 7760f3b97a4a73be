/*
 * Runs one client session with the backend up. It serves the user's skin under the profile UUID
 * without hyphens and the cape under the user name. The ordered tests walk through the session.
 * The availability ping succeeds and the title screen stays. The title screen gains the capes
 * button and a player preview. The preview shows the custom skin and cape and turns when dragged.
 * The capes screen toggles and saves redownload, runs a cape update, and runs the account check,
 * each time restoring its button labels.
 */
package obrivia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import obrivia.main.apng.Png;
import obrivia.main.gui.CapesConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One session with the backend up, holding the user's skin and cape. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleScreenTest {

    private static Minecraft mc;
    private static Screen title;

    @BeforeAll
    static void startClient() throws Exception {
        mc = TestGame.start("Steve", true);
        title = mc.gui.screen();
        // TestGame derives the UUID from the name, so the served path matches the one the client
        // asks for.
        String uuid = mc.getUser().getProfileId().toString().replace("-", "");
        TestGame.serve("api/skins/" + uuid + ".png", Png.plain(0xFF00FF00));
        TestGame.serve("api/capes/applied/Steve.png", Png.plain(0xFFFF0000));
    }

    @Test
    @Order(1)
    void reachableBackendLeavesTheTitleScreen() throws Exception {
        // Waits for the one successful ping; the later sleep and tick show that the title screen
        // is not replaced afterwards.
        TestGame.await(() -> TestGame.count("HEAD / 200") == 1);
        Thread.sleep(200);
        mc.tick();
        assertSame(title, mc.gui.screen());
    }

    @Test
    @Order(2)
    void titleScreenGetsTheCapesButtonAndPreview() {
        String frame = TestGame.frame();
        assertTrue(frame.contains("button [Dreamcraft Capes] at 317,192 100x20"));
        assertTrue(frame.contains("button [Language...] at 89,192 20x20"));
        assertTrue(frame.contains("button [Accessibility...] at 89,168 20x20"));
        // The preview's box, 317,103 to 417,188, lies above the capes button at 317,192.
        assertTrue(frame.contains(" in 317,103-417,188"));
    }

    @Test
    @Order(3)
    void previewDrawsCustomSkinCapeAndNameAndTurnsWhenDragged() throws Exception {
        // Polled, since the skin and cape download off the client thread. At rest the body
        // rotation is 360; a drag of 10 turns it to 385, that is 2.5 degrees per unit dragged.
        TestGame.await(() -> TestGame.frame().contains("skin obrivia:skins/steve cape obrivia:capes/steve elytra null bodyRot 360.0"));
        assertTrue(TestGame.frame().contains("text \"Steve\" at 352,93"));
        mc.drag(10);
        assertTrue(TestGame.frame().contains("bodyRot 385.0"));
    }

    @Test
    @Order(4)
    void capesScreenSavesTheRedownloadToggleAndGoesBack() throws Exception {
        mc.click("Dreamcraft Capes");
        assertTrue(mc.gui.screen() instanceof CapesConfigScreen);
        mc.click("Redownload: OFF");
        assertTrue(TestGame.frame().contains("[Redownload: ON]"));
        // The toggle saves at once, so the file holds the new value before the screen is left.
        assertTrue(Files.readString(TestGame.gameDir.resolve("obrivia/config.properties")).contains("redownload=true"));
        mc.click("Redownload: ON");
        assertTrue(TestGame.frame().contains("[Redownload: OFF]"));
        mc.click("Back");
        assertSame(title, mc.gui.screen());
    }

    @Test
    @Order(5)
    void updateCapeDownloadsTheCapeAgain() throws Exception {
        mc.click("Dreamcraft Capes");
        // Counted first, so the check below needs exactly one more successful download than
        // earlier in the session.
        int downloads = TestGame.count("GET /api/capes/applied/Steve.png 200");
        mc.click("Update Cape");
        // While updating, the button is relabelled and inactive; it shows the result, then returns
        // to its label and becomes active again.
        assertTrue(TestGame.frame().contains("button [Updating...] at 113,110 200x20 inactive"));
        TestGame.await(() -> TestGame.frame().contains("[§aCape Updated!]"));
        assertEquals(downloads + 1, TestGame.count("GET /api/capes/applied/Steve.png 200"));
        TestGame.await(() -> TestGame.frame().contains("button [Update Cape] at 113,110 200x20\n"));
    }

    @Test
    @Order(6)
    void accountCheckFindsTheUserThenRestoresItsLabel() throws Exception {
        // The label shows the result, then returns to its usual text.
        mc.click("Check Account Status");
        TestGame.await(() -> TestGame.frame().contains("[§aUser Account & Cape Found!]"));
        TestGame.await(() -> TestGame.frame().contains("button [Check Account Status] at 113,140 200x20\n"));
    }
}
