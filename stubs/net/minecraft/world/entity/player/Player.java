// Stand-in for Minecraft's Player (stubs/): the type of a player event's entity.
package net.minecraft.world.entity.player;

public abstract class Player {
}
