package net.fenrolin.spawnconfigurator.respawn;

/**
 * Represents the different modes of respawn handling.
 */
public enum RespawnMode {
    VANILLA_RESPAWN,    // Default vanilla respawn (bed, respawn anchor, etc.)
    CUSTOM_SPAWN,       // Custom spawn point from the mod
    END_RESPAWN         // Respawn handled for players whose respawn dimension is the End
}
