// Stand-in for the dedicated server and its Forge loader (stubs/): loads the mod, posts its events,
// and logs in the players typed at its console as an offline-mode server does.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

public class MinecraftServer {
    private final List<Method> handlers = new ArrayList<>();

    /** Loads the mod from its jar (or classes folder) on the game dir, and posts ServerAboutToStartEvent. */
    public MinecraftServer(Path gameDir, Path modJar) throws Exception {
        FMLPaths.gameDir = gameDir.toAbsolutePath();
        ClassLoader loader = new URLClassLoader(new URL[] {modJar.toUri().toURL()}, getClass().getClassLoader());
        Path root = Files.isDirectory(modJar) ? modJar : FileSystems.newFileSystem(modJar).getPath("/");
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                classes.add(Class.forName(name, false, loader));
            }
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                c.getConstructor().newInstance();
            }
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Subscribers on the MOD bus are skipped entirely. Forge, by contrast, registers them
            // on the mod event bus.
            if (subscriber == null || subscriber.bus() != Mod.EventBusSubscriber.Bus.FORGE) {
                continue;
            }
            for (Method m : c.getMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())) {
                    handlers.add(m);
                }
            }
        }
        // ServerAboutToStartEvent is the only lifecycle event posted, and it is posted inside the
        // constructor. A real server also posts events such as ServerStartingEvent and
        // ServerStartedEvent, which never fire here.
        post(new ServerAboutToStartEvent());
    }

    private void post(Object event) throws Exception {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                handler.invoke(null, event);
            }
        }
    }

    /** Logs a player in under the offline UUID that an offline-mode server gives the name. */
    public void login(String name) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        System.out.println(name + " (" + uuid + ") logged in");
        post(new PlayerEvent.PlayerLoggedInEvent(new ServerPlayer(name, uuid)));
    }

    /** Arguments: the game dir and the mod jar. */
    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.level", "INFO");
        MinecraftServer server = new MinecraftServer(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Done. Type a player name to log in, or stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                server.login(line.trim());
            }
        }
    }
}
