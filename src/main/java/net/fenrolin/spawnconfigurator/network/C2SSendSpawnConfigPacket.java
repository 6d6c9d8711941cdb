/*
 * Carries a client's chosen dimension and biome to the server and applies them to the world-wide
 * spawn configuration. The two ResourceLocations are written and read in the same order, dimension
 * then biome, so encode and the buffer constructor must stay in step. On the server the handler
 * checks the sender and stores the choice in the spawn config capability on the Overworld. It then
 * searches the chosen biome for a spawn block. On a player's first configuration it also sets the
 * world spawn, may move the player to a waiting dimension, and triggers a teleport check.
 */
package net.fenrolin.spawnconfigurator.network;

import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.network.NetworkEvent;
import net.fenrolin.spawnconfigurator.SpawnConfigurator;
import net.fenrolin.spawnconfigurator.capability.CapabilityEvents;
import net.fenrolin.spawnconfigurator.capability.ISpawnConfigCapability;
import net.fenrolin.spawnconfigurator.event.PlayerSpawnHandler;
import net.fenrolin.spawnconfigurator.world.WaitingDimensionManager;

import org.slf4j.Logger;

public class C2SSendSpawnConfigPacket {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ResourceLocation dimensionRL;
    private final ResourceLocation biomeRL;

    public C2SSendSpawnConfigPacket(ResourceLocation dimension, ResourceLocation biome) {
        this.dimensionRL = dimension;
        this.biomeRL = biome;
    }

