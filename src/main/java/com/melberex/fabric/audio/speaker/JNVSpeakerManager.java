/*
 * Picks one speaker backend and drives it, preferring OpenAL and falling back to JavaSound.
 * openWithReport tears down the previous backend, creates a JNVOpenALSoundManager and wraps it in
 * a JNVOpenALSpeaker. If either step fails, both are closed and the same device id is offered to
 * the JavaSound speaker. Volume and playback calls go to active, and they do nothing while no
 * backend is open. lastOpenALError keeps the OpenAL failure reason even when the fallback
 * succeeds.
 */
package com.melberex.fabric.audio.speaker;

import com.melberex.fabric.audio.openal.JNVOpenALSoundManager;
import com.melberex.fabric.audio.speaker.impl.JNVJavaxSpeaker;
import com.melberex.fabric.audio.speaker.impl.JNVOpenALSpeaker;

import java.util.ArrayList;
import java.util.List;

public final class JNVSpeakerManager {
    private JNVOpenALSoundManager sm;//openal设备上下文
    private JNVOpenALSpeaker openal;

    public static final class OpenReport {
        public final boolean ok;
        public final boolean usedFallback; // true => 我们打开的是 Java 音频
        public final String backend;       // "OpenAL" / "JavaSound" / "None"

        public OpenReport(boolean ok, boolean usedFallback, String backend) {
            this.ok = ok;
            this.usedFallback = usedFallback;
            this.backend = backend;
        }
    }
    /**
     * A single JavaSound speaker is reused across opens; close() closes it but never replaces it.
     */
    private final JNVSpeaker javax=new JNVJavaxSpeaker();
    private JNVSpeaker active;

    private volatile String lastOpenALError = null;

    public String getLastOpenALError() {
        return lastOpenALError;
    }

    /**
     * 获取完整设备列表：
     * - 优先 OpenAL
     * - 若 OpenAL 不支持枚举或出错：用 javax 的 listDevices 填充
     */
    public List<JNVSpeaker.DeviceEntry> listDevicesPreferOpenAL() {
        // OpenAL device names serve as both id and display name. JavaSound entries are used only
        // when OpenAL yields none, so the two lists are never mixed.
        List<JNVSpeaker.DeviceEntry> out = new ArrayList<>();
        try {
            for (String s : JNVOpenALSoundManager.getAllSpeakers()) {
                if (s != null && !s.isBlank()) out.add(new JNVSpeaker.DeviceEntry(s, s));
            }
        } catch (Throwable ignored) {}
        if (out.isEmpty()) {
            try { out.addAll(javax.listDevices()); } catch (Throwable ignored) {}
        }
        return out;
    }
    public String getActiveBackendName() {
        return active != null ? active.getBackendName() : "None";
    }

    public OpenReport openWithReport(String deviceId) {
        close();
        lastOpenALError = null;

        // "NOT_SET" means no device was chosen: nothing is opened and the report is not ok.
        if ("NOT_SET".equals(deviceId)) {
            active = null;
            return new OpenReport(false, false, "None");
        }

        // 1) 尝试 OpenAL
        try {
            // deviceId 是 String（比如 "SYSTEM_DEFAULT" 或真实设备名）
            String requested = "SYSTEM_DEFAULT".equals(deviceId) ? null : deviceId;

            // "SYSTEM_DEFAULT" becomes null, so the sound manager skips the requested-name stage
            // and tries the default device name, then null.
            sm = new JNVOpenALSoundManager(requested);

            // open() already closed itself on failure, so this close() only unbinds and resets
            // handles that are already 0.
            if (!sm.open()) {
                lastOpenALError = sm.getLastError();
                sm.close();
                sm = null;
                // 注意：不 return，走 fallback
            } else {
                openal = new JNVOpenALSpeaker(sm);
                // The speaker is given the original deviceId, including "SYSTEM_DEFAULT", not the
                // translated name.
                if (openal.open(deviceId)) {
                    active = openal;
                    return new OpenReport(true, false, "OpenAL");
                }

                lastOpenALError = openal.getLastError();
                try { openal.close(); } catch (Throwable ignored) {}
                try { sm.close(); } catch (Throwable ignored) {}
                openal = null;
                sm = null;
                // fallthrough -> javax
            }

        } catch (Throwable t) {
            // openal and sm may be half built at this point, so each is closed on its own guard
            // before both are cleared.
            lastOpenALError = "OpenAL exception=" + t.getClass().getSimpleName();
            try { if (openal != null) openal.close(); } catch (Throwable ignored) {}
            try { if (sm != null) sm.close(); } catch (Throwable ignored) {}
            openal = null;
            sm = null;
            // fallthrough -> javax
        }

        // 2) fallback JavaSound
        if (javax.open(deviceId)) {
            // usedFallback tells the caller that JavaSound was opened, and lastOpenALError says
            // why OpenAL was not.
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
        // The OpenAL speaker also has its executor shut down, so a new one is built on each open;
        // the JavaSound speaker is only closed and stays reusable.
        try { if (openal != null) { openal.close(); openal.shutdownExecutor(); } } catch (Throwable ignored) {}
        try { if (javax != null) javax.close(); } catch (Throwable ignored) {}
        try { if (sm != null) sm.close(); } catch (Throwable ignored) {}
        openal = null; sm = null;

        active = null;
    }

    public boolean isOpen() { return active != null && active.isOpen(); }

    public void setMasterVolume(double v01to2) {
        if (active != null) active.setMasterVolume(v01to2);
    }
    public double getMasterVolume() {
        // With no backend, 1.0 is reported even though no volume is stored.
        return active != null ? active.getMasterVolume() : 1.0;
    }

    public void play(short[] pcm960) {
        if (active != null) active.play(pcm960);
    }

    public void playSilenceFrame() {
        if (active != null) active.playSilenceFrame();
    }

}
