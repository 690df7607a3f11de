/*
 * Sends prefixed warn or error text to the local player's chat, dropping repeats of a key within
 * cooldownMs, and runs the send on the client's execute queue.
 */
package com.melberex.fabric.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class JNVChatLog {
  private JNVChatLog() {}

  private static final Map<String, Long> lastAt = new ConcurrentHashMap<>();

  public static void warn(String key, long cooldownMs, String msg) {
    post(key, cooldownMs, "§e[MelbeRex] " + msg);
  }

  public static void error(String key, long cooldownMs, String msg) {
    post(key, cooldownMs, "§c[MelbeRex] " + msg);
  }

  private static void post(String key, long cooldownMs, String coloredMsg) {
    long now = System.currentTimeMillis();
    Long last = lastAt.get(key);
    if (last != null && now - last < cooldownMs) return;
    // The time is stored before the player check, so a dropped post still starts the cooldown:
    // posted at 1000 with 5000 ms, the key stays silent until 6000.
    lastAt.put(key, now);

    class_310 mc = class_310.method_1551();
    if (mc == null || mc.field_1724 == null) return;

    mc.execute(() -> {
      try {
        // Checked again because the player may be gone by the time the task runs.
        if (mc.field_1724 != null) {
          mc.field_1724.method_7353(class_2561.method_43470(coloredMsg), false);
        }
      } catch (Throwable ignored) {}
    });
  }
}
