// Stand-in for NeoForge's paths: the game directory, set by the stand-in loader.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    Path path = Path.of(".").toAbsolutePath();

    public Path get() {
        return path;
    }
}
