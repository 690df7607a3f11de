/*
 * Turns ALC error codes into readable names for error messages: alcErrorString reads and clears a
 * device's pending error, and alcErrorName maps a code to its constant name.
 */
package com.melberex.fabric.audio.openal;

import org.lwjgl.openal.ALC10;

public final class JNVOpenALUtil {
    private JNVOpenALUtil(){}

    /**
     * A null device name is shown as "<default>".
     */
    public static String safeDeviceName(String devName) {
        return devName == null ? "<default>" : devName;
    }

    public static String alcErrorString(long device) {
        try {
            int err = ALC10.alcGetError(device);
            return alcErrorName(err);
        } catch (Throwable t) {
            return "ALC_ERROR(unknown)";
        }
    }

    public static String alcErrorName(int err) {
        return switch (err) {
            case ALC10.ALC_NO_ERROR -> "ALC_NO_ERROR";
            case ALC10.ALC_INVALID_DEVICE -> "ALC_INVALID_DEVICE";
            case ALC10.ALC_INVALID_CONTEXT -> "ALC_INVALID_CONTEXT";
            case ALC10.ALC_INVALID_ENUM -> "ALC_INVALID_ENUM";
            case ALC10.ALC_INVALID_VALUE -> "ALC_INVALID_VALUE";
            case ALC10.ALC_OUT_OF_MEMORY -> "ALC_OUT_OF_MEMORY";
            // Codes outside the six listed constants keep their number, e.g. 12345 gives
            // "ALC_UNKNOWN(12345)".
            default -> "ALC_UNKNOWN(" + err + ")";
        };
    }
}
