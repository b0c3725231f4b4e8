// Stand-in for Forge's FMLPaths (stubs/): the game dir the stand-in server was started on, and its config/ folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    /** Set by the stand-in server when it starts. */
    public static Path gameDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
