// Stand-in for the game's title screen: only the vanilla buttons on its bottom row, which the mod
// looks for: Language (left), Quit Game, Accessibility (right).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {

    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int row = this.height / 4 + 48 + 84;
        addRenderableWidget(Button.builder(Component.translatable("options.language"), b -> {})
                .bounds(this.width / 2 - 124, row, 20, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> Minecraft.getInstance().stop())
                .bounds(this.width / 2 + 2, row, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("options.accessibility"), b -> {})
                .bounds(this.width / 2 + 104, row, 20, 20).build());
    }
}
