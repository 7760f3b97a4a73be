// Stand-in for the game client. Its constructor loads the mods (client dist) and opens the title
// screen; run() is the client thread, which ticks (queued tasks, then ClientTickEvent.Post) and
// renders a frame (RenderFrameEvent.Pre, then the screen's render state) 20 times a second. The
// GUI has a fixed size. click, drag and pressEscape are the player's input.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {

    /** A 1280x720 window at GUI scale 3. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    private final User user;
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(User user, Path gameDir) throws Exception {
        instance = this;
        this.user = user;
        FMLLoader.load(Dist.CLIENT, gameDir);
        gui.setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    /** Queues a task for the client thread's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public GuiGraphicsExtractor renderFrame() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (gui.screen() != null) {
            gui.screen().extractRenderState(graphics, 0, 0, 0f);
        }
        return graphics;
    }

    public void run() {
        while (running) {
            tick();
            renderFrame();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Presses the current screen's button with this label; false if there is none. */
    public boolean click(String label) {
        for (AbstractWidget widget : gui.screen().children()) {
            if (widget instanceof Button button && button.getMessage().getString().equals(label)) {
                button.onPress();
                return true;
            }
        }
        return false;
    }

    /** Drags horizontally across the current screen's first widget that is not a button. */
    public boolean drag(double dx) {
        for (AbstractWidget widget : gui.screen().children()) {
            if (!(widget instanceof Button)) {
                return widget.mouseDragged(new MouseButtonEvent(widget.getX(), widget.getY(), 0), dx, 0);
            }
        }
        return false;
    }

    public void pressEscape() {
        if (gui.screen() != null && gui.screen().shouldCloseOnEsc()) {
            gui.screen().onClose();
        }
    }

    /** The screen on display; setting one lays it out at the GUI size. */
    public static final class Gui {
        private Screen screen;

        public Screen screen() {
            return screen;
        }

        public void setScreen(Screen screen) {
            this.screen = screen;
            if (screen != null) {
                screen.init(GUI_WIDTH, GUI_HEIGHT);
            }
        }
    }
}
