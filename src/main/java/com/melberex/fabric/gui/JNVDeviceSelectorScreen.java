/*
 * Lists audio devices for choosing a microphone or speaker, seven buttons per page, and reports
 * the chosen id through the onSelected callback. The constructor builds the entry list once: the
 * reserved ids NOT_SET and SYSTEM_DEFAULT first, then the devices from the mic or speaker manager.
 * method_25426 clamps the page and adds a button for each entry on that page, then the footer
 * buttons. Prev and Next do not change this instance: they construct a new selector with the same
 * arguments and another page number, so the device list is read again on every page turn.
 */
package com.melberex.fabric.gui;

import com.melberex.fabric.MelbeRexFabric;
import com.melberex.fabric.audio.microphone.JNVMicrophone;
import com.melberex.fabric.audio.speaker.JNVSpeaker;
import com.melberex.fabric.gui.widget.JNVPanelRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class JNVDeviceSelectorScreen extends class_437 {

    private final class_437 parent;
    private final boolean selectingMic;
    /**
     * Stored after normId, so a null or blank selection becomes NOT_SET and the Not set entry gets
     * the check mark.
     */
    private final String currentSelectedId;
    private final Consumer<String> onSelected;

    /** Entradas: ids reservados: NOT_SET, SYSTEM_DEFAULT + devices. */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * The constructor only keeps this at 0 or above; a page past the end is lowered in
     * method_25426, once the entry count is known.
     */
    private int page;
    /**
     * Set by calc in method_25426 for layout and overwritten with the result of draw on every
     * render.
     */
    private JNVPanelRenderer.Panel panel;

    private static final int PER_PAGE = 7;
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 300;

    public JNVDeviceSelectorScreen(class_437 parent, boolean selectingMic, Consumer<String> onSelected) {
        this(parent, selectingMic, "NOT_SET", onSelected, 0);
    }

    public JNVDeviceSelectorScreen(class_437 parent, boolean selectingMic, Consumer<String> onSelected, int page) {
        this(parent, selectingMic, "NOT_SET", onSelected, page);
    }

    public JNVDeviceSelectorScreen(class_437 parent, boolean selectingMic, String currentSelectedId, Consumer<String> onSelected) {
        this(parent, selectingMic, currentSelectedId, onSelected, 0);
    }

    public JNVDeviceSelectorScreen(class_437 parent, boolean selectingMic, String currentSelectedId, Consumer<String> onSelected, int page) {
        super(class_2561.method_43470(selectingMic ? "Select microphone" : "Select speaker"));
        this.parent = parent;
        this.selectingMic = selectingMic;
        this.currentSelectedId = normId(currentSelectedId);
        this.onSelected = onSelected;
        this.page = Math.max(0, page);

        // Reservadas
        entries.add(new Entry("NOT_SET", "Not set"));
        entries.add(new Entry("SYSTEM_DEFAULT", "Default"));

        // Dispositivos, preferindo a lista do OpenAL
        if (selectingMic) {
            List<JNVMicrophone.DeviceEntry> devs = MelbeRexFabric.AUDIO.micManager().listDevicesPreferOpenAL();
            for (var d : devs) entries.add(new Entry(d.id, d.name));
        } else {
            List<JNVSpeaker.DeviceEntry> devs = MelbeRexFabric.AUDIO.speakerManager().listDevicesPreferOpenAL();
            for (var d : devs) entries.add(new Entry(d.id, d.name));
        }
    }

    @Override
    protected void method_25426() {
        panel = JNVPanelRenderer.calc(this, PANEL_W, PANEL_H);

        // There is always at least one page, so an empty list still shows 1 / 1. Example: 2
        // reserved entries plus 10 devices give 12 entries and ceil(12 / 7.0) = 2 pages.
        int totalPages = Math.max(1, (int)Math.ceil(entries.size() / (double)PER_PAGE));
        // A page number past the end is clamped, e.g. page 5 with 2 pages becomes 1, so start
        // never passes the list size.
        if (page > totalPages - 1) page = totalPages - 1;

        int bodyX = panel.x + 20;
        int bodyW = panel.w - 40;
        int y = panel.bodyTop();

        int start = page * PER_PAGE;
        // The last page may be short: with 12 entries, page 1 covers indices 7 to 11.
        int end = Math.min(entries.size(), start + PER_PAGE);

        for (int i = start; i < end; i++) {
            Entry e = entries.get(i);
            // The row index within the page, so rows sit 24 pixels apart from the body top on
            // every page.
            int idx = (i - start);

            // Both sides are normalized, so an entry id with surrounding spaces still matches the
            // stored selection.
            boolean isSelected = eq(normId(e.id), currentSelectedId);
            String label = isSelected ? ("§a✔ " + e.label) : e.label;

            method_37063(
                class_4185.method_46430(class_2561.method_43470(label), btn -> {
                    // The raw entry id is passed, not the normalized one, and the callback runs
                    // before control returns to parent.
                    if (onSelected != null) onSelected.accept(e.id);
                    field_22787.method_1507(parent);
                })
                .method_46434(bodyX, y + idx * 24, bodyW, 20)
                .method_46431()
            );
        }

        // Footer
        int footerY = panel.footerTop() + 8;

        // The bounds keep the new page between 0 and totalPages - 1, so Prev on the first page or
        // Next on the last rebuilds the same page.
        method_37063(
            class_4185.method_46430(class_2561.method_43470("Prev"), btn ->
                field_22787.method_1507(new JNVDeviceSelectorScreen(parent, selectingMic, currentSelectedId, onSelected, Math.max(0, page - 1)))
            ).method_46434(panel.x + 20, footerY, 70, 20).method_46431()
        );

        var pageLbl = method_37063(
            class_4185.method_46430(class_2561.method_43470((page + 1) + " / " + totalPages), btn -> {})
                .method_46434(panel.x + 100, footerY, 90, 20).method_46431()
        );
        // The page label's click action is empty, and field_22763 is set false on it, the same
        // field the settings screen uses to gate Apply.
        pageLbl.field_22763 = false;

        method_37063(
            class_4185.method_46430(class_2561.method_43470("Next"), btn ->
                field_22787.method_1507(new JNVDeviceSelectorScreen(parent, selectingMic, currentSelectedId, onSelected, Math.min(totalPages - 1, page + 1)))
            ).method_46434(panel.x + 200, footerY, 70, 20).method_46431()
        );

        method_37063(
            class_4185.method_46430(class_2561.method_43470("Back"), btn -> field_22787.method_1507(parent))
                .method_46434(panel.x + panel.w - 90, footerY, 70, 20).method_46431()
        );
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        String title = selectingMic ? "Select Microphone" : "Select Speaker";
        // The panel from draw replaces the one from calc before super renders the widgets.
        panel = JNVPanelRenderer.draw(this, g, class_2561.method_43470(title), PANEL_W, PANEL_H);
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25421() { return false; }

    private static final class Entry {
        final String id;
        final String label;
        Entry(String id, String label) { this.id = id; this.label = label; }
    }

    /**
     * Maps null, empty and whitespace-only ids to NOT_SET and trims all others, e.g. " mic "
     * becomes "mic".
     */
    private static String normId(String s) {
        if (s == null) return "NOT_SET";
        String t = s.trim();
        return t.isEmpty() ? "NOT_SET" : t;
    }

    /**
     * Null-tolerant equality, though both arguments here come from normId and are never null.
     */
    private static boolean eq(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }
}
