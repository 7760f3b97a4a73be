/*
 * Mod entry point that turns on the client features. On a dedicated server the constructor returns
 * before loading config or adding listeners. On a client it loads the config and calls
 * CapeAnimator.update before each rendered frame, which drives animated capes.
 */
package obrivia.main;

import com.mojang.logging.LogUtils;

import obrivia.main.config.ConfigHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(ObriViaCapes.MODID)
public class ObriViaCapes {

    public static final String MODID = "dreamcraftnetworkcapes";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ObriViaCapes(IEventBus modEventBus, ModContainer modContainer) {

        if (FMLEnvironment.getDist().isDedicatedServer()) {
            LOGGER.info("Dreamcraft Capes: Server detected. Disabling client-side features.");
            return;
        }
        ConfigHandler.loadConfig();
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre event) -> CapeAnimator.update());
        LOGGER.info("Dreamcraft Capes: Client detected. Loading capes with config...");
    }
}
