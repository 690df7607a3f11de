/*
 * Draws a centred modal panel over a screen and returns its geometry so callers can lay out
 * content inside it. calc centres a panelW by panelH box on the screen's width and height and
 * fixes the header at 32 and the footer at 36 pixels. draw calls calc, paints backdrop, shadow,
 * border, header, footer, separators and title in that order, and hands back the same Panel.
 */
package com.melberex.fabric.gui.widget;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** 
 * Единый рендер “модальной панели”:
 * - затемнение/тень
 * - панель
 * - шапка/футер
 * - заголовок
 */

public final class JNVPanelRenderer {
    private JNVPanelRenderer() {}

    /**
     * Immutable layout result whose helpers apply fixed padding: for x=100, y=75, w=200, h=150,
     * header 32 and footer 36, innerX is 110, innerW 180, bodyTop 115 and footerTop 189.
     */
    public static final class Panel {
        public final int x, y, w, h;
        public final int headerH, footerH;

        public Panel(int x, int y, int w, int h, int headerH, int footerH) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.headerH = headerH;
            this.footerH = footerH;
        }

        public int innerX() { return x + 10; }
        public int innerW() { return w - 20; }

        public int bodyTop() { return y + headerH + 8; }
        public int footerTop() { return y + h - footerH; }
    }

    public static Panel calc(class_437 screen, int panelW, int panelH) {
        int sw = screen.field_22789;
        int sh = screen.field_22790;

        // Integer halving centres the panel; a panel wider than the screen gets a negative x.
        int x = (sw - panelW) / 2;
        int y = (sh - panelH) / 2;

        int headerH = 32;
        int footerH = 36;

        return new Panel(x, y, panelW, panelH, headerH, footerH);
    }

    public static Panel draw(class_437 screen, class_332 ctx, class_2561 title, int panelW, int panelH) {
        Panel p = calc(screen, panelW, panelH);

        int sw = screen.field_22789;
        int sh = screen.field_22790;

        // Backdrop
        ctx.method_25294(0, 0, sw, sh, 0x88000000);

        // Shadow
        ctx.method_25294(p.x + 2, p.y + 2, p.x + p.w + 2, p.y + p.h + 2, 0x66000000);

        // Panel + border
        ctx.method_25294(p.x, p.y, p.x + p.w, p.y + p.h, 0xFF1B1B1B);
        // Inset by one pixel so the darker first fill stays visible as a one-pixel border.
        ctx.method_25294(p.x + 1, p.y + 1, p.x + p.w - 1, p.y + p.h - 1, 0xFF2A2A2A);

        // Header/footer fills
        ctx.method_25294(p.x + 1, p.y + 1, p.x + p.w - 1, p.y + p.headerH, 0xFF303030);
        ctx.method_25294(p.x + 1, p.y + p.h - p.footerH, p.x + p.w - 1, p.y + p.h - 1, 0xFF303030);

        // Separators
        ctx.method_25294(p.x + 1, p.y + p.headerH, p.x + p.w - 1, p.y + p.headerH + 1, 0xFF1B1B1B);
        ctx.method_25294(p.x + 1, p.y + p.h - p.footerH - 1, p.x + p.w - 1, p.y + p.h - p.footerH, 0xFF1B1B1B);

        // Title
        class_327 tr = class_310.method_1551().field_1772;
        int tw = tr.method_27525(title);
        // A 50-pixel-wide title on a 200-wide panel at x=100 starts at 175, 10 pixels below the
        // panel top.
        ctx.method_51439(tr, title, p.x + (p.w - tw) / 2, p.y + 10, 0xFFFFFF, false);

        return p;
    }
}
