/*
 * Keeps one boolean setting, redownload, in a properties file under the game directory, held in a
 * volatile static field. loadConfig fills the field from the file, or writes the default out when
 * the file is missing. setRedownload changes the field and writes the file at once, so the file
 * follows the last value set. Read and write errors are printed to standard error and otherwise
 * ignored, which leaves the field unchanged or at its default.
 */
package obrivia.main.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's settings, kept in obrivia/config.properties under the game directory beside the cape
 * and skin folders. A missing file is created with the defaults (redownload off).
 */
public class ConfigHandler {

    private static final String REDOWNLOAD_KEY = "redownload";

    /**
     * Volatile, so a value set on one thread is seen by the next read on any other thread without
     * locking.
     */
    private static volatile boolean redownload = false;

    private static Path getConfigFile() {
        return FMLPaths.GAMEDIR.get().resolve("obrivia/config.properties");
    }

    public static void loadConfig() {
        Path file = getConfigFile();

        // A missing file is written out with the default, so the file exists for the next load and
        // for anyone editing it by hand.
        if (!Files.exists(file)) {
            redownload = false;
            saveConfig();
            return;
        }

        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // After a failed read the properties stay empty, so the line below falls back to
            // "false". Any value other than "true", in any case, also parses to false.
            System.err.println("[Dreamcraft] Failed to read config, using defaults: " + e);
        }
        redownload = Boolean.parseBoolean(properties.getProperty(REDOWNLOAD_KEY, "false"));
    }

    public static boolean shouldRedownload() {
        return redownload;
    }

    public static void setRedownload(boolean value) {
        redownload = value;
        saveConfig();
    }

    private static void saveConfig() {
        Path file = getConfigFile();
        Properties properties = new Properties();
        properties.setProperty(REDOWNLOAD_KEY, Boolean.toString(redownload));

        try {
            // Creates the obrivia folder first; without it, the first save on a fresh game
            // directory would fail to open the file.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Dreamcraft Capes settings");
            }
        } catch (IOException e) {
            System.err.println("[Dreamcraft] Failed to save config: " + e);
        }
    }
}
