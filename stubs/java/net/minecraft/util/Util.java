// Stand-in for the game's Util: the platform only prints the URI it would open.
package net.minecraft.util;

public final class Util {

    public static Platform getPlatform() {
        return Platform.DESKTOP;
    }

    public enum Platform {
        DESKTOP;

        public void openUri(String uri) {
            System.out.println("[Platform] open " + uri);
        }
    }

    private Util() {}
}
