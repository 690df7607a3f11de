/*
 * Wraps a raw byte array as a custom payload on the melberex:main channel, so one type carries
 * both REQ and RES messages in both directions. Encoding writes the bytes with no length prefix.
 * Decoding takes every readable byte of the buffer as the message.
 */
package com.melberex.fabric.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Fabric CustomPayload -> PluginMessage payload на канале melberex:main.
 * При чтении размер ограничивается до 1 МБ.
 */

public record JNVPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<JNVPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("melberex", "main"));

    public static final class_9139<class_9129, JNVPayload> CODEC =
            new class_9139<class_9129, JNVPayload>() {
                @Override
                public void encode(class_9129 buf, JNVPayload value) {
                    byte[] b = value.data();
                    // A null array is sent as an empty payload.
                    if (b == null) b = new byte[0];
                    buf.method_52983(b);
                }

                @Override
                public JNVPayload decode(class_9129 buf) {
                    int len = buf.readableBytes();
                    if (len < 0) len = 0;
                    if (len > 1024 * 1024) len = 1024 * 1024;
                    byte[] b = new byte[len];
                    buf.method_52979(b);
                    return new JNVPayload(b);
                }
            };

    /**
     * Returns the shared ID so the registry can match this payload to its codec.
     */
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
