package obrivia.main.api;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Questions to the mod's backend about the current user.
 */
public class ObriViaApi {

    private static final String USERNAME_CAPE_API = System.getProperty("obrivia.capesBackend", "https://capes.example") + "/api/capes/applied/";

    /**
     * Asks off the client thread whether the backend has an applied cape for the current user, and
     * hands the answer to the callback on the client thread. No user, no answer or any status but
     * 200 gives false.
     */
    public static void checkUserExists(Consumer<Boolean> callback) {
        Minecraft mc = Minecraft.getInstance();
        String username = (mc.getUser() != null) ? mc.getUser().getName() : null;

        Thread thread = new Thread(() -> {
            boolean exists = username != null && capeFound(username);
            mc.execute(() -> callback.accept(exists));
        }, "Dreamcraft-Account-Check");

        thread.setDaemon(true);
        thread.start();
    }

    private static boolean capeFound(String username) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(USERNAME_CAPE_API + username + ".png").openConnection();
            connection.setRequestProperty("User-Agent", "ObriVia-Capes-Client");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
