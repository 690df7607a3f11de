package de.maxhenkel.opus4j;

import java.util.Arrays;

import io.github.jaredmdobson.concentus.OpusApplication;

/** Stand-in for opus4j's OpusEncoder: VOIP Opus through Concentus, one frame per call. */
public class OpusEncoder {
    private final io.github.jaredmdobson.concentus.OpusEncoder encoder;
    private final int channels;

    public OpusEncoder(int sampleRate, int channels) throws Exception {
        this.encoder = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
        this.channels = channels;
    }

    public byte[] encode(short[] pcm) throws Exception {
        byte[] out = new byte[4000];
        int length = encoder.encode(pcm, 0, pcm.length / channels, out, 0, out.length);
        return Arrays.copyOf(out, length);
    }

    /**
     * Frees nothing in this stub; opus4j's close releases its native encoder.
     */
    public void close() {}
}
