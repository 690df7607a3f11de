/*
 * Holds the mutable settings for devices, volume, mute flags and voice activation in public fields
 * that JNVConfigIO reads and writes directly. sanitize() pulls every field back into its valid
 * range or default. copyOf() gives an independent copy that has been sanitized.
 */
package com.melberex.fabric.config;

/**
 * MelbeRex の設定をまとめたクラス
 *
 * - DeviceID は String ID をそのまま保持（未設定は NOT_SET）
 * - activationMode は VAD / PTT のいずれか
 */
public final class JNVConfig {

    /**
     * Sentinel for a device that has not been chosen; sanitize turns null or blank ids into it.
     */
    public static final String NOT_SET = "NOT_SET";
    public static final String SYSTEM_DEFAULT = "SYSTEM_DEFAULT";

    public enum ActivationMode {
        VAD,
        PTT
    }

    // --- Devices (String DeviceID / NOT_SET 対応) ---
    public String inputDeviceId = NOT_SET;
    public String outputDeviceId = NOT_SET;

    // --- Audio ---
    public double masterVolume = 1.0;
    public boolean micMuted = false;
    public boolean speakerMuted = false;

    // --- Activation ---
    public ActivationMode activationMode = ActivationMode.VAD;
    public int vadThreshold = 800;

    public static JNVConfig createDefault() {
        return new JNVConfig();
    }

    public static JNVConfig copyOf(JNVConfig src) {
        JNVConfig d = new JNVConfig();
        // A null source yields defaults instead of an exception.
        if (src == null) return d;

        d.inputDeviceId = src.inputDeviceId;
        d.outputDeviceId = src.outputDeviceId;
        d.masterVolume = src.masterVolume;
        d.micMuted = src.micMuted;
        d.speakerMuted = src.speakerMuted;
        d.activationMode = src.activationMode;
        d.vadThreshold = src.vadThreshold;

        // Only the copy is sanitized: a source masterVolume of 3.5 becomes 2.0 in the copy and
        // stays 3.5 in the source.
        d.sanitize();
        return d;
    }

    /**
     * 読み込み後などに呼んで安全化する
     */
    public void sanitize() {
        // DeviceID: null/空は NOT_SET へ
        if (inputDeviceId == null || inputDeviceId.isBlank()) inputDeviceId = NOT_SET;
        if (outputDeviceId == null || outputDeviceId.isBlank()) outputDeviceId = NOT_SET;

        // volume
        if (masterVolume < 0.0) masterVolume = 0.0;
        // The 0.0–2.0 range matches the clamp in the speaker's setMasterVolume.
        if (masterVolume > 2.0) masterVolume = 2.0;

        // vadThreshold
        if (vadThreshold < 0) vadThreshold = 0;
        // The upper bound equals Short.MAX_VALUE, so 40000 becomes 32767.
        if (vadThreshold > 32767) vadThreshold = 32767;

        // activationMode
        if (activationMode == null) activationMode = ActivationMode.VAD;
    }
}
