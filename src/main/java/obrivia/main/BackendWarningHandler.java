/*
 * Shows a one-time warning when the cape backend can't be reached. Client ticks wait until the
 * title screen is open, then start a single background ping for the whole game run. A failed ping
 * hands control back to the client thread, which opens ServerUnavailableScreen over the title
 * screen. Two static flags, touched only on the client thread, keep the ping and the warning to
 * once each.
 */
package obrivia.main;

import java.net.HttpURLConnection;
import java.net.URL;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = ObriViaCapes.MODID, value = Dist.CLIENT)
public class BackendWarningHandler {

    /**
     * Base comes from the obrivia.capesBackend system property, and the trailing slash makes the
     * ping target the root path.
     */
    private static final String SERVER_PING_URL = System.getProperty("obrivia.capesBackend", "https://capes.example") + "/";

    private static boolean checkedThisSession = false;
    private static boolean warningShown = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.gui.screen() == null) {
            return;
        }

        if (!(mc.gui.screen() instanceof TitleScreen)) {
            return;
        }

        if (checkedThisSession) {
            return;
        }

        // Set before the thread starts, so later ticks on the title screen start no second ping,
        // even when this one fails.
        checkedThisSession = true;

        Thread thread = new Thread(() -> {
            boolean reachable = pingServer();

            if (!reachable) {
                mc.execute(() -> {
                    // Rechecked on the client thread because the ping can take up to 4 s, and the
                    // player may have left the title screen by then.
                    if (!warningShown && mc.gui.screen() instanceof TitleScreen) {
                        warningShown = true;
                        mc.gui.setScreen(new ServerUnavailableScreen(mc.gui.screen()));
                    }
                });
            }
        }, "Dreamcraft-Backend-Warning-Check");

        thread.setDaemon(true);
        thread.start();
    }

    private static boolean pingServer() {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(SERVER_PING_URL);
            connection = (HttpURLConnection) url.openConnection();

            // HEAD is lighter than downloading the root page.
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "ObriVia-Backend-Warning");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            connection.connect();

            int responseCode = connection.getResponseCode();

            // Any 2xx or 3xx status counts as reachable, while timeouts and other exceptions yield
            // false.
            return responseCode >= 200 && responseCode < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
