/*
 * Runs the client side of a handshake that fetches a token and a UDP port over the melberex:main
 * channel and then starts the UDP client. JOIN arms a retry counter, and the end-of-tick handler
 * sends REQ every 20 ticks up to five times. The RES receiver stops the retries, parses the reply
 * and connects once per session. The static state fields are shared by these handlers, reset on
 * DISCONNECT and re-armed by requestSecretNow.
 */
package com.melberex.fabric.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Клиентская регистрация для Fabric:
 * - регистрирует payload melberex:main
 * - отправляет REQ 20 тиков после JOIN (1 сек)
 * - получает RES -> достает token + udpPort -> start UDP
 */

public final class JNVPluginMsgClient {
    private static boolean bootstrapped = false;

    /**
     * waiting arms the tick handler, ticksUntilSend counts down to the next REQ, attemptsLeft caps
     * retries, and udpConnectIssued lets only the first accepted RES connect.
     */
    private static boolean waiting = false;
    private static int ticksUntilSend = 0;
    private static int attemptsLeft = 0;
    private static boolean udpConnectIssued = false;

    private JNVPluginMsgClient() {}

    public static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;

        // Регистрация payload types
        PayloadTypeRegistry.playC2S().register(JNVPayload.ID, JNVPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(JNVPayload.ID, JNVPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(JNVPayload.ID, (payload, context) -> {
            byte[] data = payload.data();
            if (data == null || data.length < 3) return;

            if (data[0] != 'R' || data[1] != 'E' || data[2] != 'S') return;

            // Retries stop as soon as the RES prefix matches, before the body is checked, so a
            // malformed reply is not retried.
            waiting = false;
            attemptsLeft = 0;
            ticksUntilSend = 0;

            try {
                // The body after RES is a big-endian unsigned 16-bit token length of 1 to 512, the
                // UTF-8 token, then an unsigned 16-bit port. For token abc and port 24454 the
                // whole message is R E S 00 03 61 62 63 5F 86, ten bytes.
                ByteBuffer bb = ByteBuffer.wrap(data, 3, data.length - 3).order(ByteOrder.BIG_ENDIAN);

                if (bb.remaining() < 2) return;
                int tokenLen = bb.getShort() & 0xFFFF;
                if (tokenLen <= 0 || tokenLen > 512) return;
                if (bb.remaining() < tokenLen + 2) return;

                byte[] tokenBytes = new byte[tokenLen];
                bb.get(tokenBytes);
                String token = new String(tokenBytes, StandardCharsets.UTF_8);

                int udpPort = bb.getShort() & 0xFFFF;
                if (udpPort <= 0 || udpPort > 65535) return;

                context.client().execute(() -> {
                    class_310 mc = context.client();
                    if (mc == null || mc.field_1724 == null) return;

                    // Checked inside the task handed to execute, so a repeated RES is ignored
                    // until JOIN, DISCONNECT or requestSecretNow clears the flag.
                    if (udpConnectIssued) return;
                    udpConnectIssued = true;

                    UUID uuid = mc.field_1724.method_5667();
                    String host = JNVNetManager.currentHost(); // UDP на тот же хост

                    msg("§aMelbeRex: got RES -> UDP " + host + ":" + udpPort);

                    JNVNetManager.stopUdp();
                    JNVNetManager.connectUdp(host, udpPort, uuid, token);
                });

            } catch (Throwable t) {
                context.client().execute(() -> msg("§cMelbeRex: RES parse failed: " + t.getClass().getSimpleName()));
            }
        });

        // JOIN -> через 1 сек пытаемся REQ
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // REQ goes out 20, 40, 60, 80 and 100 counted ticks after joining, and without a RES
            // the failure message appears at tick 120; ticks count only while a player and
            // connection exist.
            waiting = true;
            attemptsLeft = 5;
            ticksUntilSend = 20; // 1 секунда
            udpConnectIssued = false;
            msg("§7MelbeRex: joined, requesting secret...");
        });

        // DISCONNECT -> чистим
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            waiting = false;
            attemptsLeft = 0;
            ticksUntilSend = 0;
            udpConnectIssued = false;
            JNVNetManager.stopUdp();
        });

        // Тик-событие через Fabric API
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!waiting) return;
            if (client == null || client.field_1724 == null || client.method_1562() == null) return;

            if (udpConnectIssued) {
                waiting = false;
                return;
            }

            // Counts down before the check, so a value of 1 sends on the very next counted tick.
            ticksUntilSend--;
            if (ticksUntilSend > 0) return;

            if (attemptsLeft <= 0) {
                waiting = false;
                msg("§cMelbeRex: no RES from server (plugin missing/channel mismatch?)");
                return;
            }

            // An attempt is used even when sendREQ returns without sending.
            attemptsLeft--;
            sendREQ();
            ticksUntilSend = 20; // повтор через секунду
        });
    }

    /** Вручную включить ожидание REQ->RES */
    public static void requestSecretNow() {
        waiting = true;
        attemptsLeft = 5;
        // The first REQ goes out on the next counted tick instead of after a second; clearing
        // udpConnectIssued lets a new RES replace the running UDP client.
        ticksUntilSend = 1;
        udpConnectIssued = false;
        msg("§7MelbeRex: manual secret request.");
    }

    private static void sendREQ() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) return;

        byte[] req = new byte[]{ 'R', 'E', 'Q' };
        ClientPlayNetworking.send(new JNVPayload(req));
        msg("§7MelbeRex: sent REQ (melberex:main)");
    }

    private static void msg(String s) {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(s), false);
        }
    }
}
