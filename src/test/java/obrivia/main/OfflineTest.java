package obrivia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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
    /**
     * Saved before any tick, so later checks can require this same instance back rather than a new
     * title screen.
     */
    private static Screen title;

    @BeforeAll
    static void startClient() throws Exception {
        mc = TestGame.start("Steve", false);
        title = mc.gui.screen();
    }

    @Test
    @Order(1)
    void unreachableBackendReplacesTheTitleScreen() throws Exception {
        // The check runs during ticks, so it is polled until the warning screen is shown.
        TestGame.await(() -> mc.gui.screen() instanceof ServerUnavailableScreen);
    }

    @Test
    @Order(2)
    void warningScreenShowsItsLinesOpensDiscordAndReturns() throws Exception {
        String frame = TestGame.frame();
        assertTrue(frame.contains("text \"Dreamcraft Capes Warning\" at 141,30 color FF5555"));
        assertTrue(frame.contains("text \"https://discord.gg/example\" at 135,192 color 55FFFF"));
        // Every drawn string appears as a line starting with "text", so this count fixes the
        // number of lines on the warning screen.
        assertEquals(13, frame.lines().filter(line -> line.startsWith("text")).count());

        mc.click("Open Discord");
        assertTrue(TestGame.log().contains("[Platform] open https://discord.gg/example"));
        mc.click("Continue");
        assertSame(title, mc.gui.screen());

        // Checked once a session: the title screen now stays.
        Thread.sleep(200);
        // After time passes and another tick, no second warning appears, because the check runs
        // only once per session.
        mc.tick();
        assertSame(title, mc.gui.screen());

        // A warning opened directly also returns to the screen it was given when Escape is
        // pressed.
        mc.gui.setScreen(new ServerUnavailableScreen(title));
        mc.pressEscape();
        assertSame(title, mc.gui.screen());
    }

    @Test
    @Order(3)
    void accountCheckWithoutAnswerSaysNotFound() throws Exception {
        // With nothing listening, the cape request fails, the account check gets false, and the
        // not-found label is shown.
        mc.click("Dreamcraft Capes");
        mc.click("Check Account Status");
        TestGame.await(() -> TestGame.frame().contains("[§cUser Account Not Found & or No Cape Found]"));
        mc.click("Back");
    }

    @Test
    @Order(4)
    void unreachableServerPausesCapeDownloadsAndKeepsLocalCapes() throws Exception {
        Path capes = Files.createDirectories(TestGame.gameDir.resolve("obrivia/capes"));
        // A cape already on disk is found without any network.
        Files.write(capes.resolve("alex.png"), Png.plain(0xFFFF0000));
        assertEquals(Identifier.fromNamespaceAndPath("obrivia", "capes/alex"), CapeManager.getCapeLocation("Alex"));

        // The first lookup pings. A backend that takes the connection and never answers must not
        // stall the client thread.
        AbstractClientPlayer bob = new AbstractClientPlayer(new GameProfile(UUID.randomUUID(), "Bob"));
        // The socket accepts connections but never answers. The skin lookup must still return the
        // default skin within a second, so the ping cannot run on the client thread.
        try (ServerSocket stalled = new ServerSocket(backendPort())) {
            long start = System.currentTimeMillis();
            assertEquals(mc.getSkinManager().createLookup(null, false).get(), bob.getSkin());
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
        TestGame.await(() -> TestGame.log().contains("Server ping failed"));
        // After the one failed ping, three more lookups give the default skin with no second ping
        // and no download.
        for (int i = 0; i < 3; i++) {
            assertEquals(mc.getSkinManager().createLookup(null, false).get(), bob.getSkin());
        }
        Thread.sleep(100);
        assertEquals(1, TestGame.count("Server ping failed"));
        assertEquals(0, TestGame.count("Downloading"));
    }

    @Test
    @Order(5)
    void previewTriesAFailedSkinAgainOnlyAfterThirtySeconds() throws Exception {
        // The backend answers the skin request, then the connection drops after its first bytes.
        try (ServerSocket cutOff = new ServerSocket(backendPort())) {
            // Reads the request headers up to the blank line, then sends a 200 with a chunked body
            // holding one 4-byte chunk and no final chunk. Closing the socket then ends the body
            // partway through.
            new Thread(() -> {
                try (Socket client = cutOff.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    while (!request.readLine().isEmpty()) { }
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n\u0089PNG\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            TestGame.await(() -> TestGame.frame() != null && TestGame.log().contains("Failed to download skin for Steve"));
        }
        // The failed download leaves no partial skin file.
        assertFalse(Files.exists(TestGame.gameDir.resolve("obrivia/skins/steve.png")));
        // Five frames over about 250 ms, well under thirty seconds, must not start a second
        // download.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            TestGame.frame();
        }
        assertEquals(1, TestGame.count("Downloading skin for Steve"));
    }

    /**
     * The port of the address that TestGame.start put in the system property, now with nothing
     * listening on it.
     */
    private static int backendPort() {
        return URI.create(System.getProperty("obrivia.capesBackend")).getPort();
    }
}
