/*
 * Keeps per-player custom skins as PNG files under the game directory and turns them into
 * registered textures. downloadSkin fetches a file by UUID on a daemon thread and writes it under
 * the lowercased player name. getLocalSkin later reads that file once into a DynamicTexture and
 * caches the identifier. The three concurrent collections are shared between those threads: loaded
 * identifiers, names currently being downloaded, and the time of each name's last failed download.
 */
package obrivia.main.skin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;

public class CustomSkinManager {

    /**
     * Keyed by normalized name; because a null from computeIfAbsent records nothing, a failed load
     * is retried on the next call.
     */
    private static final Map<String, Identifier> SKIN_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> DOWNLOADS_IN_PROGRESS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> FAILED_DOWNLOADS = new ConcurrentHashMap<>();

    /**
     * The base can be overridden with the obrivia.skinsBackend system property; the UUID is
     * appended directly after the query parameter.
     */
    private static final String SKIN_API_BASE = System.getProperty("obrivia.skinsBackend", "https://cape.avatarhub.example") + "/api/skins/get-skins.php?uuid=";
    private static final long RETRY_COOLDOWN_MS = 30_000L;

    private static Path getSkinDir() {
        return FMLPaths.GAMEDIR.get().resolve("obrivia/skins");
    }

    private static Path getSkinFile(String playerName) {
        return getSkinDir().resolve(normalizeName(playerName) + ".png");
    }

    private static String normalizeName(String playerName) {
        // Trims and lowercases, so " Steve" maps to steve.png; null maps to unknown. Applying it
        // twice gives the same result, so callers may pass an already normalized name.
        return playerName == null ? "unknown" : playerName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Gets the Identifier of the custom skin if it exists locally.
     */
    public static Identifier getLocalSkin(String playerName) {
        String normalizedName = normalizeName(playerName);
        Path file = getSkinFile(normalizedName);

        // A missing file returns null without touching the cache.
        if (!Files.exists(file)) {
            return null;
        }

        return SKIN_CACHE.computeIfAbsent(normalizedName, name -> {
            Minecraft mc = Minecraft.getInstance();

            try {
                Files.createDirectories(getSkinDir());

                try (InputStream in = Files.newInputStream(file)) {
                    NativeImage image = NativeImage.read(in);
                    // The texture is registered under obrivia:skins/ plus the normalized name, so
                    // "Steve" becomes obrivia:skins/steve.
                    DynamicTexture tex = new DynamicTexture(() -> "obrivia:skins/" + name, image);
                    Identifier loc = Identifier.fromNamespaceAndPath("obrivia", "skins/" + name);

                    mc.getTextureManager().register(loc, tex);
                    return loc;
                }

            } catch (IOException e) {
                // Returning null here leaves no cache entry, so the next call tries to load again.
                System.err.println("[Dreamcraft] Failed to load local skin for " + playerName);
                return null;
            }
        });
    }

    /**
     * Downloads a skin from the Dreamcraft API if not already downloaded.
     */
    public static void downloadSkin(String playerName, String uuid) {
        String normalizedName = normalizeName(playerName);

        // A missing or blank UUID stops the method before any claim is taken.
        if (uuid == null || uuid.isBlank()) return;

        Path file = getSkinFile(normalizedName);
        // An existing file is never fetched again by this method.
        if (Files.exists(file)) return;

        // add returns false when the name is already claimed, so at most one download per name
        // runs at a time.
        if (!DOWNLOADS_IN_PROGRESS.add(normalizedName)) return;

        long now = System.currentTimeMillis();
        Long lastFailure = FAILED_DOWNLOADS.get(normalizedName);
        // Inside the cooldown the claim is released and nothing is fetched; after a failure at 0
        // ms, a call at 20000 ms is skipped and one at 30000 ms proceeds.
        if (lastFailure != null && now - lastFailure < RETRY_COOLDOWN_MS) {
            DOWNLOADS_IN_PROGRESS.remove(normalizedName);
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                Files.createDirectories(getSkinDir());

                // Strips the dashes, so the request carries the UUID as one unbroken string.
                String cleanUuid = uuid.replace("-", "");

                // Dynamically construct the URL using the player's UUID
                String apiUrl = SKIN_API_BASE + cleanUuid;

                System.out.println("[Dreamcraft] Downloading skin for " + playerName + " (" + cleanUuid + ") from " + apiUrl);

                // Same timeouts as cape downloads, so a stalled server cannot hold the claim forever.
                URLConnection connection = new URL(apiUrl).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                // Written to a sibling file first and moved into place, so a failed transfer never
                // leaves a partial skin that the exists-check above would keep.
                Path tempFile = file.resolveSibling(file.getFileName() + ".tmp");
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);

                // Drops any cached identifier so that the next getLocalSkin call loads the newly
                // saved file.
                SKIN_CACHE.remove(normalizedName);
                FAILED_DOWNLOADS.remove(normalizedName);
                System.out.println("[Dreamcraft] Saved skin for " + playerName + " to " + file.toAbsolutePath());
            } catch (IOException e) {
                // Records the failure time that the cooldown check compares against.
                FAILED_DOWNLOADS.put(normalizedName, System.currentTimeMillis());
                System.err.println("[Dreamcraft] Failed to download skin for " + playerName + " (" + uuid + ")");
            } finally {
                // Releasing the claim in finally means both success and failure let later calls
                // for this name through.
                DOWNLOADS_IN_PROGRESS.remove(normalizedName);
            }
        }, "Dreamcraft-Skin-Downloader");

        // Daemon status stops a hanging download from keeping the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }
}
