package com.melberex.fabric.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melberex.fabric.Host;
import com.melberex.fabric.MelbeRexFabric;
import com.melberex.fabric.config.JNVConfig;
import com.melberex.fabric.config.JNVConfigIO;
import com.melberex.fabric.gui.widget.JNVSimpleSlider;
import com.melberex.fabric.util.JNVChatLog;

import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_437;

class ControlsTest {
    private static final String VOICE = "{\"inputDeviceId\":\"SYSTEM_DEFAULT\"}";

    @AfterEach
    void leave() throws Exception {
        Host.reset();
    }

    private static class_437 screen() {
        return Host.client().screen();
    }

    /** The first widget of the open screen whose label contains text. */
    private static class_339 widget(String text) {
        // orElseThrow makes a missing label fail right here with NoSuchElementException rather
        // than a null later.
        return screen().children().stream().filter(w -> w.message().plain().contains(text)).findFirst().orElseThrow();
    }

    private static String label(String text) {
        return widget(text).message().plain();
    }

    @Test
    void hotkeysOpenTheMenuToggleMutesAndModeAndSave() throws Exception {
        Host.join(VOICE);
        // Marks the chat length so that only lines produced by the key presses are compared.
        int mark = Host.chatMark();
        Host.cmd("press o");
        // One tick lets the tick listener act on the press before the screen is checked.
        Host.ticks(1);
        assertInstanceOf(JNVQuickScreen.class, screen());
        Host.cmd("press m");
        Host.cmd("press n");
        Host.cmd("press p");
        Host.ticks(1);
        // Each toggle posts one chat line, in press order; P switches activation to push-to-talk
        // and names V as the hold key.
        assertEquals(List.of("MelbeRex: Mic Muted", "MelbeRex: Speaker Muted", "MelbeRex: Activation = PTT (hold V)"), Host.chatSince(mark));
        // Reading the file back shows that the toggles were saved and that the device id from the
        // join config was kept.
        JNVConfig saved = JNVConfigIO.loadOrDefault();
        assertTrue(saved.micMuted && saved.speakerMuted);
        assertEquals(JNVConfig.ActivationMode.PTT, saved.activationMode);
        assertEquals("SYSTEM_DEFAULT", saved.inputDeviceId);

        // The engine's push-to-talk flag follows the V key, set while held and cleared on release,
        // each time after a tick.
        Host.cmd("hold v");
        Host.ticks(1);
        assertTrue(MelbeRexFabric.AUDIO.isPttPressed());
        Host.cmd("release v");
        Host.ticks(1);
        assertFalse(MelbeRexFabric.AUDIO.isPttPressed());
    }

    @Test
    void jnvAudioPrintsTheEngineStatus() throws Exception {
        Host.join("{\"vadThreshold\":1234}");
        int mark = Host.chatMark();
        Host.cmd("/jnv audio");
        String status = Host.chatSince(mark).get(0);
        // The whole status is one chat entry, its fields on newline-separated lines.
        assertTrue(status.startsWith("MelbeRex Audio Status\n- running: true\n"), status);
        assertTrue(status.contains("- vadThreshold: 1234\n"), status);
    }

    @Test
    void quickScreenButtons() throws Exception {
        Host.join("{}");
        Host.client().method_1507(new JNVQuickScreen());
        int mark = Host.chatMark();
        // Group only posts a notice and opens nothing.
        Host.cmd("click Group");
        assertEquals(List.of("MelbeRex: Group menu coming soon."), Host.chatSince(mark));

        // toString keeps the § colour code: a (green) while active, c (red) once muted.
        assertEquals("§a🎤", widget("🎤").message().toString());
        Host.cmd("click 🎤");
        assertTrue(MelbeRexFabric.AUDIO.isMicMuted());
        assertEquals("§c🎤", widget("🎤").message().toString());
        Host.cmd("click 🔊");
        assertTrue(MelbeRexFabric.AUDIO.isSpeakerMuted());
        assertEquals("§c🔊", widget("🔊").message().toString());

        Host.cmd("click Settings");
        assertInstanceOf(JNVSettingsScreen.class, screen());
    }

