package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Stand-in for DrawContext (class_332): draws fills and text into an image of the window. */
public final class class_332 {
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    private final BufferedImage image;
    private final Graphics2D graphics;

    /**
     * The constructor paints the whole image a fixed blue-grey first, which Minecraft's
     * DrawContext does not do.
     */
    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        graphics.setColor(new Color(0x5A7FA8));
        graphics.fillRect(0, 0, width, height);
        graphics.setFont(class_327.FONT);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the text from its top-left corner; a §0-§f code changes the colour, §r restores it. */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int rgb, boolean shadow) {
        // The font argument is ignored here and glyphs come from the graphics' own font, whereas
        // Minecraft draws with the text renderer it is given.
        String s = text.toString();
        int color = rgb & 0xFFFFFF;
        int baseline = y + graphics.getFontMetrics().getAscent() - 1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§' && i + 1 < s.length()) {
                int code = Character.digit(s.charAt(++i), 16);
                // Any code that is not a hex digit, §l and §o included, restores the base colour
                // here; in Minecraft only §r does that, and the style codes keep the current
                // colour.
                color = code >= 0 ? COLORS[code] : rgb & 0xFFFFFF;
                continue;
            }
            int end = s.indexOf('§', i);
            String run = s.substring(i, end < 0 ? s.length() : end);
            if (shadow) {
                graphics.setColor(new Color((color & 0xFCFCFC) >> 2));
                graphics.drawString(run, x + 1, baseline + 1);
            }
            graphics.setColor(new Color(color));
            graphics.drawString(run, x, baseline);
            x += graphics.getFontMetrics().stringWidth(run);
            i += run.length() - 1;
        }
        return x;
    }

    public BufferedImage image() {
        return image;
    }
}
