/*
 * These tests load the mod from target/classes into the local MinecraftServer class and drive it
 * through the server-start event and player logins, each test on its own temporary game dir. A
 * single profile-lookup HTTP server is started once for the whole class, and its base URL reaches
 * the mod through a system property. run captures everything printed, so tests can check the mod's
 * load message and kick messages. The mapping file and restored player files can appear only some
 * time after run returns, so tests poll for them rather than checking once.
 */
package com.velvovio.playeruuiddatarestorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import lookup.ProfileLookupServer;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's jobs, run by the stand-in server as the host runs them, on a game dir of each test's own. */
class PlayerUUIDDataRestorerTest {
    private static final String ALICE = "647e8b1f-54c9-49d5-9289-4ac3abff2fcc";
    private static final String BOB = "fa742e01-4856-406e-99a9-2975f600eb77";
    private static final String UNKNOWN = "10f44447-197e-4ac2-abaa-db53d4dbd8c9";
    private static final String MAPPING = "config/player_uuid_mapping.json";
    private static final String DATA = "world/playerdata/";
    private static final String LOOKUP = "playeruuiddatarestorer.lookupUrl";
    /**
     * The connection's disconnect prints the player name, then " lost connection: ", then the
     * message. The leading space lets "Alice" + KICK match that whole line.
     */
    private static final String KICK = " lost connection: Your data is being restored. Please rejoin in a few seconds.";

    /**
     * This field is shared by every test and is not stopped here; the flaky-lookup test adds a
     * context to it and then removes it.
     */
    private static HttpServer lookup;

    @TempDir
    Path game;

    @BeforeAll
    static void startProfileLookup(@TempDir Path dir) throws IOException {
        // UNKNOWN is not listed in the profiles file, so a lookup of it gets a 404.
        Path profiles = Files.writeString(dir.resolve("profiles.txt"), ALICE + " Alice\n" + BOB + " Bob\n");
        lookup = ProfileLookupServer.start(profiles, 0);
        // The trailing slash lets a UUID be appended directly to this base URL.
        System.setProperty(LOOKUP, "http://127.0.0.1:" + lookup.getAddress().getPort() + "/");
    }

