/*
 * Derives the UDP target host and port from the current server entry's address. Keeps at most one
 * UDP client in a static volatile field, replaced or cleared only through the synchronized connect
 * and stop methods.
 */
package com.melberex.fabric.net;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_642;

public final class JNVNetManager {
    private static volatile JNVUdpClient udp;

    private JNVNetManager() {}

    public static String currentHost() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return "127.0.0.1";

        class_642 entry = mc.method_1558();
        if (entry == null || entry.field_3761 == null || entry.field_3761.isBlank()) return "127.0.0.1";

        // Cuts at the first colon, so an address written name:25570 gives name; with no colon the
        // whole trimmed address is returned.
        String addr = entry.field_3761.trim();
        int idx = addr.indexOf(':');
        return (idx >= 0) ? addr.substring(0, idx) : addr;
    }

    public static int currentMcPortOrDefault(int def) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return def;

        class_642 entry = mc.method_1558();
        if (entry == null || entry.field_3761 == null) return def;

        String addr = entry.field_3761.trim();
        int idx = addr.lastIndexOf(':');
        // A missing or trailing colon, as in name or name:, gives def, as does a non-numeric port.
        if (idx < 0 || idx + 1 >= addr.length()) return def;

        try { return Integer.parseInt(addr.substring(idx + 1)); }
        catch (Exception ignored) { return def; }
    }

    public static synchronized void connectUdp(String host, int port, UUID uuid, String token) {
        stopUdp();
        udp = new JNVUdpClient(host, port, uuid, token);
        udp.start();
    }

    public static synchronized void stopUdp() {
        if (udp != null) {
            try { udp.stop(); } catch (Throwable ignored) {}
            udp = null;
        }
    }

    /**
     * Reports only that a client object is held, not that the server has answered it.
     */
    public static boolean isUdpRunning() {
        return udp != null;
    }

    public static JNVUdpClient getUdp() {
        return udp;
    }
}
