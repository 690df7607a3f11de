/*
 * Shows a small voice menu with a Settings button that opens JNVSettingsScreen with this screen as
 * its parent, a Group button that only passes a "coming soon" text to field_1724.method_7353, and
 * two buttons that toggle microphone and speaker mute. refreshSmallButtons colors the two toggle
 * icons from MelbeRexFabric.AUDIO's mute state. It runs after each toggle, once the buttons are
 * built, and on every method_25393 call, so mute changes made elsewhere show up too.
 */
package com.melberex.fabric.gui;

import com.melberex.fabric.MelbeRexFabric;
import com.melberex.fabric.gui.widget.JNVPanelRenderer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class JNVQuickScreen extends class_437 {

    private class_4185 micBtn;
    private class_4185 spkBtn;

    private JNVPanelRenderer.Panel panel;

    private static final int PANEL_W = 420;
    private static final int PANEL_H = 170;

    public JNVQuickScreen() {
        super(class_2561.method_43470("Voice Chat"));
    }

    @Override
    protected void method_25426() {
        panel = JNVPanelRenderer.calc(this, PANEL_W, PANEL_H);

        int w = 160;
        int h = 20;
        int cx = panel.x + panel.w / 2;

        int topY = panel.bodyTop() + 10;

        method_37063(class_4185.method_46430(class_2561.method_43470("Settings"), btn -> {
            field_22787.method_1507(new JNVSettingsScreen(this));
        }).method_46434(cx - w - 10, topY, w, h).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Group"), btn -> {
            // If field_22787 or its field_1724 is null, the click does nothing.
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470("§7MelbeRex: Group menu coming soon."), false);
            }
        }).method_46434(cx + 10, topY, w, h).method_46431());

        int iconY = topY + 40;
        // The mute buttons align with the Settings button's left edge, 40 pixels below the top
        // row.
        int leftX = cx - w - 10;

        // Created with an empty label; the call to refreshSmallButtons at the end of method_25426
        // fills in the icon.
        micBtn = method_37063(class_4185.method_46430(class_2561.method_43470(""), btn -> {
            MelbeRexFabric.AUDIO.toggleMicMuted();
            refreshSmallButtons();
        }).method_46434(leftX, iconY, 40, 26).method_46431());

        spkBtn = method_37063(class_4185.method_46430(class_2561.method_43470(""), btn -> {
            MelbeRexFabric.AUDIO.toggleSpeakerMuted();
            refreshSmallButtons();
        }).method_46434(leftX + 46, iconY, 40, 26).method_46431());

        refreshSmallButtons();
    }

    private void refreshSmallButtons() {
        boolean micMuted = MelbeRexFabric.AUDIO.isMicMuted();
        boolean spkMuted = MelbeRexFabric.AUDIO.isSpeakerMuted();

        // The null checks cover calls made before method_25426 has built the buttons. §c makes the
        // icon red when muted and §a makes it green otherwise.
        if (micBtn != null) micBtn.method_25355(class_2561.method_43470(micMuted ? "§c🎤" : "§a🎤"));
        if (spkBtn != null) spkBtn.method_25355(class_2561.method_43470(spkMuted ? "§c🔊" : "§a🔊"));
    }

    @Override
    public void method_25393() {
        // Polled on every call, so mute state changed outside this screen also updates the icons.
        refreshSmallButtons();
        super.method_25393();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        panel = JNVPanelRenderer.draw(this, g, class_2561.method_43470("Voice Chat"), PANEL_W, PANEL_H);
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25421() { return false; }
}
