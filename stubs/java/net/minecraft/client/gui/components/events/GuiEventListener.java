// Stand-in for the game's GUI input listener: only mouse dragging is used.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {

    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return false;
    }
}