    @Test
    void settingsShowChangesApplySavesAndBackOrEscDropThem() throws Exception {
        Host.join("{}");
        JNVQuickScreen quick = new JNVQuickScreen();
        Host.client().method_1507(quick);
        Host.cmd("click Settings");
        // Apply's field_22763 is false until the draft differs from the applied config.
        assertFalse(widget("Apply").field_22763);

        // Position 0.75 shows 150%, matching a 0 to 2.0 volume scale (0.75 × 2.0 = 1.5); (*) flags
        // a value not yet applied.
        Host.cmd("slide Master 0.75");
        assertEquals("Master volume: 150% (*)", label("Master"));
        Host.cmd("click Activation");
        assertEquals("Activation: PTT (*)", label("Activation"));
        class_339 vad = widget("VAD threshold");
        // In PTT mode the VAD threshold slider has both field_22763 and field_22764 false.
        assertFalse(vad.field_22763 || vad.field_22764);
        assertTrue(widget("Apply").field_22763);

        // Apply pushes the draft into the engine and the file, and the (*) marks go away.
        Host.cmd("click Apply");
        assertEquals("Master volume: 150%", label("Master"));
        assertEquals("Activation: PTT", label("Activation"));
        assertFalse(widget("Apply").field_22763);
        assertEquals(1.5, MelbeRexFabric.AUDIO.getMasterVolume());
        assertTrue(MelbeRexFabric.AUDIO.isPttEnabled());
        // The saved JSON is pretty-printed, with a space after each colon.
        assertTrue(Host.config().contains("\"masterVolume\": 1.5"));

        // Both ways out drop the unapplied 0.25 and mode change: reopening Settings shows the
        // applied values, and CONFIG keeps 1.5.
        for (String leave : new String[]{"click Back", "esc"}) {
            Host.cmd("slide Master 0.25");
            Host.cmd("click Activation");
            Host.cmd(leave);
            assertSame(quick, screen());
            Host.cmd("click Settings");
            assertEquals("Master volume: 150%", label("Master"));
            assertEquals("Activation: PTT", label("Activation"));
        }
        assertEquals(1.5, MelbeRexFabric.CONFIG.masterVolume);
    }

    @Test
    void devicePickerListsChecksAndReturnsTheChoice() throws Exception {
        Host.join("{}");
        JNVSettingsScreen settings = new JNVSettingsScreen(null);
        Host.client().method_1507(settings);
        Host.cmd("click Microphone");
        assertInstanceOf(JNVDeviceSelectorScreen.class, screen());
        // Rows are read with their colour codes: the current choice is green with a tick, and the
        // list opens with Not set and Default ahead of device names.
        List<String> rows = screen().children().stream().map(w -> w.message().toString()).toList();
        assertEquals("§a✔ Not set", rows.get(0));
        assertEquals("Default", rows.get(1));
        assertTrue(rows.contains("Monitor of MelbeRex-Mic-Feed"), rows.toString());
        assertTrue(rows.containsAll(List.of("Prev", "1 / 1", "Next", "Back")));

        // Picking a row returns to the settings screen with the choice drafted and marked (*).
        Host.cmd("click Default");
        assertSame(settings, screen());
        assertEquals("Microphone: Default (*)", label("Microphone"));
        Host.cmd("click Microphone");
        // Reopened, the picker ticks the drafted choice rather than the saved one.
        assertEquals("§a✔ Default", widget("Default").message().toString());
        Host.cmd("click Back");
        assertSame(settings, screen());
    }

    @Test
    void devicePickerPagesSevenAtATimeAndClampsAPagePastTheEnd() throws Exception {
        List<String> modules = new ArrayList<>();
        try {
            // Loads six PulseAudio null sinks through pactl so the speaker list runs past one
            // page; pactl prints each module index, which is kept to unload it in finally.
            for (int i = 0; i < 6; i++) {
                Process p = new ProcessBuilder("pactl", "load-module", "module-null-sink", "sink_name=melberex_test" + i).start();
                modules.add(new String(p.getInputStream().readAllBytes()).trim());
                p.waitFor();
            }
            Host.join("{}");
            // Not set, Default and at least 8 speakers: two pages, 7 rows and 4 footer buttons each.
            int entries = 2 + MelbeRexFabric.AUDIO.speakerManager().listDevicesPreferOpenAL().size();
            // Between 8 and 14 entries means exactly two pages of 7.
            assertTrue(entries > 7 && entries <= 14, "entries: " + entries);
            // The last constructor argument is the page index: 0 opens the first page, and 9
            // further down is past the end and clamps to the last.
            Host.client().method_1507(new JNVDeviceSelectorScreen(null, false, null, 0));
            assertEquals(7 + 4, screen().children().size());
            Host.cmd("click Next");
            // The second page holds entries - 7 rows plus the same 4 footer buttons.
            assertEquals(entries - 7 + 4, screen().children().size());
            assertEquals("2 / 2", label(" / "));
            // Next on the last page stays put.
            Host.cmd("click Next");
            assertEquals("2 / 2", label(" / "));
            Host.cmd("click Prev");
            assertEquals("1 / 2", label(" / "));
            Host.client().method_1507(new JNVDeviceSelectorScreen(null, false, null, 9));
            assertEquals("2 / 2", label(" / "));
        } finally {
            for (String m : modules) new ProcessBuilder("pactl", "unload-module", m).start().waitFor();
        }
    }

