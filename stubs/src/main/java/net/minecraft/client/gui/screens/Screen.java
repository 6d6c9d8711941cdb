// Stand-in for Minecraft's Screen: a titled screen holding widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Screen {
    /** title */
    public final Component f_96539_;
    /** minecraft */
    public Minecraft f_96541_;
    /** font */
    public Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Sets client and size, posts ScreenEvent.Init.Pre, clears the widgets, runs m_7856_, posts Init.Post. */
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.font;
        f_96543_ = width;
        f_96544_ = height;
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this));
        renderables.clear();
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    /** init: adds the screen's widgets */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    public <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        return widget;
    }

    /** removeWidget */
    public void m_169411_(AbstractWidget widget) {
        renderables.remove(widget);
    }

    /** render: draws the widgets */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        renderables.forEach(w -> w.render(g));
    }

    /** renderBackground: draws no text */
    public void m_280273_(GuiGraphics g) {
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** The widgets, in the order added. */
    public List<AbstractWidget> widgets() {
        return renderables;
    }

    /** The widgets whose message is the given text, in the order added. */
    public List<AbstractWidget> widgets(String message) {
        return renderables.stream().filter(w -> w.m_6035_().getString().equals(message)).toList();
    }
}
