/*
 * Runs after the title screen finishes its init. It finds the Quit, Language and Accessibility
 * buttons by comparing their labels with the translated strings. If both of the last two are
 * present, Accessibility moves directly above Language. It then adds a button that opens
 * CapesConfigScreen on the Quit row to the right of the centre column, with a player preview
 * widget stacked just above that button.
 */
package obrivia.main.mixin;

import obrivia.main.gui.CapesConfigScreen;
import obrivia.main.gui.playerrender.PlayerPreviewWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class MainMenuMixin {

    @Inject(method = "init", at = @At("RETURN"))
    private void addDreamcraftButton(CallbackInfo ci) {
        TitleScreen screen = (TitleScreen) (Object) this;

        // -1 marks that no Quit button was found; the fallback below then supplies a position.
        int quitGameY = -1;
        int buttonHeight = 20;
        Button languageButton = null;
        Button accessibilityButton = null;

        // Matching is by displayed text, so a button is found only if its label equals the current
        // translation of the key exactly.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button) {
                String text = button.getMessage().getString();

                if (text.equals(Component.translatable("menu.quit").getString())) {
                    quitGameY = button.getY();
                }
                if (text.equals(Component.translatable("options.language").getString())) {
                    languageButton = button;
                }
                if (text.equals(Component.translatable("options.accessibility").getString())) {
                    accessibilityButton = button;
                }
            }
        }

        // Fallback Quit row; for a screen height of 240 this gives 60 + 48 + 72 = 180.
        if (quitGameY == -1) quitGameY = screen.height / 4 + 48 + 72;

        if (accessibilityButton != null && languageButton != null) {
            int langY = languageButton.getY();
            int langX = languageButton.getX();

            // Places Accessibility one button height plus a 4-pixel gap above Language, at the
            // same x.
            accessibilityButton.setY(langY - (buttonHeight + 4));
            accessibilityButton.setX(langX);
        }

        int buttonWidth = 100;
        // Starts 104 pixels right of centre; for a width of 320 that is x 264.
        int xPos = (screen.width / 2) + 104;

        int previewScale = 43;
        // Preview height is (int)(1.8 * 43) = 77 plus 8, so 85; with the Quit row at 180 the
        // preview top is 180 - 4 - 85 = 91.
        int previewHeight = (int)(1.8f * previewScale) + 8;
        int gap = 4;
        int previewY = quitGameY - gap - previewHeight;

        // Opens the capes screen with the title screen as its parent, so Back returns here;
        // widgets are added through ScreenAccessor because addRenderableWidget is protected on
        // Screen.
        Button dreamcraftButton = Button.builder(Component.literal("Dreamcraft Capes"), b -> {
            Minecraft.getInstance().setScreenAndShow(new CapesConfigScreen(screen));
        }).bounds(xPos, quitGameY, buttonWidth, buttonHeight).build();
        ((ScreenAccessor) screen).invokeAddRenderableWidget(dreamcraftButton);

        PlayerPreviewWidget playerPreview = new PlayerPreviewWidget(xPos, previewY, buttonWidth, previewHeight, previewScale);
        ((ScreenAccessor) screen).invokeAddRenderableWidget(playerPreview);
    }
}
