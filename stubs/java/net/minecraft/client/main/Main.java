// Stand-in for the game's client launcher. Takes --username, --uuid and --gameDir as the real
// launcher passes them, starts the client thread, then reads typed commands from standard input,
// one a line, until EOF or quit. Each runs on the client thread and prints what it found:
//   frame              what the next frame draws
//   click <label>      press the current screen's button with that label
//   drag <dx>          drag the player preview by dx pixels
//   esc                press Escape
//   player <name>      the skin textures a player of that name gets
//   texture <ns:path>  a registered texture: size, uploads, pixel 0,0 of the last upload
//   wait <ms>          let the client run on
//   quit
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class Main {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String username = options.getOrDefault("--username", "Player");
        UUID uuid = options.containsKey("--uuid") ? UUID.fromString(options.get("--uuid")) : offlineUuid(username);
        Minecraft mc = new Minecraft(new User(username, uuid), Path.of(options.getOrDefault("--gameDir", ".")));
        new Thread(mc::run, "Render thread").start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (mc.isRunning() && (line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "wait" -> Thread.sleep(Long.parseLong(arg));
                    case "quit" -> mc.stop();
                    default -> System.out.println(CompletableFuture.supplyAsync(() -> command(mc, words[0], arg), mc::execute).join());
                }
            } catch (CompletionException | IllegalArgumentException e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        mc.stop();
    }

    static String command(Minecraft mc, String name, String arg) {
        switch (name) {
            case "frame" -> {
                String drawn = String.join("\n  ", mc.renderFrame().drawn);
                Screen screen = mc.gui.screen();
                return "screen " + (screen == null ? "none" : screen.getTitle().getString()) + "\n  " + drawn;
            }
            case "click" -> {
                return mc.click(arg) ? "clicked " + arg : "no button " + arg;
            }
            case "drag" -> {
                return mc.drag(Double.parseDouble(arg)) ? "dragged " + arg : "nothing to drag";
            }
            case "esc" -> {
                mc.pressEscape();
                return "esc";
            }
            case "player" -> {
                PlayerSkin skin = new AbstractClientPlayer(new GameProfile(offlineUuid(arg), arg)).getSkin();
                return "player " + arg + " skin " + id(skin.body()) + " cape " + id(skin.cape()) + " elytra " + id(skin.elytra());
            }
            case "texture" -> {
                String[] id = arg.split(":", 2);
                DynamicTexture texture = mc.getTextureManager().getTexture(Identifier.fromNamespaceAndPath(id[0], id[1]));
                return texture == null ? "no texture " + arg : "texture " + texture;
            }
            default -> {
                return "unknown command " + name;
            }
        }
    }

    private static Identifier id(ClientAsset.ResourceTexture texture) {
        return texture == null ? null : texture.id();
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
