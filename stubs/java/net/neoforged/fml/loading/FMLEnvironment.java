// Stand-in for NeoForge's environment: the dist, set by the stand-in loader.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {

    static Dist dist = Dist.CLIENT;

    public static Dist getDist() {
        return dist;
    }

    private FMLEnvironment() {}
}