    /** Starts a server with the mod on the game dir, logs the players in, and returns what was printed. */
    private String run(String... players) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each println into the buffer at once. The finally block restores the
        // console even when loading or a login throws.
        System.setOut(new PrintStream(out, true));
        try {
            MinecraftServer server = new MinecraftServer(game, Path.of("target", "classes"));
            for (String player : players) {
                server.login(player);
            }
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    private void write(String file, String text) throws IOException {
        Files.createDirectories(game.resolve(file).getParent());
        Files.writeString(game.resolve(file), text);
    }

    private String read(String file) throws IOException {
        return Files.readString(game.resolve(file));
    }

    private static String offline(String name) {
        // This builds the same name-based UUID the server gives at login, so tests can name the
        // file slot a player logs in under.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Waits for the saved mapping file to become a JSON object of these pairs, and checks that it did. */
    private void assertMappingBecomes(Map<String, String> pairs) throws Exception {
        JsonElement expected = new Gson().toJsonTree(pairs);
        JsonElement saved = null;
        // The loop polls up to 100 times at 100 ms, about 10 s in all. JsonElement equality
        // compares structure, so key order in the saved file does not matter.
        for (int i = 0; i < 100 && !expected.equals(saved); i++) {
            Thread.sleep(100);
            try {
                saved = JsonParser.parseString(read(MAPPING));
            } catch (JsonParseException e) {
                // A half-written or unparsable file counts as not matching yet, and the loop keeps
                // waiting.
                saved = null;
            }
        }
        assertEquals(expected, saved);
    }

    @Test
    void modLoadsAndCreatesTheMappingFile() throws Exception {
        assertTrue(run().contains("PlayerUUIDDataRestorer mod has been loaded."));
        assertTrue(Files.exists(game.resolve(MAPPING)));
    }

    @Test
    void loginRestoresTheOnlineFileIntoTheOfflineSlot() throws Exception {
        String slot = DATA + offline("Alice") + ".dat";
        // Alice is mapped to her online UUID. Both her online file and her offline-slot file
        // exist.
        write(MAPPING, "{\"Alice\": \"" + ALICE + "\"}");
        write(DATA + ALICE + ".dat", "online");
        write(slot, "offline");

        String out = run("Alice");
        assertEquals("offline", read(DATA + offline("Alice") + "-Alice.dat"));
        assertTrue(out.contains("Alice" + KICK), out);
        // Right after login the slot is already emptied and the old file backed up, but the online
        // data arrives later. The loop waits up to 50 × 100 ms for it.
        assertFalse(Files.exists(game.resolve(slot)));
        for (int i = 0; i < 50 && !Files.exists(game.resolve(slot)); i++) {
            Thread.sleep(100);
        }
        assertEquals("online", read(slot));
        assertFalse(Files.exists(game.resolve(DATA + ALICE + ".dat")));
    }

    @Test
    void loginLeavesFilesAloneWithoutAMappingAnOnlineFileOrWithTheOfflineUuid() throws Exception {
        String slot = DATA + offline("Dave") + ".dat";
        Path root = game;
        // There are three cases: an empty mapping, a mapping to Dave's own offline UUID, and a
        // mapping to BOB, whose file does not exist because only UNKNOWN's does. Each case gets a
        // fresh subfolder so files left by one case cannot affect the next. The mapping text is
        // the assertion message, which shows which case failed.
        for (String mapping : new String[] {"{}", "{\"Dave\": \"" + offline("Dave") + "\"}", "{\"Dave\": \"" + BOB + "\"}"}) {
            game = Files.createTempDirectory(root, "game");
            write(MAPPING, mapping);
            write(DATA + UNKNOWN + ".dat", "online");
            write(slot, "offline");

            String out = run("Dave");
            assertFalse(out.contains(KICK), mapping);
            assertEquals("offline", read(slot), mapping);
            assertFalse(Files.exists(game.resolve(DATA + offline("Dave") + "-Dave.dat")), mapping);
        }
    }

    @Test
    void serverStartMapsTheLookedUpNamesOfTheWorldsPlayerFiles() throws Exception {
        String carol = offline("Carol");
        // The stored Alice entry is wrong and must be replaced by the looked-up UUID. Carol has no
        // world file but is expected to stay. The UNKNOWN file (404) and the ALICE-Alice backup
        // file add no entry.
        write(MAPPING, "{\"Alice\": \"" + UNKNOWN + "\", \"Carol\": \"" + carol + "\"}");
        for (String file : new String[] {ALICE, BOB, UNKNOWN, ALICE + "-Alice"}) {
            write(DATA + file + ".dat", "data");
        }
        run();
        assertMappingBecomes(Map.of("Alice", ALICE, "Bob", BOB, "Carol", carol));
    }

    @Test
    void serverStartMapsTheOtherFilesWhenALookupFails() throws Exception {
        // Lookups under /flaky/ drop the connection for UNKNOWN and are sent on to the service for the others.
        lookup.createContext("/flaky/", exchange -> {
            // For a path like /flaky/<uuid>, this leaves /<uuid>. That value is sent as a 307
            // Location, so the retry is answered by the root context. For UNKNOWN, the exchange is
            // closed with no response, which drops the connection.
            String uuid = exchange.getRequestURI().getPath().substring("/flaky".length());
            if (!uuid.endsWith(UNKNOWN)) {
                exchange.getResponseHeaders().add("Location", uuid);
                exchange.sendResponseHeaders(307, -1);
            }
            exchange.close();
        });
        String base = System.getProperty(LOOKUP);
        System.setProperty(LOOKUP, base + "flaky/");
        try {
            for (String file : new String[] {ALICE, UNKNOWN, BOB}) {
                write(DATA + file + ".dat", "data");
            }
            run();
            assertMappingBecomes(Map.of("Alice", ALICE, "Bob", BOB));
        } finally {
            // Restoring the property and removing the context keeps the shared lookup server
            // unchanged for the other tests.
            System.setProperty(LOOKUP, base);
            lookup.removeContext("/flaky/");
        }
    }

    @Test
    void serverStartIgnoresAMappingThatIsNoObjectAndKeepsItWithoutWorldPlayerFiles() throws Exception {
        // A JSON array is not an object, so the mapping is expected to be rebuilt from the world's
        // player files alone.
        write(MAPPING, "[\"Carol\"]");
        write(DATA + BOB + ".dat", "data");
        run();
        assertMappingBecomes(Map.of("Bob", BOB));

        game = Files.createTempDirectory(game, "game");
        String mapping = "{\"Carol\": \"" + UNKNOWN + "\"}";
        write(MAPPING, mapping);
        // This file sits outside world/playerdata, so this game dir has no world player files. The
        // mapping text must then stay exactly as written. Nothing signals completion, so the test
        // sleeps a fixed second before comparing.
        write("playerdata/" + BOB + ".dat", "data");
        run();
        Thread.sleep(1000);
        assertEquals(mapping, read(MAPPING));
    }
}
