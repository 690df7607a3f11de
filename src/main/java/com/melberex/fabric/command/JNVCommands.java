/*
 * Registers a client-side /jnv audio command that replies with a multi-line status report taken
 * from the given JNVAudioEngine. The command tree is added whenever Fabric's client command
 * registration event fires. The engine getters are called when the command runs, so each report
 * shows the current values.
 */
package com.melberex.fabric.command;

import com.melberex.fabric.audio.JNVAudioEngine;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public final class JNVCommands {
    /**
     * Not instantiable; the class only offers the static register.
     */
    private JNVCommands() {}

    /**
     * /jnv audio : 音声状態を表示する
     */
    public static void register(JNVAudioEngine audio) {
        // Each call to register adds another listener that registers the same literal.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("jnv")
                    // status
                    .then(ClientCommandManager.literal("audio").executes(ctx -> {
                        FabricClientCommandSource s = ctx.getSource();
                        // The report is built as one string, passed through
                        // class_2561.method_43470 and sent as feedback to the command source.
                        s.sendFeedback(class_2561.method_43470(
                                "MelbeRex Audio Status\n" +
                                        "- running: " + audio.isRunning() + "\n" +
                                        "- masterVolume: " + audio.getMasterVolume() + "\n" +
                                        "- micMuted: " + audio.isMicMuted() + "\n" +
                                        "- speakerMuted: " + audio.isSpeakerMuted() + "\n" +
                                        "- pttEnabled: " + audio.isPttEnabled() + "\n" +
                                        "- vadEnabled: " + audio.isVadEnabled() + "\n" +
                                        "- vadThreshold: " + audio.getVadThreshold() + "\n" +
                                        "- lastTalker: " + audio.getLastTalker() + "\n" +
                                        "- lastSeq: " + audio.getLastSeq()
                        ));

                        // Brigadier takes the returned int as the command result; 1 reports one
                        // success.
                        return 1;
                    }))
            );
        });
    }
}
