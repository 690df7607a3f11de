package de.maxhenkel.opus4j;

import java.util.Arrays;

/** Stand-in for opus4j's OpusDecoder: Opus through Concentus, giving the frame's samples. */
public class OpusDecoder {
    private static final int MAX_FRAME = 5760;
    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private final int channels;

    public OpusDecoder(int sampleRate, int channels) throws Exception {
        this.decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        this.channels = channels;
    }

    public short[] decode(byte[] opus) throws Exception {
        short[] out = new short[MAX_FRAME * channels];
        int samples = decoder.decode(opus, 0, opus.length, out, 0, MAX_FRAME, false);
        return Arrays.copyOf(out, samples * channels);
    }

    /**
     * Frees nothing in this stub; opus4j's close releases its native decoder.
     */
    public void close() {}
}
