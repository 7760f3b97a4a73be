/*
 * Resolves a player's cape to a registered texture by reading PNG or APNG files from obrivia/capes
 * under the game directory and fetching missing ones from the cape backend. Lookups never wait on
 * the network. Availability comes from a cached ping, refreshed at most every 30 s on a background
 * thread. Each download runs on its own daemon thread, writes the file and drops the cache entry,
 * so a later lookup loads the new texture. DOWNLOADS_IN_PROGRESS allows one download per key, and
 * REDOWNLOADED_THIS_SESSION limits redownload mode to one successful fetch per key.
 */
package obrivia.main;

import com.mojang.blaze3d.platform.NativeImage;

import obrivia.main.apng.ApngDecoder;
import obrivia.main.config.ConfigHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLPaths;

public class CapeManager {

    /**
     * Maps a cache key (a lowercased username, or NULL_CAPE_KEY) to the texture loaded from that
     * key's file; the entry is removed whenever a new file lands, so the next lookup reloads it.
     */
    private static final Map<String, Identifier> CAPE_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> DOWNLOADS_IN_PROGRESS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REDOWNLOADED_THIS_SESSION = ConcurrentHashMap.newKeySet();

    /**
     * NULL_CAPE_KEY names the fallback cape in the cache and in the download sets, while
     * NULL_FILE_KEY is its file name (null.png) and its texture path.
     */
    private static final String NULL_CAPE_KEY = "__null__";
    private static final String NULL_FILE_KEY = "null";

    /**
     * Shared by the ping and both download endpoints.
     */
    private static final String BACKEND = System.getProperty("obrivia.capesBackend", "https://capes.example");
    private static final String SERVER_PING_URL = BACKEND + "/";
    private static final String USERNAME_CAPE_API = BACKEND + "/api/capes/applied/";
    private static final String NULL_CAPE_API = BACKEND + "/api/capes/null.png";

    /**
     * Read outside the lock by several threads. lastServerCheckTime starts at 0, so the first
     * check always pings; until that ping answers, downloads wait.
     */
    private static volatile boolean serverAvailable = false;
    private static volatile long lastServerCheckTime = 0L;
    /**
     * Within this gap canDownloadFromServer returns the stored result instead of starting a ping.
     */
    private static final long SERVER_CHECK_INTERVAL_MS = 30_000L;

    /**
     * Returns the fallback cape only if null.png is already on disk, and null otherwise; it starts
     * no download.
     */
    public static Identifier getCustomCape() {
        return getLocalNullCape();
    }

    public static Identifier getCustomCape(String username) {
        return getCustomCape(username, null);
    }

    /**
     * Resolution order is the cached local file, then a background download, then the local file
     * again, then the fallback cape. Because downloads are asynchronous, a cape fetched during
     * this call normally appears on a later call.
     */
    public static Identifier getCustomCape(String username, String uuid) {
        String safeUsername = username == null ? "" : username.trim();
        // In redownload mode the early local returns are skipped so a fresh copy is requested, but
        // the existing file is still returned below until the new one lands.
        boolean redownload = ConfigHandler.shouldRedownload();

        if (safeUsername.isBlank()) {
            if (!redownload) {
                Identifier nullCape = getCustomCape();
                if (nullCape != null) {
                    return nullCape;
                }
            }

            if (canDownloadFromServer()) {
                downloadNullCapeIfNeeded();
            }

            // May be null while the first download of null.png is still running.
            return getLocalNullCape();
        }

        if (!redownload) {
            String usernameKey = getUsernameKey(safeUsername);

            Identifier localCape = getLocalCape(usernameKey);
            if (localCape != null) {
                return localCape;
            }
        }

        if (canDownloadFromServer()) {
            downloadCapeIfNeededByUsername(safeUsername);
        } else {
            System.out.println("[Dreamcraft] Cape server unreachable. Using local cached cape/null cape only.");
        }

        String usernameKey = getUsernameKey(safeUsername);

        Identifier localCape = getLocalCape(usernameKey);
        if (localCape != null) {
            return localCape;
        }

        Identifier nullCape = getLocalNullCape();
        if (nullCape != null) {
            return nullCape;
        }

        // Neither file exists yet, so this queues the fallback download for a later call and
        // returns null now.
        if (canDownloadFromServer()) {
            downloadNullCapeIfNeeded();
        }

        return null;
    }

    public static Identifier getCapeLocation(String username) {
        return getCustomCape(username, null);
    }

    /**
     * Forces a fresh fetch: with the file deleted and both marks cleared, the download check sees
     * a missing file and skips the redownload-mode rules.
     */
    public static void refreshCape(String username) {
        if (username == null || username.isBlank()) {
            return;
        }

        String key = getUsernameKey(username);

        try {
            Files.deleteIfExists(getCapeFile(key));
        } catch (IOException e) {
            System.err.println("[Dreamcraft] Failed to clear cached cape for " + username);
        }

        CAPE_CACHE.remove(key);
        REDOWNLOADED_THIS_SESSION.remove(key);

        // Until this download finishes, lookups find no file and fall back to the null cape.
        downloadCapeIfNeededByUsername(username);
    }

