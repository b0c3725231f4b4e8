package com.velvovio.playeruuiddatarestorer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the mapping file (player_uuid_mapping.json) that associates player names with Minecraft online UUIDs.
 */
@Mod.EventBusSubscriber(modid = PlayerUUIDDataRestorer.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MappingFileManager {
    private static final Logger LOGGER = LogManager.getLogger(MappingFileManager.class);
    private static final Map<String, String> nameToUUIDMapping = Collections.synchronizedMap(new HashMap<>());
    private static File mappingFile;

    public static String getMappingFilePath() {
        return mappingFile.getAbsolutePath();
    }

    /**
     * Validates that a given string is a UUID.
     *
     * @param uuidStr the string to test
     * @return true if valid, false otherwise
     */
    private static boolean isValidUUID(String uuidStr) {
        try {
            UUID.fromString(uuidStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Determine the config directory (e.g. /config inside the game directory)
        File configDir = FMLPaths.CONFIGDIR.get().toFile();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        mappingFile = new File(configDir, "player_uuid_mapping.json");
        LOGGER.info("MappingFileManager: Mapping file will be saved to: {}", mappingFile.getAbsolutePath());

        // Attempt to load an existing mapping file, expecting a JSON object.
        if (mappingFile.exists()) {
            try (Reader reader = new FileReader(mappingFile)) {
                JsonElement element = JsonParser.parseReader(reader);
                if (element != null && element.isJsonObject()) {
                    Type type = new TypeToken<Map<String, String>>() {}.getType();
                    Map<String, String> existingMapping = new Gson().fromJson(element, type);
                    if (existingMapping != null) {
                        nameToUUIDMapping.putAll(existingMapping);
                        LOGGER.info("MappingFileManager: Loaded {} existing mapping entries from {}.",
                                existingMapping.size(), mappingFile.getAbsolutePath());
                    }
                } else {
                    LOGGER.warn("MappingFileManager: Mapping file is not in the expected JSON object format. Ignoring old mapping.");
                }
            } catch (IOException | JsonSyntaxException e) {
                LOGGER.error("MappingFileManager: Failed to load the existing mapping file due to an error. Resetting mapping.", e);
            }
        } else {
            // Create a new blank file if it doesn't exist
            try {
                if (mappingFile.createNewFile()) {
                    LOGGER.info("MappingFileManager: Created new mapping file at {}", mappingFile.getAbsolutePath());
                } else {
                    LOGGER.warn("MappingFileManager: Could not create mapping file at {}", mappingFile.getAbsolutePath());
                }
            } catch (IOException e) {
                LOGGER.error("MappingFileManager: IOException when attempting to create mapping file.", e);
            }
        }

        // Determine the game directory; the player files are in the world's playerdata folder.
        File gameDir = FMLPaths.GAMEDIR.get().toFile();
        File playerDataFolder = new File(new File(gameDir, "world"), "playerdata");
        LOGGER.info("MappingFileManager: Scanning playerdata folder at: {}", playerDataFolder.getAbsolutePath());

        // Do the network calls in a background thread so we don't block the main thread.
        new Thread(() -> {
            try {
                if (!playerDataFolder.exists() || !playerDataFolder.isDirectory()) {
                    LOGGER.warn("MappingFileManager: playerdata folder not found!");
                    return;
                }

                File[] files = playerDataFolder.listFiles((dir, name) -> name.endsWith(".dat"));
                if (files == null) {
                    LOGGER.warn("MappingFileManager: Could not list files in playerdata folder.");
                    return;
                }

                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                int count = 0;
                // Iterate over each .dat file
                for (File file : files) {
                    String fileName = file.getName();
                    // Remove the ".dat" extension to get the derived UUID string.
                    String derivedUUID = fileName.substring(0, fileName.length() - 4);

                    // Only process files that represent a valid Minecraft UUID.
                    if (!isValidUUID(derivedUUID)) {
                        LOGGER.warn("MappingFileManager: Skipping file '{}' (invalid UUID: {})", fileName, derivedUUID);
                        continue;
                    }

                    LOGGER.info("MappingFileManager: Processing file '{}' (UUID: {})", fileName, derivedUUID);

                    try {
                        // Build the URL using the derived UUID.
                        String lookupUrl = System.getProperty("playeruuiddatarestorer.lookupUrl", "https://api.minecraftservices.com/minecraft/profile/lookup/") + derivedUUID;
                        HttpURLConnection connection = (HttpURLConnection) new URL(lookupUrl).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestMethod("GET");

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                                StringBuilder response = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    response.append(line);
                                }
                                JsonElement element = JsonParser.parseString(response.toString());
                                if (element != null && element.isJsonObject()) {
                                    processProfileJson(element.getAsJsonObject(), gson, derivedUUID);
                                    count++;
                                } else if (element != null && element.isJsonArray()) {
                                    JsonArray array = element.getAsJsonArray();
                                    if (array.size() > 0) {
                                        processProfileJson(array.get(0).getAsJsonObject(), gson, derivedUUID);
                                        count++;
                                    } else {
                                        LOGGER.warn("MappingFileManager: Unexpected response format for UUID '{}'.", derivedUUID);
                                    }
                                } else {
                                    LOGGER.warn("MappingFileManager: Unexpected response format for UUID '{}'.", derivedUUID);
                                }
                            }
                        } else {
                            LOGGER.warn("MappingFileManager: Received HTTP {} for UUID lookup '{}'", responseCode, derivedUUID);
                        }
                    } catch (IOException e) {
                        LOGGER.warn("MappingFileManager: UUID lookup '{}' failed; skipping.", derivedUUID, e);
                    }
                }
                LOGGER.info("MappingFileManager: Completed mapping for {} files.", count);
                // Save the updated mapping file.
                saveMapping();
            } catch (Exception e) {
                LOGGER.error("MappingFileManager: Exception while scanning playerdata folder.", e);
            }
        }).start();
    }

    /**
     * Processes the JSON returned from the online lookup and updates the mapping if needed.
     *
     * @param json         the JSON object from the lookup response
     * @param gson         the Gson instance (if needed)
     * @param derivedUUID  the UUID derived from the file name
     */
    private static void processProfileJson(JsonObject json, Gson gson, String derivedUUID) {
        // Expect at least a "name" and "id" field.
        if (json.has("name") && json.has("id")) {
            String name = json.get("name").getAsString();
            // The service gives the id without dashes; the player files are named by the dashed form.
            String onlineUUID = json.get("id").getAsString()
                    .replaceFirst("^(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})$", "$1-$2-$3-$4-$5");

            if (nameToUUIDMapping.containsKey(name)) {
                if (nameToUUIDMapping.get(name).equals(onlineUUID)) {
                    LOGGER.info("MappingFileManager: Mapping for '{}' is unchanged ({}); skipping update.", name, onlineUUID);
                    return;
                }
                LOGGER.info("MappingFileManager: Updating mapping for '{}' from '{}' to '{}'.",
                        name, nameToUUIDMapping.get(name), onlineUUID);
            } else {
                LOGGER.info("MappingFileManager: Adding mapping: '{}' -> '{}'.", name, onlineUUID);
            }
            nameToUUIDMapping.put(name, onlineUUID);
        } else {
            LOGGER.warn("MappingFileManager: Response for UUID '{}' lacks expected fields; skipping.", derivedUUID);
        }
    }

    /**
     * Saves the current mapping (name to online UUID) to the JSON file.
     */
    public static void saveMapping() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (FileWriter writer = new FileWriter(mappingFile)) {
            gson.toJson(nameToUUIDMapping, writer);
            LOGGER.info("MappingFileManager: Mapping saved to file: {}", mappingFile.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error("MappingFileManager: Failed to save mapping file.", e);
        }
    }

    /**
     * Returns the current mapping.
     *
     * @return a map of player name to online UUID.
     */
    public static Map<String, String> getMapping() {
        return nameToUUIDMapping;
    }
}
