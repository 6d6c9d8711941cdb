// Stand-in for Minecraft's CreateWorldScreen: the create-world screen carrying the world-creation registries.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;
    /** What the "Create New World" button does; set by the host. */
    public Runnable onCreate;

    public CreateWorldScreen(RegistryAccess.Frozen registries) {
        super(Component.m_237113_("Create New World"));
        this.uiState = new WorldCreationUiState(new WorldCreationContext(registries));
    }

    /** Opens a fresh create-world screen on the world-creation registries. */
    public static CreateWorldScreen openFresh(Minecraft minecraft) {
        CreateWorldScreen screen = new CreateWorldScreen(VanillaRegistries.createLookup());
        minecraft.m_91152_(screen);
        return screen;
    }

    /** getUiState */
    public WorldCreationUiState m_267748_() {
        return uiState;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(f_96539_, b -> {
            if (onCreate != null) onCreate.run();
        }).m_252987_(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20).m_253136_());
    }
}
