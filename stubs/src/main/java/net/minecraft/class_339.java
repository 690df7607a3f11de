package net.minecraft;

/** Stand-in for ClickableWidget (class_339), the base of buttons and sliders: a labelled box. */
public abstract class class_339 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    private final int x, y, width, height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 text) {
        message = text;
    }

    public class_2561 message() {
        return message;
    }

    /** Stand-in host: a plain box with the label centred, greyed out when inactive. */
    void draw(class_332 context, class_327 font) {
        if (!field_22764) return;
        // A flat grey box stands in for the button sprite that Minecraft draws.
        context.method_25294(x, y, x + width, y + height, 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, field_22763 ? 0xFF404040 : 0xFF282828);
        drawInside(context, x, y, width, height);
        int textX = x + (width - font.method_27525(message)) / 2;
        context.method_51439(font, message, textX, y + (height - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0, true);
    }

    void drawInside(class_332 context, int x, int y, int width, int height) {}

    @Override
    public String toString() {
        return "'" + message.plain() + "' at " + x + "," + y + " size " + width + "x" + height
                + " active=" + field_22763 + " visible=" + field_22764;
    }
}
