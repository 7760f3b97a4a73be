/*
 * Draws the local player's model inside the widget bounds, with the player's name centred above
 * it; dragging spins it. On each render pass it builds a profile from the logged-in user and asks
 * CustomSkinManager to fetch that user's skin. It then takes the vanilla skin lookup and overlays
 * the custom body texture and the CapeManager cape when either exists locally. The result is
 * written into one reused AvatarRenderState and submitted with the widget rectangle as the clip
 * area.
 */
package obrivia.main.gui.playerrender;

import com.mojang.authlib.GameProfile;

import obrivia.main.CapeManager;
import obrivia.main.skin.CustomSkinManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PlayerPreviewWidget extends AbstractWidget {
    /**
     * Added to 180 for bodyRot, so the initial body rotation is 360 degrees; each drag adds 2.5
     * degrees per pixel moved.
     */
    private float rotationYaw = 180f;
    /**
     * Model scale passed to the entity draw; the title-screen code supplies 43.
     */
    private final int scale;
    /**
     * A single state shared by all frames; fields that change each frame are overwritten in
     * render, the rest are fixed in the constructor.
     */
    private final AvatarRenderState renderState = new AvatarRenderState();

    public PlayerPreviewWidget(int x, int y, int width, int height, int scale) {
        super(x, y, width, height, Component.empty());
        this.scale = scale;

        this.renderState.entityType = EntityTypes.PLAYER;
        this.renderState.shadowPieces.clear();
        this.renderState.outlineColor = 0;

        // These box sizes feed the translation below: half of 1.8 is 0.9.
        this.renderState.boundingBoxWidth = 0.6f;
        this.renderState.boundingBoxHeight = 1.8f;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        String username = mc.getUser().getName();
        UUID uuid = mc.getUser().getProfileId();
        GameProfile profile = new GameProfile(uuid, username);

        // Called every frame, but downloadSkin returns early once the file exists, while a
        // download is running, or within 30 seconds of a failure.
        CustomSkinManager.downloadSkin(username, uuid.toString());

        PlayerSkin vanillaSkin = mc.getSkinManager().createLookup(profile, false).get();
        Identifier customSkin = CustomSkinManager.getLocalSkin(username);
        Identifier customCape = CapeManager.getCapeLocation(username);

        // The same identifier is used for both fields of the texture; with no local skin the body
        // slot is left empty.
        Optional<ClientAsset.ResourceTexture> bodyOpt = customSkin != null
                ? Optional.of(new ClientAsset.ResourceTexture(customSkin, customSkin))
                : Optional.empty();

        Optional<ClientAsset.ResourceTexture> capeOpt = customCape != null
                ? Optional.of(new ClientAsset.ResourceTexture(customCape, customCape))
                : Optional.empty();

        // Only the body and cape slots carry values; the other two patch entries are empty.
        PlayerSkin finalSkin = vanillaSkin.with(new PlayerSkin.Patch(
                bodyOpt,
                capeOpt,
                Optional.empty(),
                Optional.empty()
        ));

        AvatarRenderState state = this.renderState;
        state.skin = finalSkin;
        state.bodyRot = 180.0f + rotationYaw;
        state.partialTick = partialTick;

        // A half turn about Z, pi radians, applied to the model before drawing.
        Quaternionf rotation = new Quaternionf().rotateZ(3.1415927F);
        // Lifts the model by half its box height plus one sixteenth: 0.9 + 0.0625 = 0.9625.
        Vector3f translation = new Vector3f(0, state.boundingBoxHeight / 2.0f + 0.0625f, 0);

        guiGraphics.entity(
                state,
                this.scale,
                translation,
                rotation,
                null,
                this.getX(),
                this.getY(),
                this.getX() + this.width,
                this.getY() + this.height
        );

        Font font = mc.font;
        int textWidth = font.width(username);

        // Centres the name horizontally; with a 100-wide widget and a 40-wide name it starts 30
        // pixels in, drawn 10 pixels above the widget top, opaque white with shadow.
        guiGraphics.text(
                font,
                username,
                this.getX() + (this.width - textWidth) / 2,
                this.getY() - 10,
                0xFFFFFFFF,
                true
        );
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Horizontal drag distance turns the model; dx of 10 adds 25 degrees. Returning true marks
        // the drag as handled.
        rotationYaw += (float) dx * 2.5f;
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
