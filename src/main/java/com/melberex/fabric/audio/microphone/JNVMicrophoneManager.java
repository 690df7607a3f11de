/*
 * Opens a microphone through OpenAL first and falls back to JavaSound. active points at whichever
 * backend succeeded, and every poll is forwarded to it. Each open first closes both backends, so
 * at most one is capturing at a time. Device ids are backend-specific: OpenAL uses the device
 * name, while JavaSound uses a composite of mixer fields.
 */
package com.melberex.fabric.audio.microphone;

import com.melberex.fabric.audio.microphone.impl.JNVJavaxMicrophone;
import com.melberex.fabric.audio.microphone.impl.JNVOpenALMicrophone;

import java.util.ArrayList;
import java.util.List;

public final class JNVMicrophoneManager {

    /**
     * ok=false always comes with backend "None" and usedFallback=false. usedFallback is true only
     * when JavaSound opened.
     */
    public static final class OpenReport {
        public final boolean ok;
        public final boolean usedFallback;
        public final String backend;

        public OpenReport(boolean ok, boolean usedFallback, String backend) {
            this.ok = ok;
            this.usedFallback = usedFallback;
            this.backend = backend;
        }
    }

    private final JNVOpenALMicrophone openal = new JNVOpenALMicrophone();
    private final JNVMicrophone javax = new JNVJavaxMicrophone();

    private JNVMicrophone active;

    /**
     * Reset on every open. It is set only when OpenAL failed and the JavaSound fallback was tried.
     */
    private volatile String lastOpenALError = null;

    public String getLastOpenALError() {
        return lastOpenALError;
    }

    /**
     * JavaSound devices are listed only when OpenAL returns none or throws, so the two backends'
     * ids are never mixed in one list.
     */
    public List<JNVMicrophone.DeviceEntry> listDevicesPreferOpenAL() {
        List<JNVMicrophone.DeviceEntry> out = new ArrayList<>();
        try { out.addAll(openal.listDevices()); } catch (Throwable ignored) {}
        if (out.isEmpty()) {
            try { out.addAll(javax.listDevices()); } catch (Throwable ignored) {}
        }
        return out;
    }

    public String getActiveBackendName() {
        return active != null ? active.getBackendName() : "None";
    }

    public OpenReport openWithReport(String deviceId) {
        // Closing both backends first ensures that a failed open leaves nothing capturing.
        close();
        lastOpenALError = null;

        // "NOT_SET" means no device was chosen. Neither backend is tried.
        if ("NOT_SET".equals(deviceId)) {
            active = null;
            return new OpenReport(false, false, "None");
        }

        // tenta OpenAL
        if (openal.open(deviceId)) {
            active = openal;
            return new OpenReport(true, false, "OpenAL");
        }

        // guarda a razão real do OpenAL antes de trocar fallback
        try {
            lastOpenALError = openal.getLastError();
        } catch (Throwable ignored) {
            lastOpenALError = null;
        }

        // fallback JavaSound
        if (javax.open(deviceId)) {
            active = javax;
            return new OpenReport(true, true, "JavaSound");
        }

        active = null;
        return new OpenReport(false, false, "None");
    }

    public boolean open(String deviceId) {
        return openWithReport(deviceId).ok;
    }

    public void close() {
        try { openal.close(); } catch (Throwable ignored) {}
        try { javax.close(); } catch (Throwable ignored) {}
        active = null;
    }

    public boolean isOpen() {
        return active != null && active.isOpen();
    }

    /**
     * Null when nothing is open or the active backend has no full frame yet.
     */
    public short[] pollFrame() {
        if (active == null) return null;
        return active.pollFrame();
    }
}
