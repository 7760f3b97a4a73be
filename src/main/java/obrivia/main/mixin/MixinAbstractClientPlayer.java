/*
 * Changes the skin result for every client-side player. After getSkin returns, it looks up a cape
 * by the player's name in CapeManager. When one exists, it swaps the return value for a copy of
 * the original skin patched with that texture, and otherwise leaves the result untouched.
 */
package obrivia.main.mixin;

import obrivia.main.CapeManager;

import java.util.Optional;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class MixinAbstractClientPlayer {

    @Inject(
            method = "getSkin",
            at = @At("RETURN"),
            cancellable = true
    )
    private void injectCustomCape(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        PlayerSkin originalSkin = cir.getReturnValue();

        // Keyed by the player's name string; a null result leaves the vanilla skin returned as is.
        Identifier customCape = CapeManager.getCapeLocation(player.getName().getString());

        if (customCape != null) {
            // The cape texture fills both the second and third patch slots, while the body and
            // last slots stay empty.
            PlayerSkin.Patch customPatch = new PlayerSkin.Patch(
                    Optional.empty(),
                    Optional.of(new ClientAsset.ResourceTexture(customCape, customCape)),
                    Optional.of(new ClientAsset.ResourceTexture(customCape, customCape)),
                    Optional.empty()
            );
            // Replacing the return value requires cancellable = true on the injection.
            cir.setReturnValue(originalSkin.with(customPatch));
        }
    }
}
