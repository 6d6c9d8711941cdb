// Stand-in for Minecraft's Player: a player entity with its game profile, and the respawn block check.
package net.minecraft.world.entity.player;

import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity {
    /** PERSISTED_NBT_TAG: the part of persistent data that survives death */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(profile.getId(), level);
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    /**
     * findRespawnPositionAndUseSpawnBlock: where a respawn at this bed or charged anchor would put
     * the player, or empty when the block there can no longer be used.
     */
    public static Optional<Vec3> m_36130_(ServerLevel level, BlockPos pos, float angle, boolean forced, boolean alive) {
        BlockState state = level.m_8055_(pos);
        boolean bed = state.m_60713_(Blocks.RED_BED) && level.m_6042_().bedWorks();
        boolean anchor = state.m_60713_(Blocks.f_50724_) && RespawnAnchorBlock.m_55850_(level)
                && state.<Integer>m_61143_(RespawnAnchorBlock.f_55833_) > 0;
        if (bed || anchor) {
            return Optional.of(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5));
        }
        if (forced && level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) {
            return Optional.of(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
        }
        return Optional.empty();
    }
}
