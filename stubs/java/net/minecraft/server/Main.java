// Stand-in for the dedicated server's launcher: loads the mods with the dedicated-server dist
// from --gameDir, then stops.
package net.minecraft.server;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

public class Main {

    public static void main(String[] args) throws Exception {
        Path gameDir = args.length >= 2 && args[0].equals("--gameDir") ? Path.of(args[1]) : Path.of(".");
        FMLLoader.load(Dist.DEDICATED_SERVER, gameDir);
        System.out.println("Dedicated server stand-in: mods loaded, stopping.");
    }
}
