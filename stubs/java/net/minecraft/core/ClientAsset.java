// Stand-in for the game's client asset: a texture named by its id and its texture path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {

    record ResourceTexture(Identifier id, Identifier texturePath) implements ClientAsset {
    }
}
