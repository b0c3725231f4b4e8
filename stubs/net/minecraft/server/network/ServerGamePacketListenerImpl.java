// Stand-in for Minecraft's player connection (stubs/): a disconnect prints the player's name and the message.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Disconnects the player with the message. */
    public void m_9942_(Component reason) {
        System.out.println(player.m_7755_().getString() + " lost connection: " + reason.getString());
    }
}
