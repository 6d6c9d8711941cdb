// Stand-in for Minecraft's client Minecraft: the one client, its current screen and its link to the integrated server.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The fixed GUI-scaled window size. */
    public static final int WIDTH = 427, HEIGHT = 240;

    public final Font font = new Font();
    /** screen: the screen shown, or null */
    public volatile Screen f_91080_;
    /** player: the local player while connected, else null */
    public volatile LocalPlayer f_91074_;
    private volatile MinecraftServer server;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: shows the screen and runs its init (with the Forge init events), as the game does each time */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, WIDTH, HEIGHT);
    }

    /** Joins the integrated server as the given profile (the player is set before the server's login runs); returns the server's player. */
    public ServerPlayer connect(MinecraftServer server, GameProfile profile) {
        this.server = server;
        server.setSingleplayerProfileIfUnset(profile);
        f_91074_ = new LocalPlayer(profile);
        return server.m_6846_().placeNewPlayer(profile);
    }

    /** Leaves the integrated server, removing this client's current player there. */
    public void disconnect() {
        ServerPlayer player = server == null ? null : server.m_6846_().getPlayer(f_91074_.getGameProfile().getId());
        if (player != null) server.m_6846_().remove(player);
        f_91074_ = null;
        server = null;
    }

    /** The integrated server while connected, else null. */
    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    /** Renders the current screen and returns what it drew. */
    public GuiGraphics render() {
        GuiGraphics g = new GuiGraphics();
        if (f_91080_ != null) f_91080_.m_88315_(g, 0, 0, 0f);
        return g;
    }
}
