// Stand-in for Minecraft's ServerLevel: a server's level with its spawn point, biome search and attached capabilities.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private BlockPos sharedSpawn;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem) {
        super(dimension, stem.f_63975_().m_203334_(), stem.generator());
        this.server = server;
        this.sharedSpawn = new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        gatherCapabilities();
    }

    /** getServer */
    public MinecraftServer getServer() {
        return server;
    }

    /** players: the players in this level */
    public List<ServerPlayer> players() {
        return players;
    }

    /** getSharedSpawnPos: the world spawn */
    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    /** setDefaultSpawnPos (the angle is not kept here) */
    public void m_8733_(BlockPos pos, float angle) {
        sharedSpawn = pos.m_7949_();
    }

    /**
     * findClosestBiome3d: samples square rings of growing radius (every horizontalStep blocks),
     * each column from the bottom up every verticalStep blocks, and returns the first match.
     */
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> predicate, BlockPos center, int radius,
                                                  int horizontalStep, int verticalStep) {
        for (int r = 0; r <= radius; r += horizontalStep) {
            for (int dx = -r; dx <= r; dx += horizontalStep) {
                int dzStep = Math.abs(dx) == r ? horizontalStep : 2 * r;
                for (int dz = -r; dz <= r; dz += Math.max(dzStep, 1)) {
                    for (int y = m_141937_(); y < m_151558_(); y += verticalStep) {
                        BlockPos pos = new BlockPos(center.m_123341_() + dx, y, center.m_123343_() + dz);
                        Holder<Biome> biome = m_204166_(pos);
                        if (predicate.test(biome)) {
                            return Pair.of(pos, biome);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Saves the spawn point and the attached capabilities. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("SpawnPos", NbtUtils.m_129224_(sharedSpawn));
        tag.m_128365_("ForgeCaps", serializeCaps());
        return tag;
    }

    /** Loads what save wrote. */
    public void load(CompoundTag tag) {
        if (tag.m_128441_("SpawnPos")) {
            sharedSpawn = NbtUtils.m_129239_(tag.m_128469_("SpawnPos"));
        }
        deserializeCaps(tag.m_128469_("ForgeCaps"));
    }
}
