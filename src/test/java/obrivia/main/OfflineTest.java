package obrivia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import obrivia.main.apng.Png;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One session with the backend down. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineTest {

    private static Minecraft mc;
    private static Screen title;

    @BeforeAll
    static void startClient() throws Exception {
        mc = TestGame.start("Steve", false);
        title = mc.gui.screen();
    }

    @Test
    @Order(1)
    void unreachableBackendReplacesTheTitleScreen() throws Exception {
        TestGame.await(() -> mc.gui.screen() instanceof ServerUnavailableScreen);
    }

    @Test
    @Order(2)
    void warningScreenShowsItsLinesOpensDiscordAndReturns() throws Exception {
        String frame = TestGame.frame();
        assertTrue(frame.contains("text \"Dreamcraft Capes Warning\" at 141,30 color FF5555"));
        assertTrue(frame.contains("text \"https://discord.gg/example\" at 135,192 color 55FFFF"));
        assertEquals(13, frame.lines().filter(line -> line.startsWith("text")).count());

        mc.click("Open Discord");
        assertTrue(TestGame.log().contains("[Platform] open https://discord.gg/example"));
        mc.click("Continue");
        assertSame(title, mc.gui.screen());

        // Checked once a session: the title screen now stays.
        Thread.sleep(200);
        mc.tick();
        assertSame(title, mc.gui.screen());

        mc.gui.setScreen(new ServerUnavailableScreen(title));
        mc.pressEscape();
        assertSame(title, mc.gui.screen());
    }

    @Test
    @Order(3)
    void accountCheckWithoutAnswerSaysNotFound() throws Exception {
        mc.click("Dreamcraft Capes");
        mc.click("Check Account Status");
        TestGame.await(() -> TestGame.frame().contains("[§cUser Account Not Found & or No Cape Found]"));
        mc.click("Back");
    }

    @Test
    @Order(4)
    void unreachableServerPausesCapeDownloadsAndKeepsLocalCapes() throws Exception {
        Path capes = Files.createDirectories(TestGame.gameDir.resolve("obrivia/capes"));
        Files.write(capes.resolve("alex.png"), Png.plain(0xFFFF0000));
        assertEquals(Identifier.fromNamespaceAndPath("obrivia", "capes/alex"), CapeManager.getCapeLocation("Alex"));

        AbstractClientPlayer bob = new AbstractClientPlayer(new GameProfile(UUID.randomUUID(), "Bob"));
        for (int i = 0; i < 3; i++) {
            assertEquals(mc.getSkinManager().createLookup(null, false).get(), bob.getSkin());
        }
        assertEquals(1, TestGame.count("Server ping failed"));
        assertEquals(0, TestGame.count("Downloading"));
    }

    @Test
    @Order(5)
    void previewTriesAFailedSkinAgainOnlyAfterThirtySeconds() throws Exception {
        TestGame.await(() -> TestGame.frame() != null && TestGame.log().contains("Failed to download skin for Steve"));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            TestGame.frame();
        }
        assertEquals(1, TestGame.count("Downloading skin for Steve"));
    }
}
