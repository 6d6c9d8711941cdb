// Stand-in for Minecraft's ServerPlayerGameMode: a player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final GameType gameType;

    public ServerPlayerGameMode(GameType gameType) {
        this.gameType = gameType;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return gameType;
    }
}
