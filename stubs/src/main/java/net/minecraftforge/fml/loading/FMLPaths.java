// Stand-in for Forge's FMLPaths: holds the game directory (config files live in its config folder).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public final class FMLPaths {
    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private FMLPaths() {
    }

    /** Host: the game directory, by default the current directory. */
    public static Path gameDir() {
        return gameDir;
    }

    /** Host: sets the game directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