    /**
     * Reads the dimension first and the biome second, matching the order in which encode writes
     * them; changing the order on only one side would swap the two values.
     */
    public C2SSendSpawnConfigPacket(FriendlyByteBuf buf) {
        this.dimensionRL = buf.m_130281_();
        this.biomeRL = buf.m_130281_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimensionRL);
        buf.m_130085_(biomeRL);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The work is queued rather than run on the network thread, so the capability and level
        // changes happen on the server's main thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                LOGGER.error("C2S Handler: No player associated with packet! Possible connection issue.");
                return;
            }
            // Only the world's owner, whom the server asks at login, may set the world's spawn.
            if (!player.m_20194_().m_7779_(player.m_36316_())) {
                LOGGER.warn("C2S Handler: {} does not own this world; spawn config ignored.", player.m_36316_().getName());
                return;
            }

            LOGGER.info("C2S Handler: Received spawn config from client {}: Dimension '{}', Biome '{}'",
                    player.m_36316_().getName(), this.dimensionRL, this.biomeRL);

            // Get capability (always store on Overworld)
            ServerLevel overworldForCapability = player.f_8924_.m_129880_(Level.f_46428_);
            if (overworldForCapability == null) {
                LOGGER.error("C2S Handler: Overworld is null! Cannot get capability for player {}.",
                        player.m_36316_().getName());
                return;
            }

            // The capability is attached to the Overworld level, not to the player, so one stored
            // choice is shared by every player; RespawnStateManager reads it from the same place.
            LazyOptional<ISpawnConfigCapability> capOpt = overworldForCapability.getCapability(CapabilityEvents.SPAWN_CONFIG_CAPABILITY);
            if (!capOpt.isPresent()) {
                LOGGER.error("C2S Handler: Capability not found on Overworld for player {}! Cannot store spawn config.",
                        player.m_36316_().getName());
                return;
            }

            // isPresent was checked just above, so orElseThrow is expected to return the value
            // here.
            ISpawnConfigCapability cap = capOpt.orElseThrow(AssertionError::new);

            if (this.dimensionRL != null && this.biomeRL != null) {
                // Update Capability
                cap.setSelectedDimension(this.dimensionRL);
                cap.setSelectedBiome(this.biomeRL);

                // Clear previous spawn point since we're choosing a new location
                cap.setExactSpawnPoint(null);
                // Clearing the exact point and the applied flag first means that if the biome
                // search below fails, RespawnStateManager.beginRespawn will not reuse the old
                // point, because its stored-spawn branch needs both a point and this flag.
                cap.setSpawnConfigAppliedToWorld(false);

                LOGGER.info("C2S Handler: Stored dimension '{}' and biome '{}' in capability for player {}.",
                        this.dimensionRL, this.biomeRL, player.m_36316_().getName());

                // Skip world modifications on client side
                if (!player.m_9236_().m_5776_() && !player.m_20194_().m_7035_()) {
                    // Check if this is the first login
                    CompoundTag playerData = player.getPersistentData();
                    // A player counts as configuring for the first time unless the persisted
                    // sub-tag exists and its FIRST_SPAWN_TAG lookup returns true; a missing
                    // sub-tag leaves this true.
                    boolean isFirstWorldConfig = true;

                    if (playerData.m_128441_(Player.PERSISTED_NBT_TAG)) {
                        CompoundTag persistentData = playerData.m_128469_(Player.PERSISTED_NBT_TAG);
                        if (persistentData.m_128471_(SpawnConfigurator.FIRST_SPAWN_TAG)) {
                            isFirstWorldConfig = false;
                        }
                    }

                    // ALWAYS perform spawn configuration to world - for both first and subsequent logins
                    Optional<ResourceKey<Level>> optLevelKey = PlayerSpawnHandler.findLevelKeyForDimensionType(player.m_20194_(), this.dimensionRL);

                    // If no level key matches the dimension, nothing more is stored and the
                    // capability keeps the cleared point and false flag, yet the
                    // first-configuration steps below still run.
                    if (optLevelKey.isPresent()) {
                        ResourceKey<Level> targetDimKey = optLevelKey.get();
                        ServerLevel targetLevel = player.m_20194_().m_129880_(targetDimKey);

                        if (targetLevel != null) {
                            // Get a spawn location
                            BlockPos spawnPos = SpawnConfigurator.findValidSpawnInBiome(targetLevel, this.biomeRL, 0, 0, player);

                            if (spawnPos != null) {
                                LOGGER.info("Setting spawn point to {} in dimension {}", spawnPos, this.dimensionRL);

                                // STORE the exact spawn point in capability immediately
                                cap.setExactSpawnPoint(spawnPos);
                                // Setting the flag together with the point is what later lets
                                // beginRespawn take its stored-spawn branch for this position.
                                cap.setSpawnConfigAppliedToWorld(true);

                                // Later configurations only replace the stored point and leave the
                                // world spawn and game mode as they were.
                                if (isFirstWorldConfig) {
                                    // Set world spawn and the server's default game mode for the first time only
                                    targetLevel.m_8733_(spawnPos, 0.0f);
                                    player.m_20194_().m_7835_(player.f_8941_.m_9290_());
                                }
                            } else {
                                LOGGER.error("Failed to find valid spawn position in {} biome {}", this.dimensionRL, this.biomeRL);
                            }
                        }
                    }

                    // Handle pre-world dimension for first login
                    if (isFirstWorldConfig && !this.dimensionRL.equals(Level.f_46428_.m_135782_())) {
                        LOGGER.info("First login with non-overworld spawn selected, sending to waiting dimension");
                        // The check compares against the Overworld key's location, so choosing the
                        // Overworld skips the waiting dimension; this call always comes before the
                        // teleport check below.
                        WaitingDimensionManager.sendToWaitingDimension(player, this.dimensionRL, this.biomeRL);
                    }

                    // Teleport immediately on the first configuration
                    if (isFirstWorldConfig) {
                        LOGGER.info("C2S Handler: Triggering immediate teleport for player {}",
                                player.m_36316_().getName());
                        PlayerSpawnHandler.manualTeleportCheck(player);
                    }
                }
            } else {
                LOGGER.warn("C2S Handler: Received null dimension or biome from client {}. No changes made to capability.",
                        player.m_36316_().getName());
            }
        });
        // True is returned as soon as the work is queued, before it runs, so it does not show
        // whether the config was applied.
        return true;
    }
}
