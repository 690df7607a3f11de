/*
 * Holds the melberex:main plugin-message channel identifier as one shared constant.
 */
package com.melberex.fabric.net;

import net.minecraft.class_2960;

/**
 * Канал плагин-сообщений:
 * melberex:main
 */

public final class JNVChannels {
    public static final class_2960 MAIN = class_2960.method_60655("melberex", "main");

    private JNVChannels() {}
}
