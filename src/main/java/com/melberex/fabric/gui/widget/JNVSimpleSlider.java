/*
 * Slider whose position is always clamped to 0..1. messageProvider rebuilds its label from the
 * current value, and onChange receives the value whenever the base class calls method_25344.
 */
package com.melberex.fabric.gui.widget;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Простой слайдер с внутренним состоянием value01 ∈ [0..1].
 */

public final class JNVSimpleSlider extends class_357 {
    private final DoubleConsumer onChange;
    private final DoubleFunction<class_2561> messageProvider;

    public JNVSimpleSlider(int x, int y, int w, int h,
                           double initial01,
                           DoubleFunction<class_2561> messageProvider,
                           DoubleConsumer onChange) {
        // The base class gets an empty label and the clamped start value; refresh then replaces
        // the label.
        super(x, y, w, h, class_2561.method_43470(""), clamp01(initial01));
        this.onChange = onChange;
        this.messageProvider = messageProvider;
        refresh();
    }

    public void setValue01(double v01) {
        // Clamps, so 1.3 becomes 1.0, and does not call onChange.
        this.field_22753 = clamp01(v01);
        refresh();
    }

    public void refresh() {
        method_25355(messageProvider.apply(this.field_22753));
    }

    @Override
    protected void method_25346() {
        // handled by refresh()
    }

    @Override
    protected void method_25344() {
        onChange.accept(this.field_22753);
        refresh();
    }

    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
