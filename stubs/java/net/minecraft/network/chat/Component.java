// Stand-in for the game's chat component: plain text; translatable keys resolve through a small
// English table holding the title screen's labels.
package net.minecraft.network.chat;

import java.util.Map;

public final class Component {

    private static final Map<String, String> ENGLISH = Map.of(
            "menu.quit", "Quit Game",
            "options.language", "Language...",
            "options.accessibility", "Accessibility...");

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component translatable(String key) {
        return new Component(ENGLISH.getOrDefault(key, key));
    }

    public static Component empty() {
        return new Component("");
    }

    public String getString() {
        return text;
    }
}
