/*
 * Fixed audio format: 48 kHz mono in 20 ms frames, so 48000 * 20 / 1000 = 960 samples per frame,
 * plus the jitter prebuffer depth in frames.
 */
package com.melberex.fabric.audio;

public final class JNVAudioConfig {
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 1;
    public static final int FRAME_MS = 20;
    public static final int SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_MS / 1000;

    public static final int JITTER_PREBUFFER = 3;

    private JNVAudioConfig() {}
}
