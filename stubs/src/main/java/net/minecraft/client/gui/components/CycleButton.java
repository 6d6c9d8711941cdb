// Stand-in for Minecraft's CycleButton: a button that steps through a list of values.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> toText;
    private final Component caption;
    private final boolean onlyValue;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(int x, int y, int w, int h, Component caption, Builder<T> b, OnValueChange<T> onChange) {
        super(x, y, w, h, caption);
        this.values = b.values;
        this.toText = b.toText;
        this.caption = caption;
        this.onlyValue = b.onlyValue;
        this.onChange = onChange;
        m_168892_(b.initial != null ? b.initial : values.get(0));
    }

    /** builder: values are shown through toText */
    public static <T> Builder<T> m_168894_(Function<T, Component> toText) {
        return new Builder<>(toText);
    }

    /** setValue: null is allowed; the message shows the value */
    public void m_168892_(T value) {
        this.value = value;
        Component text = toText.apply(value);
        m_93666_(onlyValue ? text : Component.m_237113_(caption.getString() + ": " + text.getString()));
    }

    /** getValue */
    public T m_168883_() {
        return value;
    }

    /** Steps to the next value (wrapping) and reports it. */
    @Override
    protected void onPress() {
        // This stub always steps forward by one, while Minecraft's CycleButton steps back instead
        // when shift is held.
        m_168892_(values.get((values.indexOf(value) + 1) % values.size()));
        onChange.onValueChange(this, value);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toText;
        private List<T> values = List.of();
        private T initial;
        private boolean onlyValue;

        private Builder(Function<T, Component> toText) {
            this.toText = toText;
        }

        /** withValues */
        public Builder<T> m_232502_(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        /** withInitialValue */
        public Builder<T> m_168948_(T value) {
            this.initial = value;
            return this;
        }

        /** displayOnlyValue */
        public Builder<T> m_168929_() {
            this.onlyValue = true;
            return this;
        }

        /** create: needs at least one value, as the game's does */
        public CycleButton<T> m_168936_(int x, int y, int w, int h, Component caption, OnValueChange<T> onChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            return new CycleButton<>(x, y, w, h, caption, this, onChange);
        }
    }
}
