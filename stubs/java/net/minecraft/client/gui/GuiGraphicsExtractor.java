// Stand-in for the game's GUI render-state extractor: nothing is drawn; each element of a frame is
// recorded as one line of text. Colours are ARGB, and text with a zero alpha byte is invisible, so it
// is not recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {

    public final List<String> drawn = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0) {
            return;
        }
        drawn.add(String.format("text \"%s\" at %d,%d color %06X", text, x, y, color & 0xFFFFFF));
    }

    public void entity(AvatarRenderState state, int scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        drawn.add(String.format("entity %s skin %s cape %s elytra %s bodyRot %.1f scale %d in %d,%d-%d,%d",
                state.entityType, state.skin.body() == null ? null : state.skin.body().id(),
                state.skin.cape() == null ? null : state.skin.cape().id(),
                state.skin.elytra() == null ? null : state.skin.elytra().id(), state.bodyRot, scale, x0, y0, x1, y1));
    }
}
