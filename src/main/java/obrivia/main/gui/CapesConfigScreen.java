/*
 * A settings screen of four stacked buttons that returns to the screen it was opened from. One
 * button flips the redownload flag in ConfigHandler. One asks CapeManager to refresh the current
 * user's cape. One asks ObriViaApi whether the account exists and shows the answer. The last goes
 * back to the parent. The refresh and check buttons disable themselves while they work, and
 * short-lived threads post their label resets back to the client thread with Minecraft.execute.
 */
package obrivia.main.gui;

import obrivia.main.CapeManager;
import obrivia.main.api.ObriViaApi;
import obrivia.main.config.ConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CapesConfigScreen extends Screen {

    /**
     * Screen that the Back button restores, held from construction so the settings screen can
     * return to whichever screen opened it.
     */
    private final Screen parent;
    /**
     * Held in a field rather than a local because the click lambda refers to the button itself,
     * and a local could not be named inside its own initializer; the field is assigned before any
     * click can happen.
     */
    private Button checkButton;

    public CapesConfigScreen(Screen parent) {
        super(Component.literal("Dreamcraft Network Capes"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // All four buttons are 200 by 20, centred, and spaced 30 pixels apart from a third of the
        // height down; for a height of 240 they sit at y 80, 110, 140 and 170.
        int buttonY = this.height / 3;

        // Redownload Toggle Button
        boolean currentSetting = ConfigHandler.shouldRedownload();
        String toggleLabel = "Redownload: " + (currentSetting ? "ON" : "OFF");
        Button toggleButton = Button.builder(Component.literal(toggleLabel), button -> {
            // Re-reads the stored setting on every click instead of using currentSetting, so
            // repeated clicks keep alternating even though that local was captured only once at
            // init.
            boolean newSetting = !ConfigHandler.shouldRedownload();
            ConfigHandler.setRedownload(newSetting);
            button.setMessage(Component.literal("Redownload: " + (newSetting ? "ON" : "OFF")));
        }).bounds(this.width / 2 - 100, buttonY, 200, 20).build();
        this.addRenderableWidget(toggleButton);

        Button updateButton = Button.builder(Component.literal("Update Cape"), button -> {
            Minecraft mc = Minecraft.getInstance();
            // Username becomes null when the client has no user, and the null is passed on to
            // refreshCape unchanged.
            String username = (mc.getUser() != null) ? mc.getUser().getName() : null;

            // Disabling first keeps further clicks from starting more refreshes during the roughly
            // 4.5-second cycle that follows.
            button.active = false;
            button.setMessage(Component.literal("Updating..."));

            CapeManager.refreshCape(username);

            // The sleeps run off the client thread so the screen keeps rendering, and each label
            // change is posted back through execute. The text shown after 2.5 seconds depends only
            // on whether username was null.
            new Thread(() -> {
                try {
                    Thread.sleep(2500);
                    Minecraft.getInstance().execute(() ->
                            button.setMessage(Component.literal(username == null ?
                                    "§cNo User" : "§aCape Updated!"))
                    );

                    Thread.sleep(2000);

                    Minecraft.getInstance().execute(() -> {
                        button.setMessage(Component.literal("Update Cape"));
                        button.active = true;
                    });
                } catch (InterruptedException ignored) {}
            }).start();
        }).bounds(this.width / 2 - 100, buttonY + 30, 200, 20).build();
        this.addRenderableWidget(updateButton);

        // Check Account Status
        this.checkButton = Button.builder(Component.literal("Check Account Status"), button -> {
            checkButton.active = false;
            checkButton.setMessage(Component.literal("Checking..."));

            // Receives a boolean; true shows the found message, false the not-found message, and
            // in either case a 3-second reset thread starts.
            ObriViaApi.checkUserExists(exists -> {
                if (exists) {
                    checkButton.setMessage(Component.literal("§aUser Account & Cape Found!"));
                } else {
                    checkButton.setMessage(Component.literal("§cUser Account Not Found & or No Cape Found"));
                }

                new Thread(() -> {
                    try {
                        Thread.sleep(3000);
                        Minecraft.getInstance().execute(() -> {
                            checkButton.setMessage(Component.literal("Check Account Status"));
                            checkButton.active = true;
                        });
                    } catch (InterruptedException ignored) {}
                }).start();
            });
        }).bounds(this.width / 2 - 100, buttonY + 60, 200, 20).build();
        this.addRenderableWidget(checkButton);

        // Back Button
        Button backButton = Button.builder(Component.literal("Back"), button -> {
            // Reopens the screen passed to the constructor.
            Minecraft.getInstance().setScreenAndShow(this.parent);
        }).bounds(this.width / 2 - 100, buttonY + 90, 200, 20).build();
        this.addRenderableWidget(backButton);
    }
}
