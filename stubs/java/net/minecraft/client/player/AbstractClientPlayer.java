// Stand-in for the game's client-side player: a profile whose skin comes from the skin manager.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer {

    private final GameProfile profile;

    public AbstractClientPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    public PlayerSkin getSkin() {
        return Minecraft.getInstance().getSkinManager().createLookup(profile, false).get();
    }
}
