/*
 * Registers the mod with Forge under MOD_ID, which both event-subscriber classes name in their
 * annotations, and prints a message when constructed.
 */
package com.velvovio.playeruuiddatarestorer;

import net.minecraftforge.fml.common.Mod;

@Mod(PlayerUUIDDataRestorer.MOD_ID)
public class PlayerUUIDDataRestorer {

    public static final String MOD_ID = "playeruuiddatarestorer";

    public PlayerUUIDDataRestorer() {
        System.out.println("PlayerUUIDDataRestorer mod has been loaded.");
    }
}
