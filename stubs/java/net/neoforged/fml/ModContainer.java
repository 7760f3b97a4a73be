// Stand-in for NeoForge's mod container: handed to the mod's constructor; the mod uses none of
// its members.
package net.neoforged.fml;

public class ModContainer {
}
