package net.minecraft;

/** Stand-in for SliderWidget (class_357): a box whose value runs from 0 to 1. */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    /** Stand-in host: the player moves the slider to value. */
    public void slide(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (field_22753 != old) method_25344();
        method_25346();
    }

    @Override
    void drawInside(class_332 context, int x, int y, int width, int height) {
        int knob = x + (int) Math.round(field_22753 * (width - 8));
        context.method_25294(knob, y, knob + 8, y + height, 0xFFC0C0C0);
    }
}
