package com.melberex.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_304;

class ModLoadTest {
    @Test
    void launcherLoadsTheModAndItRegistersWhatTheGameNeeds() {
        // Only the launch matters here; the registries read below are filled as a side effect of
        // loading the mod.
        Host.launcher();

        class_2960 main = class_2960.method_60655("melberex", "main");
        assertNotNull(PayloadTypeRegistry.playC2S().codec(main));
        assertNotNull(PayloadTypeRegistry.playS2C().codec(main));
        assertTrue(ClientPlayNetworking.hasReceiver(main));

        // The list keeps registration order, and each key code is printed as a char, so a binding
        // on code 79 reads as O.
        List<String> keys = new ArrayList<>();
        for (class_304 k : KeyBindingHelper.registered()) {
            assertEquals("category.melberex", k.category());
            keys.add(k.translationKey() + "=" + (char) k.keyCode());
        }
        assertEquals(List.of("key.melberex.open_settings=O", "key.melberex.toggle_mic_mute=M",
                "key.melberex.toggle_speaker_mute=N", "key.melberex.toggle_ptt=P", "key.melberex.hold_ptt=V"), keys);

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // A fresh dispatcher knows no command yet, so the same input fails here; this proves the
        // callback below is what adds it.
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("jnv audio", m -> {}));
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        List<String> feedback = new ArrayList<>();
        // execute returns the command's result, 1 here, and the lambda source collects each
        // feedback message as plain text.
        assertEquals(1, dispatcher.execute("jnv audio", m -> feedback.add(m.plain())));
        assertTrue(feedback.get(0).startsWith("MelbeRex Audio Status"));

        // The plugin client and the mod itself each listen to join and disconnect; both and the
        // key bindings listen to the tick.
        assertEquals(2, ClientPlayConnectionEvents.JOIN.listenerCount());
        assertEquals(2, ClientPlayConnectionEvents.DISCONNECT.listenerCount());
        assertEquals(3, ClientTickEvents.END_CLIENT_TICK.listenerCount());
    }
}
