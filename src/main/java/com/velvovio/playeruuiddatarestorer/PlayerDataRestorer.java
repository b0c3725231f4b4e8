package com.velvovio.playeruuiddatarestorer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the restoration of a player's data when their offline UUID does not match their stored online UUID.
 */
@Mod.EventBusSubscriber(modid = PlayerUUIDDataRestorer.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerDataRestorer {
    public static final String MOD_ID = "playeruuiddatarestorer";
    private static final Logger LOGGER = LogManager.getLogger(PlayerDataRestorer.class);

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        // Use getName().getString() to obtain the player's name as a String.
        String playerName = serverPlayer.m_7755_().getString();
        String offlineUUID = serverPlayer.m_20148_().toString();

        LOGGER.info("PlayerDataRestorer: Player '{}' logged in. Offline UUID: {}", playerName, offlineUUID);

        Map<String, String> mapping = MappingFileManager.getMapping();
        if (!mapping.containsKey(playerName)) {
            LOGGER.info("PlayerDataRestorer: No mapping found for player '{}'. Mapping file is located at: {}", playerName, MappingFileManager.getMappingFilePath());
            return;
        }

        String storedOnlineUUID = mapping.get(playerName);
        LOGGER.info("PlayerDataRestorer: Found mapping for '{}': online UUID = {}", playerName, storedOnlineUUID);

        // If the offline UUID matches the online UUID, no restoration is needed.
        if (offlineUUID.equalsIgnoreCase(storedOnlineUUID)) {
            LOGGER.info("PlayerDataRestorer: Offline UUID matches stored online UUID for '{}'; no restoration needed.", playerName);
            return;
        }

        try {
            // The playerdata folder is located in the main world folder next to level.dat.
            File gameDir = FMLPaths.GAMEDIR.get().toFile();
            File worldFolder = new File(gameDir, "world"); // Adjust if you use a custom world name.
            File playerDataFolder = new File(worldFolder, "playerdata");

            File offlineFile = new File(playerDataFolder, offlineUUID + ".dat");
            // If an offline player file already exists, back it up.
            File backupFile = new File(playerDataFolder, offlineUUID + "-" + playerName + ".dat");
            File onlineFile = new File(playerDataFolder, storedOnlineUUID + ".dat");

            LOGGER.info("PlayerDataRestorer: offlineFile = {}", offlineFile.getAbsolutePath());
            LOGGER.info("PlayerDataRestorer: backupFile = {}", backupFile.getAbsolutePath());
            LOGGER.info("PlayerDataRestorer: onlineFile = {}", onlineFile.getAbsolutePath());

            // If the online file doesn't exist, assume no restoration is needed.
            if (!onlineFile.exists()) {
                LOGGER.info("PlayerDataRestorer: Online file '{}' does not exist; restoration not needed. Allowing player to join.", onlineFile.getName());
                return;
            }

            // Back up the offline file once before it gets replaced.
            if (offlineFile.exists() && !backupFile.exists()) {
                LOGGER.info("PlayerDataRestorer: Backing up offline file '{}' to '{}'.", offlineFile.getName(), backupFile.getName());
                if (!offlineFile.renameTo(backupFile)) {
                    LOGGER.error("PlayerDataRestorer: Failed to back up offline file '{}'.", offlineFile.getName());
                    return;
                }
            } else {
                LOGGER.debug("PlayerDataRestorer: Offline file '{}' not found or already backed up.", offlineFile.getName());
            }

            // Disconnect the player so the file can be restored before they rejoin.
            serverPlayer.f_8906_.m_9942_(Component.m_237113_("Your data is being restored. Please rejoin in a few seconds."));

            // Delay two seconds before moving the online file to the offline slot.
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                    if (!onlineFile.exists()) {
                        LOGGER.info("PlayerDataRestorer: Online file '{}' no longer exists; restoration skipped.", onlineFile.getName());
                        return;
                    }
                    File targetFile = new File(playerDataFolder, offlineUUID + ".dat");
                    LOGGER.info("PlayerDataRestorer: Attempting to move online file '{}' to '{}'.", onlineFile.getName(), targetFile.getName());
                    Files.move(onlineFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("PlayerDataRestorer: Restoration successful for player '{}'.", playerName);
                } catch (Exception ex) {
                    LOGGER.error("PlayerDataRestorer: Delayed restoration failed for player '{}'.", playerName, ex);
                }
            }).start();

        } catch (Exception e) {
            LOGGER.error("PlayerDataRestorer: Exception during restoration for player '{}'.", playerName, e);
        }
    }
}