    public static Identifier getCapeLocation(String username, String uuid) {
        return getCustomCape(username, uuid);
    }

    private static Path getCapeDir() {
        return FMLPaths.GAMEDIR.get().resolve("obrivia/capes");
    }

    /**
     * Lowercased and trimmed, so "Steve" and " steve " share steve.png and one cache entry.
     */
    private static String getUsernameKey(String username) {
        return username.trim().toLowerCase();
    }

    private static Path getCapeFile(String key) {
        return getCapeDir().resolve(key + ".png");
    }

    /**
     * Returns null without caching when the file is missing; computeIfAbsent also stores nothing
     * when loading fails, so the load is retried on the next call.
     */
    private static Identifier getLocalCape(String key) {
        Path file = getCapeFile(key);

        if (!Files.exists(file)) {
            return null;
        }

        // computeIfAbsent loads each key once, even if several threads ask at the same moment.
        return CAPE_CACHE.computeIfAbsent(key, k -> {
            try {
                Files.createDirectories(getCapeDir());
                return loadCapeTexture(file, k, "obrivia:capes/" + k);
            } catch (IOException e) {
                System.err.println("[Dreamcraft] Failed to load local cape for key: " + key);
                e.printStackTrace();
                return null;
            }
        });
    }

    private static Identifier getLocalNullCape() {
        Path file = getCapeFile(NULL_FILE_KEY);

        if (!Files.exists(file)) {
            return null;
        }

        return CAPE_CACHE.computeIfAbsent(NULL_CAPE_KEY, k -> {
            try {
                Files.createDirectories(getCapeDir());
                return loadCapeTexture(file, NULL_FILE_KEY, "obrivia:capes/null");
            } catch (IOException e) {
                System.err.println("[Dreamcraft] Failed to load local null cape");
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Decodes the file as APNG first, and only results with two or more frames become animated
     * textures, seeded with frame 0 and handed to CapeAnimator. Anything else is read as a plain
     * image. Loading again under the same Identifier replaces the CapeAnimator entry, or clears it
     * when the new file is static.
     */
    private static Identifier loadCapeTexture(Path file, String textureKey, String label) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        byte[] bytes = Files.readAllBytes(file);

        ApngDecoder.Result animation = null;
        try {
            animation = ApngDecoder.decode(bytes);
        } catch (Exception e) {
            // Undecodable APNG: fall back to reading it as a plain image.
            System.err.println("[Dreamcraft] Could not decode animated cape "
                    + file.getFileName() + ", showing first frame: " + e);
        }
        // A single-frame APNG is handled like a static image, so it goes through the plain reader.
        if (animation != null && animation.frames.size() < 2) {
            animation = null;
        }

        NativeImage image;
        if (animation != null) {
            image = new NativeImage(animation.width, animation.height, false);
            CapeAnimator.copyFrame(animation.frames.get(0), animation.width, animation.height, image);
        } else {
            try (InputStream in = new ByteArrayInputStream(bytes)) {
                image = NativeImage.read(in);
            }
        }

        DynamicTexture texture = new DynamicTexture(() -> label, image);
        // The path uses the file key, e.g. capes/steve for steve.png, so reloading the same key
        // reuses this Identifier.
        Identifier loc = Identifier.fromNamespaceAndPath("obrivia", "capes/" + textureKey);

        mc.getTextureManager().register(loc, texture);

        if (animation != null) {
            CapeAnimator.register(loc, texture, animation);
            System.out.println("[Dreamcraft] Animated cape " + file.getFileName()
                    + ": " + animation.frames.size() + " frames, "
                    + animation.width + "x" + animation.height);
        } else {
            // Stops CapeAnimator from advancing the texture this one replaces when an earlier file
            // under this Identifier was animated.
            CapeAnimator.unregister(loc);
        }

        return loc;
    }

    /**
     * Non-blocking availability check. For example, the first call at t=0 starts a ping and
     * returns false. If that ping answers 200, calls up to t=30 s return true without pinging. The
     * first call after that starts a new ping and still returns true until the ping answers.
     */
    private static boolean canDownloadFromServer() {
        long now = System.currentTimeMillis();

        if (now - lastServerCheckTime < SERVER_CHECK_INTERVAL_MS) {
            return serverAvailable;
        }

        synchronized (CapeManager.class) {
            // Rechecked inside the lock, so only one thread starts a ping per interval.
            now = System.currentTimeMillis();

            if (now - lastServerCheckTime < SERVER_CHECK_INTERVAL_MS) {
                return serverAvailable;
            }

            // Stamped before the ping runs, so a failed ping is not retried until the interval has
            // passed.
            lastServerCheckTime = now;

            // Runs off the calling thread, often the render thread, because the ping can block for
            // up to 2 s to connect plus 2 s to read. Callers get the last result until it answers.
            Thread thread = new Thread(() -> {
                serverAvailable = pingServer();

                if (!serverAvailable) {
                    System.out.println("[Dreamcraft] Server ping failed. Downloads temporarily disabled.");
                }
            }, "Dreamcraft-Cape-Server-Ping");

            thread.setDaemon(true);
            thread.start();

            // Returns the previous result, not this ping's; on the very first check that is false.
            return serverAvailable;
        }
    }

    private static boolean pingServer() {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(SERVER_PING_URL);
            connection = (HttpURLConnection) url.openConnection();

            // HEAD is much lighter than downloading a cape just to check reachability.
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "ObriVia-Capes-Client");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            connection.connect();

            int responseCode = connection.getResponseCode();

            // 2xx and 3xx count as up, and any exception, including a 2 s timeout, counts as down.
            return responseCode >= 200 && responseCode < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Skips when the file exists, unless redownload mode is on and this key has not yet been
     * fetched successfully this session. Example: with redownload on and steve.png present, the
     * first call fetches it and marks steve, and later calls return early.
     */
    private static void downloadCapeIfNeededByUsername(String username) {
        String key = getUsernameKey(username);
        Path file = getCapeFile(key);
        boolean redownload = ConfigHandler.shouldRedownload();

        if (Files.exists(file)) {
            if (!redownload) {
                return;
            }

            if (REDOWNLOADED_THIS_SESSION.contains(key)) {
                return;
            }
        }

        if (!canDownloadFromServer()) {
            return;
        }

        // add returns false when a download for this key is already running, which keeps one
        // thread per key.
        if (!DOWNLOADS_IN_PROGRESS.add(key)) {
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                // Rechecked on the worker thread, which may itself start the next ping once the
                // interval has passed.
                if (!canDownloadFromServer()) {
                    return;
                }

                Files.createDirectories(getCapeDir());

                // The URL uses the name as given, while the file uses the lowercased key.
                String url = USERNAME_CAPE_API + username + ".png";

                System.out.println("[Dreamcraft] Downloading username cape from: " + url);

                if (downloadToFile(url, file)) {
                    // Dropping the cache entry makes the next getLocalCape reload the texture from
                    // the new file.
                    CAPE_CACHE.remove(key);
                    REDOWNLOADED_THIS_SESSION.add(key);

                    System.out.println("[Dreamcraft] Saved username cape to " + file.toAbsolutePath());
                }
            } catch (Exception e) {
                System.err.println("[Dreamcraft] Failed to download username cape for " + username);
                e.printStackTrace();
            } finally {
                // Cleared on every outcome, including the early return, so a failed or non-200
                // download can be retried on a later lookup.
                DOWNLOADS_IN_PROGRESS.remove(key);
            }
        }, "Dreamcraft-Cape-Username-Downloader");

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same flow as the username download, keyed by NULL_CAPE_KEY and writing null.png.
     */
    private static void downloadNullCapeIfNeeded() {
        Path file = getCapeFile(NULL_FILE_KEY);
        boolean redownload = ConfigHandler.shouldRedownload();

        if (Files.exists(file)) {
            if (!redownload) {
                return;
            }

            if (REDOWNLOADED_THIS_SESSION.contains(NULL_CAPE_KEY)) {
                return;
            }
        }

        if (!canDownloadFromServer()) {
            return;
        }

        if (!DOWNLOADS_IN_PROGRESS.add(NULL_CAPE_KEY)) {
            return;
        }

        Thread thread = new Thread(() -> {
            try {
                if (!canDownloadFromServer()) {
                    return;
                }

                Files.createDirectories(getCapeDir());

                System.out.println("[Dreamcraft] Downloading null cape from: " + NULL_CAPE_API);

                if (downloadToFile(NULL_CAPE_API, file)) {
                    CAPE_CACHE.remove(NULL_CAPE_KEY);
                    REDOWNLOADED_THIS_SESSION.add(NULL_CAPE_KEY);

                    System.out.println("[Dreamcraft] Saved null cape to " + file.toAbsolutePath());
                }
            } catch (Exception e) {
                System.err.println("[Dreamcraft] Failed to download null cape");
                e.printStackTrace();
            } finally {
                DOWNLOADS_IN_PROGRESS.remove(NULL_CAPE_KEY);
            }
        }, "Dreamcraft-Null-Cape-Downloader");

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Accepts only HTTP 200, unlike the ping's 2xx–3xx range, and returns false for any other
     * status; I/O errors propagate to the calling thread's handler.
     */
    private static boolean downloadToFile(String urlString, Path targetFile) throws IOException {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "ObriVia-Capes-Client");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.out.println("[Dreamcraft] Cape download skipped, HTTP " + responseCode + ": " + urlString);
                return false;
            }

            // The body goes to a sibling file such as steve.png.tmp and is moved over the target
            // only after it is fully written, so the .png path changes only once the whole body
            // has arrived.
            Path tempFile = targetFile.resolveSibling(targetFile.getFileName() + ".tmp");

            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
