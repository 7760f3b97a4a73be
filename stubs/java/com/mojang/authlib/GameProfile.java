// Stand-in for the game's account profile (not the real authlib): an id and a name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
