// Stand-in for the game's narration output: the stand-in has no narrator.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
