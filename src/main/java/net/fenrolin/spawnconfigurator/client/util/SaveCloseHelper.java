package net.fenrolin.spawnconfigurator.client.util;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.fenrolin.spawnconfigurator.client.data.ClientSpawnConfigData;
import net.fenrolin.spawnconfigurator.network.C2SSendSpawnConfigPacket;
import net.fenrolin.spawnconfigurator.network.PacketHandler;

import org.slf4j.Logger;

public class SaveCloseHelper {
    private static final Logger LOGGER = LogUtils.getLogger();

/**
     * Handles saving spawn configuration and closing the UI.
     * Stores the selections in ClientSpawnConfigData and sends them to the server
     * if appropriate (unless in world creation mode).
     *
     * @param minecraft Minecraft instance to use for sending packet and closing screen.
     * @param selectedDimension Dimension ResourceLocation.
     * @param selectedBiome Biome ResourceLocation.
     * @param parentScreen The screen to return to after closing.
     * @return true to indicate saving was attempted/initiated.
     */
    public static boolean saveAndClose(Minecraft minecraft, 
                                     ResourceLocation selectedDimension,
                                     ResourceLocation selectedBiome,
                                     Screen parentScreen) {
        // Always store selection in memory for later use
        ClientSpawnConfigData.setSelection(selectedDimension, selectedBiome);
        
        // Check if we're in world creation context
        boolean isFromWorldCreation = parentScreen != null && 
            (parentScreen.getClass().getSimpleName().contains("CreateWorldScreen") ||
             parentScreen.getClass().getName().contains("CreateWorldScreen"));
        
        // The selection was stored just above, so hasCompleteSelection here reports the values
        // passed in.
        LOGGER.debug("Attempting to confirm spawn selection: Dim={}, Biome={}, hasCompleteSelection={}, isFromWorldCreation={}", 
            selectedDimension, selectedBiome, ClientSpawnConfigData.hasCompleteSelection(), isFromWorldCreation);

        // Detection goes by class name alone: any parent whose simple or full class name contains
        // "CreateWorldScreen" counts, and a null parent never does. In that case no packet is sent
        // and the values wait in ClientSpawnConfigData.
        if (isFromWorldCreation) {
            // Mark this as new world creation
            ClientSpawnConfigData.setNewWorldCreation(true);
            LOGGER.info("Spawn config saved for new world creation: Dimension={} Biome={}. Will be applied when world loads.", 
                selectedDimension, selectedBiome);
        } else {
            // Send packet for existing-world editing (only when we have a real player/world)
            if (minecraft != null && minecraft.f_91074_ != null) {
                PacketHandler.sendToServer(
                    new C2SSendSpawnConfigPacket(selectedDimension, selectedBiome)
                );
                LOGGER.info("Spawn config packet sent successfully for Dimension={} Biome={}", selectedDimension, selectedBiome);
            } else {
                // Only one retry is made, 500 ms later on a separate thread. If the player is
                // still absent then, nothing is sent and the selection stays only in memory. A
                // null minecraft also ends in the error log.
                LOGGER.warn("Minecraft instance or player is null when attempting to send packet. Retrying with delay...");
                // We're in an existing world but Minecraft might not be fully initialized yet
                // Schedule the packet to be sent after a short delay to ensure Minecraft is ready
                new Thread(() -> {
                    // An interrupt only cuts the wait short; the retry still runs.
                    try { Thread.sleep(500); } catch (InterruptedException e) {}
                    if (minecraft != null && minecraft.f_91074_ != null) {
                        LOGGER.info("Minecraft instance and player now valid after delay. Sending packet.");
                        PacketHandler.sendToServer(
                            new C2SSendSpawnConfigPacket(selectedDimension, selectedBiome)
                        );
                    } else {
                        LOGGER.error("Even after delay, Minecraft instance or player is still null.");
                    }
                }).start();
            }
        }
        // Return to previous screen
        if (minecraft != null) {
            // Switches screens at once on the calling thread, without waiting for a delayed send.
            minecraft.m_91152_(parentScreen);
        }
        return true;
    }
}
