// Stand-in for the game's entity types: the player, named.
package net.minecraft.world.entity;

public final class EntityTypes {

    public static final String PLAYER = "minecraft:player";

    private EntityTypes() {}
}
