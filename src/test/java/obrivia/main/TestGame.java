package obrivia.main;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Starts the game in this JVM as its launcher does: the backend stand-in on loopback serving a
 * temporary folder, the mod's backend addresses pointed at it, and the client on a temporary game
 * directory. Surefire gives each test class a JVM of its own, so each class is one game session.
 * The test thread is the client thread: await() ticks the client.
 */
final class TestGame {

    static Path backendDir;
    static Path gameDir;
    static Minecraft mc;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static Minecraft start(String username, boolean backendUp) throws Exception {
        capture();
        backendDir = Files.createTempDirectory("backend");
        gameDir = Files.createTempDirectory("game");
        HttpServer backend = BackendServer.start(0, backendDir);
        String address = "http://127.0.0.1:" + backend.getAddress().getPort();
        if (!backendUp) {
            backend.stop(0);
        }
        System.setProperty("obrivia.capesBackend", address);
        System.setProperty("obrivia.skinsBackend", address);
        mc = new Minecraft(new User(username, UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8))), gameDir);
        return mc;
    }

    /** Copies what the game prints to standard output and error into the log. */
    static void capture() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (LOG) {
                    LOG.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }

    static String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8);
        }
    }

    static int count(String text) {
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    static void serve(String path, byte[] content) throws IOException {
        Path file = backendDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    static String frame() {
        return String.join("\n", mc.renderFrame().drawn);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            mc.tick();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    private TestGame() {}
}
