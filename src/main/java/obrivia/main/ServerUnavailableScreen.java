/*
 * Full-screen notice shown when the cape backend is unreachable, explaining that locally cached
 * capes still show and offering buttons to open an invite link or continue. Closing it by button
 * or Esc restores the screen it was opened over.
 */
package obrivia.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public class ServerUnavailableScreen extends Screen {

    private static final String BACKEND_URL = "https://capes.example/";
    private static final String DISCORD_URL = "https://discord.gg/example";

    /**
     * Screen restored on close; BackendWarningHandler passes the title screen here.
     */
    private final Screen previousScreen;

    public ServerUnavailableScreen(Screen previousScreen) {
        super(Component.literal("Dreamcraft Capes Warning"));
        this.previousScreen = previousScreen;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int buttonY = this.height - 40;

        // Two 100-pixel buttons centered on centerX with a 4-pixel gap: the left one spans
        // centerX-102 to centerX-2, and the right one starts at centerX+2.
        this.addRenderableWidget(Button.builder(
                        Component.literal("Open Discord"),
                        button -> Util.getPlatform().openUri(DISCORD_URL)
                )
                .bounds(centerX - 102, buttonY, 100, 20)
                .build());

        this.addRenderableWidget(Button.builder(
                        Component.literal("Continue"),
                        button -> onClose()
                )
                .bounds(centerX + 2, buttonY, 100, 20)
                .build());
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(this.previousScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = 30;

        guiGraphics.centeredText(
                this.font,
                this.title,
                centerX,
                y,
                0xFFFF5555
        );

        y += 30;

        String[] lines = {
                "Hello, it appears that our backend server at",
                BACKEND_URL,
                "is unreachable right now.",
                "",
                "If you've already launched the game with our Capes mod before,",
                "your cape will still show up because it is cached locally.",
                "",
                "If you have not launched it before, your regular Minecraft cape",
                "will show up until the server is back online.",
                "",
                "Visit our Discord group for updates:",
                DISCORD_URL
        };

        for (String line : lines) {
            // Only the line equal to the invite link gets the highlight color, and the rest are
            // drawn in opaque white.
            int color = line.equals(DISCORD_URL) ? 0xFF55FFFF : 0xFFFFFFFF;

            guiGraphics.centeredText(
                    this.font,
                    line,
                    centerX,
                    y,
                    color
            );

            y += 12;
        }

        // Called after the text so that the base pass, which draws the buttons added in init,
        // lands on top.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc goes through onClose, which returns to the previous screen.
        return true;
    }
}
