// Stand-in for Minecraft's ServerPlayer (stubs/): a player logged in to the stand-in server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** The player's connection. */
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private final String name;
    private final UUID uuid;

    public ServerPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** The player's name. */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** The player's UUID. */
    public UUID m_20148_() {
        return uuid;
    }
}
