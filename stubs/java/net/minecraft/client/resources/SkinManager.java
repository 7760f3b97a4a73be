// Stand-in for the game's skin manager: every profile gets the default wide Steve skin, no cape.
package net.minecraft.client.resources;

import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {

    private static final Identifier STEVE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve");

    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        return () -> new PlayerSkin(new ClientAsset.ResourceTexture(STEVE, STEVE), null, null, "wide");
    }
}
