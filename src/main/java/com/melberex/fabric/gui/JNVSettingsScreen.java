/*
 * Edits voice settings on pending copies of the active config's fields and writes them back only
 * when Apply is pressed. The device selectors, the sliders and the activation toggle each update
 * one pending field and then call rebuildDynamic. rebuildDynamic relabels the widgets, marks
 * changed values with a yellow (*), hides the VAD slider outside VAD mode, and leaves Apply active
 * only while isDirty reports a difference. Apply copies the pending values into activeCfg, saves
 * it, puts JNVConfig.copyOf's result in MelbeRexFabric.CONFIG and passes that to the audio
 * manager. Back and method_25419 discard pending edits before returning to the parent.
 */
package com.melberex.fabric.gui;

import com.melberex.fabric.MelbeRexFabric;
import com.melberex.fabric.config.JNVConfig;
import com.melberex.fabric.config.JNVConfigIO;
import com.melberex.fabric.gui.widget.JNVPanelRenderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class JNVSettingsScreen extends class_437 {

    private final class_437 parent;

    /**
     * Either the object held in MelbeRexFabric.CONFIG at construction or a freshly loaded config.
     * Apply mutates it in place and only then replaces MelbeRexFabric.CONFIG.
     */
    private final JNVConfig activeCfg;
    private String pendingMic;
    private String pendingSpk;
    private JNVConfig.ActivationMode pendingAct;
    private double pendingVol;
    /**
     * A threshold kept within 0..32767.
     */
    private int pendingVad;

    private class_4185 micBtn;
    private class_4185 spkBtn;
    private class_4185 activationBtn;
    private PublicSlider volSlider;
    private PublicSlider vadSlider;
    private class_4185 applyBtn;

    /** Device id -> friendly name. */
        private final Map<String, String> micLabel = new HashMap<>();
        /**
         * Cleared and refilled from the device managers on every rebuildDynamic; an id missing
         * here is shown as Unknown device.
         */
        private final Map<String, String> spkLabel = new HashMap<>();

    private JNVPanelRenderer.Panel panel;

    private static final int PANEL_W = 420;
    private static final int PANEL_H = 260;

    public JNVSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Voice Settings"));
        this.parent = parent;

        this.activeCfg = (MelbeRexFabric.CONFIG != null) ? MelbeRexFabric.CONFIG : JNVConfigIO.loadOrDefault();
        resetPendingToActive();
    }

    private void resetPendingToActive() {
        // Sanitizing comes first so the copied values are the corrected ones; the fallbacks and
        // clamps below still bound each pending value on their own.
        activeCfg.sanitize();

        pendingMic = safe(activeCfg.inputDeviceId);
        pendingSpk = safe(activeCfg.outputDeviceId);
        // A null mode falls back to VAD.
        pendingAct = activeCfg.activationMode != null ? activeCfg.activationMode : JNVConfig.ActivationMode.VAD;
        pendingVol = clamp(activeCfg.masterVolume, 0.0, 2.0);
        pendingVad = clampInt(activeCfg.vadThreshold, 0, 32767);
    }

    private boolean isDirty() {
        // Null device ids compare as NOT_SET. Volume uses a 0.0001 tolerance because it comes from
        // slider arithmetic, e.g. a position of 0.5 times 2.0 against a stored 1.0.
        return !safe(pendingMic).equals(safe(activeCfg.inputDeviceId))
            || !safe(pendingSpk).equals(safe(activeCfg.outputDeviceId))
            || pendingAct != activeCfg.activationMode
            || Math.abs(pendingVol - activeCfg.masterVolume) > 0.0001
            || pendingVad != activeCfg.vadThreshold;
    }

    private class_2561 withStar(String base, boolean dirty) {
        return dirty ? class_2561.method_43470(base + " §e(*)") : class_2561.method_43470(base);
    }

    private void rebuildDeviceLabels() {
        micLabel.clear();
        spkLabel.clear();

        // Any failure while listing devices is swallowed, leaving that map empty so names show as
        // Unknown device.
        try {
            var m = MelbeRexFabric.AUDIO.micManager().listDevicesPreferOpenAL();
            for (var e : m) micLabel.put(e.id, e.name);
        } catch (Throwable ignored) {}

        try {
            var s = MelbeRexFabric.AUDIO.speakerManager().listDevicesPreferOpenAL();
            for (var e : s) spkLabel.put(e.id, e.name);
        } catch (Throwable ignored) {}
    }

    @Override
    protected void method_25426() {
        rebuildDeviceLabels();
        panel = JNVPanelRenderer.calc(this, PANEL_W, PANEL_H);

        int bodyX = panel.x + 20;
        int bodyW = panel.w - 40;
        int y = panel.bodyTop();

        micBtn = method_37063(class_4185.method_46430(class_2561.method_43470(""), btn -> {
            // The selector gets this screen as its parent and the pending id as its current one.
            // Its callback stores the pick and relabels before the selector returns here.
            field_22787.method_1507(new JNVDeviceSelectorScreen(this, true, pendingMic, selected -> {
                pendingMic = safe(selected);
                rebuildDynamic();
            }));
        }).method_46434(bodyX, y, bodyW, 20).method_46431());
        y += 26;

        spkBtn = method_37063(class_4185.method_46430(class_2561.method_43470(""), btn -> {
            field_22787.method_1507(new JNVDeviceSelectorScreen(this, false, pendingSpk, selected -> {
                pendingSpk = safe(selected);
                rebuildDynamic();
            }));
        }).method_46434(bodyX, y, bodyW, 20).method_46431());
        y += 30;

        volSlider = method_37063(new PublicSlider(
            bodyX, y, bodyW, 20,
            () -> {
                // Volume is shown relative to 1.0, so the 0..2 range reads 0% to 200%; e.g.
                // pendingVol 1.25 shows 125%.
                int pct = (int)Math.round(pendingVol * 100.0);
                boolean dirty = Math.abs(pendingVol - activeCfg.masterVolume) > 0.0001;
                return withStar("Master volume: " + pct + "%", dirty);
            },
            (n) -> {
                // The slider's 0..1 position maps linearly onto 0..2, so the midpoint 0.5 gives a
                // volume of 1.0.
                pendingVol = clamp(n * 2.0, 0.0, 2.0);
                rebuildDynamic();
            }
        ));
        // Positions the slider from the pending value, the inverse of the mapping above.
        volSlider.setNormalized(pendingVol / 2.0);
        y += 26;

        activationBtn = method_37063(class_4185.method_46430(class_2561.method_43470(""), btn -> {
            // Cycles only between VAD and PTT.
            pendingAct = (pendingAct == JNVConfig.ActivationMode.VAD) ? JNVConfig.ActivationMode.PTT : JNVConfig.ActivationMode.VAD;
            rebuildDynamic();
        }).method_46434(bodyX, y, bodyW, 20).method_46431());
        y += 26;

        vadSlider = method_37063(new PublicSlider(
            bodyX, y, bodyW, 20,
            () -> {
                boolean dirty = pendingVad != activeCfg.vadThreshold;
                return withStar("VAD threshold: " + pendingVad, dirty);
            },
            (n) -> {
                // Maps 0..1 onto 0..32767; e.g. position 0.25 gives 8191.75, which rounds to 8192.
                pendingVad = clampInt((int)Math.round(n * 32767.0), 0, 32767);
                rebuildDynamic();
            }
        ));
        vadSlider.setNormalized(pendingVad / 32767.0);

        int footerY = panel.footerTop() + 8;
        // Two equal buttons with 20-pixel margins and a 20-pixel gap fill the width: 20 + bw + 20
        // + bw + 20 = panel.w.
        int bw = (panel.w - 60) / 2;
        int gap = 20;

        applyBtn = method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), btn -> {
            // Pending values are clamped again and sanitized before saving, so only in-range
            // values reach the file.
            activeCfg.inputDeviceId = safe(pendingMic);
            activeCfg.outputDeviceId = safe(pendingSpk);
            activeCfg.activationMode = pendingAct;
            activeCfg.masterVolume = clamp(pendingVol, 0.0, 2.0);
            activeCfg.vadThreshold = clampInt(pendingVad, 0, 32767);
            activeCfg.sanitize();

            JNVConfigIO.save(activeCfg);

            // Recarrega runtime
            MelbeRexFabric.CONFIG = JNVConfig.copyOf(activeCfg);
            MelbeRexFabric.AUDIO.applyConfig(MelbeRexFabric.CONFIG);

            // Pending values are reloaded from the sanitized config, so any value sanitize changed
            // is shown and isDirty turns false again.
            resetPendingToActive();
            rebuildDeviceLabels();
            rebuildDynamic();
        }).method_46434(panel.x + 20, footerY, bw, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> {
            resetPendingToActive();
            field_22787.method_1507(parent);
        }).method_46434(panel.x + 20 + bw + gap, footerY, bw, 20).method_46431());

        rebuildDynamic();
    }

    /**
     * Runs after every pending change. It rereads device names, relabels each widget, sets the VAD
     * slider's flags and sets Apply's field_22763 from isDirty. It needs the widgets created in
     * method_25426, which is why that method calls it last.
     */
    private void rebuildDynamic() {
        rebuildDeviceLabels();

        String micName = displayMicName(pendingMic);
        String spkName = displaySpkName(pendingSpk);

        boolean micDirty = !safe(pendingMic).equals(safe(activeCfg.inputDeviceId));
        boolean spkDirty = !safe(pendingSpk).equals(safe(activeCfg.outputDeviceId));

        micBtn.method_25355(withStar("Microphone: " + micName, micDirty));
        spkBtn.method_25355(withStar("Speaker: " + spkName, spkDirty));

        boolean actDirty = pendingAct != activeCfg.activationMode;
        activationBtn.method_25355(withStar("Activation: " + pendingAct.name(), actDirty));

        boolean vadVisible = (pendingAct == JNVConfig.ActivationMode.VAD);
        // Both field_22764 and field_22763 follow the mode, while pendingVad keeps its value, so
        // switching back to VAD shows the same threshold.
        vadSlider.field_22764 = vadVisible;
        vadSlider.field_22763 = vadVisible;

        applyBtn.field_22763 = isDirty();

        volSlider.refresh();
        vadSlider.refresh();
    }

    private String displayMicName(String id) {
        id = safe(id);
        // Reserved ids get fixed names without a map lookup; a blank device name counts as
        // unknown.
        if ("NOT_SET".equals(id)) return "Not set";
        if ("SYSTEM_DEFAULT".equals(id)) return "Default";
        var s = micLabel.get(id);
        return (s == null || s.isBlank()) ? "Unknown device" : s;
    }

    private String displaySpkName(String id) {
        id = safe(id);
        if ("NOT_SET".equals(id)) return "Not set";
        if ("SYSTEM_DEFAULT".equals(id)) return "Default";
        var s = spkLabel.get(id);
        return (s == null || s.isBlank()) ? "Unknown device" : s;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        panel = JNVPanelRenderer.draw(this, g, class_2561.method_43470("Voice Settings"), PANEL_W, PANEL_H);
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        // Same as Back: pending edits are dropped before returning to the parent.
        resetPendingToActive();
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Slider público para poder chamar refresh() externamente.
     */
    public static final class PublicSlider extends class_357 {

        public interface TextSupplier { class_2561 get(); }
        public interface OnChange { void on(double value); }

        private final TextSupplier msg;
        private final OnChange onChange;

        public PublicSlider(int x, int y, int w, int h, TextSupplier msg, OnChange onChange) {
            // Starts at position 0.0; the screen sets the real position through setNormalized.
            super(x, y, w, h, class_2561.method_43470(""), 0.0);
            this.msg = msg;
            this.onChange = onChange;
            // msg must be non-null, because refresh calls it right away.
            refresh();
        }

        public void refresh() {
            method_25355(msg.get());
        }

        public void setNormalized(double n) {
            // Writes field_22753 directly and calls only refresh, not method_25344, so setting the
            // initial position does not invoke onChange.
            this.field_22753 = clamp(n, 0.0, 1.0);
            refresh();
        }

        /**
         * Overrides of class_357 methods: method_25346 relabels from msg, and method_25344
         * forwards the current position to onChange.
         */
        @Override protected void method_25346() { refresh(); }

        @Override
        protected void method_25344() {
            if (onChange != null) onChange.on(this.field_22753);
        }
    }


        /**
         * Unlike normId in the selector, this does not trim, so only null becomes NOT_SET.
         */
        private static String safe(String s) { return (s == null) ? "NOT_SET" : s; }

    private static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }

    private static int clampInt(int v, int a, int b) { return Math.max(a, Math.min(b, v)); }
}
