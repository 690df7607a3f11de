package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Screen (class_437): a titled list of widgets inside the client's window. */
public abstract class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;

    private final class_2561 title;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Mouse position and delta are not passed on, so no widget shows a hover state, unlike
        // Minecraft's widgets.
        for (class_339 widget : children) widget.draw(context, field_22787.field_1772);
    }

    public void method_25393() {}

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    /** Stand-in host: what setScreen does to a screen it opens. */
    final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    public class_2561 title() {
        return title;
    }

    public List<class_339> children() {
        return children;
    }
}
