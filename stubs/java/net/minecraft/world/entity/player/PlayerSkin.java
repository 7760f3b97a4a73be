// Stand-in for the game's player skin: body, cape and elytra textures and the model; with()
// takes each part that a patch holds and keeps the rest.
package net.minecraft.world.entity.player;

import java.util.Optional;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape,
                         ClientAsset.ResourceTexture elytra, String model) {

    public PlayerSkin with(Patch patch) {
        return new PlayerSkin(patch.body().orElse(body), patch.cape().orElse(cape),
                patch.elytra().orElse(elytra), patch.model().orElse(model));
    }

    public record Patch(Optional<ClientAsset.ResourceTexture> body, Optional<ClientAsset.ResourceTexture> cape,
                        Optional<ClientAsset.ResourceTexture> elytra, Optional<String> model) {
    }
}
