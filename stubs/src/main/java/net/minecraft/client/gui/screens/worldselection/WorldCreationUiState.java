// Stand-in for Minecraft's WorldCreationUiState: the create-world screen's state.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private final WorldCreationContext settings;

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
    }

    /** getSettings */
    public WorldCreationContext m_267573_() {
        return settings;
    }
}
