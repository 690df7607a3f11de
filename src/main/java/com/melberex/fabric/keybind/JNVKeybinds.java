/*
 * Registers five key bindings once and polls them at the end of every client tick. The hold key's
 * state is pushed to the audio manager on each tick. The settings key opens a quick screen. The
 * three toggle keys change mic mute, speaker mute or activation mode, show the new state to the
 * player, then copy the audio manager's current values into the config and save it.
 */
package com.melberex.fabric.keybind;

import com.melberex.fabric.MelbeRexFabric;
import com.melberex.fabric.config.JNVConfig;
import com.melberex.fabric.config.JNVConfigIO;
import com.melberex.fabric.gui.JNVQuickScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

public final class JNVKeybinds {
    public static final String CATEGORY = "category.melberex";

    private static class_304 OPEN_SETTINGS;

    private static class_304 TOGGLE_MIC_MUTE;
    private static class_304 TOGGLE_SPEAKER_MUTE;
    private static class_304 TOGGLE_ACTIVATION;

    private static class_304 HOLD_PTT; // удержание

    /**
     * Guards bootstrap so a second call registers neither the keys nor the tick listener again.
     */
    private static boolean booted = false;

    private JNVKeybinds() {}

    public static void bootstrap() {
        if (booted) return;
        booted = true;

        OPEN_SETTINGS = KeyBindingHelper.registerKeyBinding(
                new class_304("key.melberex.open_settings", GLFW.GLFW_KEY_O, CATEGORY)
        );

        TOGGLE_MIC_MUTE = KeyBindingHelper.registerKeyBinding(
                new class_304("key.melberex.toggle_mic_mute", GLFW.GLFW_KEY_M, CATEGORY)
        );

        TOGGLE_SPEAKER_MUTE = KeyBindingHelper.registerKeyBinding(
                new class_304("key.melberex.toggle_speaker_mute", GLFW.GLFW_KEY_N, CATEGORY)
        );

        TOGGLE_ACTIVATION = KeyBindingHelper.registerKeyBinding(
                new class_304("key.melberex.toggle_ptt", GLFW.GLFW_KEY_P, CATEGORY)
        );

        HOLD_PTT = KeyBindingHelper.registerKeyBinding(
                new class_304("key.melberex.hold_ptt", GLFW.GLFW_KEY_V, CATEGORY)
        );

        ClientTickEvents.END_CLIENT_TICK.register(JNVKeybinds::onTick);
    }

    private static void onTick(class_310 client) {
        if (client == null) return;

        // Hold PTT -> аудио-менеджер сам решает: PTT режим или нет
        if (MelbeRexFabric.AUDIO != null) {
            // Sent every tick, pressed or not, so a release is passed on at the next tick.
            MelbeRexFabric.AUDIO.setPttPressed(HOLD_PTT.method_1434());
        }

        // Each loop runs until method_1436 returns false, so several presses queued in one tick
        // are each acted on; two mic toggles in one tick cancel out but still save twice.
        while (OPEN_SETTINGS.method_1436()) {
            client.method_1507(new JNVQuickScreen());
        }

        while (TOGGLE_MIC_MUTE.method_1436()) {
            MelbeRexFabric.AUDIO.toggleMicMuted();
            hud(client, MelbeRexFabric.AUDIO.isMicMuted() ? "§cMelbeRex: Mic Muted" : "§aMelbeRex: Mic Unmuted");
            persistRuntimeToConfig();
        }

        while (TOGGLE_SPEAKER_MUTE.method_1436()) {
            MelbeRexFabric.AUDIO.toggleSpeakerMuted();
            hud(client, MelbeRexFabric.AUDIO.isSpeakerMuted() ? "§cMelbeRex: Speaker Muted" : "§aMelbeRex: Speaker Unmuted");
            persistRuntimeToConfig();
        }

        while (TOGGLE_ACTIVATION.method_1436()) {
            JNVConfig.ActivationMode now = MelbeRexFabric.AUDIO.getActivationMode();
            // Only VAD goes to PTT; every other mode, PTT included, goes to VAD.
            JNVConfig.ActivationMode next = (now == JNVConfig.ActivationMode.VAD)
                    ? JNVConfig.ActivationMode.PTT
                    : JNVConfig.ActivationMode.VAD;

            MelbeRexFabric.AUDIO.setActivationMode(next);
            hud(client, (next == JNVConfig.ActivationMode.PTT)
                    ? "§eMelbeRex: Activation = PTT (hold V)"
                    : "§eMelbeRex: Activation = VAD");
            persistRuntimeToConfig();
        }
    }

    /**
     * Copies five runtime audio values into the config, sanitizes it and saves it on every toggle;
     * with no config loaded nothing is written.
     */
    private static void persistRuntimeToConfig() {
        if (MelbeRexFabric.CONFIG == null) return;

        MelbeRexFabric.CONFIG.masterVolume = MelbeRexFabric.AUDIO.getMasterVolume();
        MelbeRexFabric.CONFIG.micMuted = MelbeRexFabric.AUDIO.isMicMuted();
        MelbeRexFabric.CONFIG.speakerMuted = MelbeRexFabric.AUDIO.isSpeakerMuted();
        MelbeRexFabric.CONFIG.activationMode = MelbeRexFabric.AUDIO.getActivationMode();
        MelbeRexFabric.CONFIG.vadThreshold = MelbeRexFabric.AUDIO.getVadThreshold();

        MelbeRexFabric.CONFIG.sanitize();
        JNVConfigIO.save(MelbeRexFabric.CONFIG);
    }

    private static void hud(class_310 client, String msg) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(msg), false);
        }
    }
}
