/*
 * Connects voice chat to the Fabric client events. On joining a server it stops any audio and UDP
 * session, reloads the config from disk and applies it. On disconnect it tears both down. Each
 * client tick it checks whether the UDP client is connected and starts or stops the audio engine
 * when that state changes. CONFIG holds the live settings and DRAFT a lazily made editable copy,
 * which is either committed back or discarded.
 */
package com.melberex.fabric;

import com.melberex.fabric.audio.JNVAudioEngine;
import com.melberex.fabric.command.JNVCommands;
import com.melberex.fabric.config.JNVConfig;
import com.melberex.fabric.config.JNVConfigIO;
import com.melberex.fabric.keybind.JNVKeybinds;
import com.melberex.fabric.net.JNVNetManager;
import com.melberex.fabric.net.JNVPluginMsgClient;
import com.melberex.fabric.net.JNVUdpClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public final class MelbeRexFabric implements ClientModInitializer {

    public static final JNVAudioEngine AUDIO = new JNVAudioEngine();

    public static volatile JNVConfig CONFIG = JNVConfig.createDefault();
    public static volatile JNVConfig DRAFT = null;

    private boolean lastUdpConnected = false;

    /**
     * The draft is created on first use as a copy of CONFIG, so edits made through it leave the
     * live config untouched until commitDraftToConfig runs.
     */
    public static JNVConfig draft() {
        JNVConfig d = DRAFT;
        if (d == null) {
            d = JNVConfig.copyOf(CONFIG);
            DRAFT = d;
        }
        return d;
    }

    public static void discardDraft() {
        DRAFT = null;
    }

    /**
     * This copies the draft instead of aliasing it, so later draft edits do not leak into CONFIG.
     * It does not apply or save anything; applyAndSaveConfig does that.
     */
    public static void commitDraftToConfig() {
        if (DRAFT != null) CONFIG = JNVConfig.copyOf(DRAFT);
    }

    public static void applyAndSaveConfig() {
        AUDIO.applyConfig(CONFIG);
        JNVConfigIO.save(CONFIG);
    }

    @Override
    public void onInitializeClient() {

        JNVPluginMsgClient.bootstrap();

        JNVKeybinds.bootstrap();

        JNVCommands.register(AUDIO);

        // Any session left over from a previous server is stopped before the config is reloaded.
        // applyConfig then sees the device ids that stop reset, so it reopens the devices.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            lastUdpConnected = false;

            AUDIO.stop();
            JNVNetManager.stopUdp();

            CONFIG = JNVConfigIO.loadOrDefault();
            DRAFT = null;

            AUDIO.applyConfig(CONFIG);
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {

            AUDIO.stop();

            JNVNetManager.stopUdp();
            lastUdpConnected = false;

            DRAFT = null;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            JNVUdpClient udp = JNVNetManager.getUdp();
            boolean nowConnected = udp != null && udp.isConnected();

            // Audio starts only on the tick where the connection first appears. If start throws,
            // the engine is stopped, but lastUdpConnected still becomes true, so there is no retry
            // until the connection drops and returns.
            if (nowConnected && !lastUdpConnected) {

                try {
                    AUDIO.start(udp, CONFIG);
                } catch (Throwable t) {

                    AUDIO.stop();
                }
            }

            if (!nowConnected && lastUdpConnected) {
                AUDIO.stop();
            }

            lastUdpConnected = nowConnected;
        });
    }
}
