// Stand-in for the game's player render state: the fields the preview fills in.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState {
    public String entityType;
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public PlayerSkin skin;
    public float bodyRot;
    public float partialTick;
}