    @Test
    void configLoadsOnJoinClampedAndTheDraftCallsCommitAndSave() throws Exception {
        // Out-of-range values are clamped on load: volume 5.0 to 2.0 and threshold -3 to 0.
        Host.join("{\"masterVolume\":5.0,\"vadThreshold\":-3,\"activationMode\":\"PTT\",\"speakerMuted\":true}");
        assertEquals(2.0, MelbeRexFabric.AUDIO.getMasterVolume());
        assertEquals(0, MelbeRexFabric.AUDIO.getVadThreshold());
        assertTrue(MelbeRexFabric.AUDIO.isPttEnabled() && MelbeRexFabric.AUDIO.isSpeakerMuted());

        // draft() returns the same object until discarded; after discardDraft the next call starts
        // again from the config, so the 500 is lost.
        JNVConfig draft = MelbeRexFabric.draft();
        assertSame(draft, MelbeRexFabric.draft());
        draft.vadThreshold = 500;
        MelbeRexFabric.discardDraft();
        assertEquals(0, MelbeRexFabric.draft().vadThreshold);
        MelbeRexFabric.draft().vadThreshold = 700;
        // commitDraftToConfig updates CONFIG only; the engine keeps 0 until applyAndSaveConfig
        // applies the value and writes the file.
        MelbeRexFabric.commitDraftToConfig();
        assertEquals(700, MelbeRexFabric.CONFIG.vadThreshold);
        assertEquals(0, MelbeRexFabric.AUDIO.getVadThreshold());
        MelbeRexFabric.applyAndSaveConfig();
        assertEquals(700, MelbeRexFabric.AUDIO.getVadThreshold());
        assertEquals(700, JNVConfigIO.loadOrDefault().vadThreshold);
    }

    @Test
    void missingEmptyOrBrokenConfigGivesDefaults() throws Exception {
        JNVConfig defaults = JNVConfig.createDefault();
        // A missing file, an empty one, broken JSON, and valid JSON with an unknown mode and a
        // blank device id; each falls back to the defaults field by field.
        for (String content : new String[]{null, "", "{broken", "{\"activationMode\":\"LOUD\",\"inputDeviceId\":\" \"}"}) {
            if (content == null) java.nio.file.Files.deleteIfExists(Host.CONFIG);
            else Host.config(content);
            JNVConfig c = JNVConfigIO.loadOrDefault();
            assertEquals(defaults.activationMode, c.activationMode, content);
            assertEquals(defaults.inputDeviceId, c.inputDeviceId, content);
            assertEquals(defaults.masterVolume, c.masterVolume, content);
        }
    }

    @Test
    void simpleSliderLabelFollowsItsProviderAndOnlyAPlayerMoveReportsAChange() {
        List<Double> changes = new ArrayList<>();
        // The starting value 1.5 is shown as 1.0, held within the slider's 0 to 1 range.
        JNVSimpleSlider slider = new JNVSimpleSlider(0, 0, 100, 20, 1.5, v -> class_2561.method_43470("Gain " + v), changes::add);
        assertEquals("Gain 1.0", slider.message().plain());
        // setValue01 updates the label but reports nothing; only slide, as a player's drag, calls
        // the change listener.
        slider.setValue01(0.5);
        assertEquals("Gain 0.5", slider.message().plain());
        assertEquals(List.of(), changes);
        slider.slide(0.25);
        assertEquals(List.of(0.25), changes);
        assertEquals("Gain 0.25", slider.message().plain());
    }

    @Test
    void chatLogPostsOncePerKeyWithinItsCooldown() throws Exception {
        Host.join("{}");
        int mark = Host.chatMark();
        // A repeat of the same key within the 60 s cooldown is dropped, while a different key
        // posts on its own; lines get the [MelbeRex] prefix and appear after a tick.
        JNVChatLog.warn("test_a", 60_000L, "first");
        JNVChatLog.warn("test_a", 60_000L, "again");
        JNVChatLog.error("test_b", 60_000L, "other");
        Host.ticks(1);
        assertEquals(List.of("[MelbeRex] first", "[MelbeRex] other"), Host.chatSince(mark));
    }
}
