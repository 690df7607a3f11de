/*
 * Wraps an Opus encoder and decoder that are found entirely by reflection, so the codec classes
 * are only needed at run time. init() closes any old handles, runs a native loader, builds both
 * codec objects, and binds one encode method and one decode method to them. encode() and decode()
 * work only after init() has set ready. They never throw and never return null: every failure
 * gives an empty array. lastStatus keeps a short text record of the last init or close, for
 * diagnostics.
 */
package com.melberex.fabric.audio.codec;

import com.melberex.fabric.audio.JNVAudioConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class JNVOpusCodec {

    /**
     * Both codec objects are held as Object because their classes are only known by name. They are
     * released through safeClose, never through a typed call.
     */
    private Object encoder;
    private Object decoder;

    /**
     * These methods are looked up on the exact encoder and decoder instances above, so they must
     * be cleared and found again whenever those instances are replaced.
     */
    private Method mEncode;
    private Method mDecode;

    /**
     * Holds "init", "closed", a per-part found/missing summary, or "exception=" plus the
     * exception's simple class name.
     */
    private volatile String lastStatus = "init";
    private volatile boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    /**
     * All handles are closed and cleared first, so a failed re-init never leaves stale methods
     * behind. ready becomes true only when all four pieces were found.
     */
    public void init() {
        ready = false;
        lastStatus = "init";

        safeClose(encoder);
        safeClose(decoder);
        encoder = null;
        decoder = null;
        mEncode = null;
        mDecode = null;

        try {
            // tryLoadNative swallows every failure, so the codec objects are still constructed
            // even when no loader method was found.
            tryLoadNative();

            encoder = createEncoder();
            decoder = createDecoder();

            mEncode = findEncodeMethod(encoder);
            mDecode = findDecodeMethod(decoder);

            // Example: if the encoder is built but none of its methods match, the status becomes
            // "decoder=true encoder=true mEncode=false mDecode=true (FAILED)".
            boolean ok = encoder != null && decoder != null && mEncode != null && mDecode != null;
            ready = ok;

            lastStatus =
                    "decoder=" + (decoder != null) +
                            " encoder=" + (encoder != null) +
                            " mEncode=" + (mEncode != null) +
                            " mDecode=" + (mDecode != null) +
                            (ok ? " (OK)" : " (FAILED)");

        } catch (Throwable t) {
            // Throwable also catches linkage errors from native loading. Any handles already
            // created are kept and are closed by the next init() or close().
            ready = false;
            lastStatus = "exception=" + t.getClass().getSimpleName();
        }
    }

    public void close() {
        safeClose(encoder);
        safeClose(decoder);

        encoder = null;
        decoder = null;
        mEncode = null;
        mDecode = null;

        ready = false;
        lastStatus = "closed";
    }

    public byte[] encode(short[] pcm) {
        // The second null checks guard against reading fields while another thread is partway
        // through init() or close(), since only ready is volatile.
        if (!ready || encoder == null || mEncode == null) return new byte[0];
        if (pcm == null || pcm.length == 0) return new byte[0];

        try {
            Object out = invokeEncode(encoder, mEncode, pcm);

            if (out instanceof byte[] b) return b;

            // This path handles codecs that return a wrapper object instead of raw bytes.
            byte[] extracted = tryExtractByteArray(out);
            return extracted != null ? extracted : new byte[0];
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    public short[] decode(byte[] opusBytes) {
        if (!ready || decoder == null || mDecode == null) return new short[0];
        if (opusBytes == null || opusBytes.length == 0) return new short[0];

        try {
            Object out = invokeDecode(decoder, mDecode, opusBytes);

            if (out instanceof short[] s) return s;

            if (out instanceof short[][] arr) {
                // For a two-dimensional result, only the first row is returned. An empty or null
                // first row gives an empty array.
                if (arr.length == 0 || arr[0] == null) return new short[0];
                return arr[0];
            }

            return new short[0];
        } catch (Throwable t) {
            return new short[0];
        }
    }

    /**
     * Tries every loader class against every method name in order, and stops at the first
     * no-argument static method that runs without throwing. A missing class, missing method,
     * instance method or failing call moves on to the next candidate.
     */
    private static void tryLoadNative() {
        String[] classNames = new String[] {
                "de.maxhenkel.opus4j.Opus4J",
                "de.maxhenkel.opus4j.OpusLibrary",
                "de.maxhenkel.opus4j.Opus"
        };

        String[] mnames = new String[] {"load", "loadFromJar", "init"};

        for (String cn : classNames) {
            try {
                Class<?> c = Class.forName(cn);
                for (String mn : mnames) {
                    try {
                        Method m = c.getDeclaredMethod(mn);
                        m.setAccessible(true);
                        m.invoke(null);
                        return;
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * For each class name in turn, constructors are preferred in this order: (int, int, enum) with
     * a VOIP constant, then (int, int, int), then (int, int). Any exception moves on to the next
     * class name. Null means no candidate worked.
     */
    private static Object createEncoder() {
        String[] encoderNames = new String[] {
                "de.maxhenkel.opus4j.OpusEncoder",
                "de.maxhenkel.opus4j.encoder.OpusEncoder"
        };

        for (String cn : encoderNames) {
            try {
                Class<?> encClass = Class.forName(cn);

                // 1) tenta achar enum Application e escolher VOIP
                Object appVoip = tryGetVoipApplication(encClass);

                if (appVoip != null) {
                    for (Constructor<?> ctor : encClass.getConstructors()) {
                        Class<?>[] p = ctor.getParameterTypes();
                        if (p.length == 3 && p[0] == int.class && p[1] == int.class && p[2].isEnum()) {
                            return ctor.newInstance(JNVAudioConfig.SAMPLE_RATE, JNVAudioConfig.CHANNELS, appVoip);
                        }
                    }
                }

                // 2) fallback: constructor (int,int,int)
                for (Constructor<?> ctor : encClass.getConstructors()) {
                    Class<?>[] p = ctor.getParameterTypes();
                    if (p.length == 3 && p[0] == int.class && p[1] == int.class && p[2] == int.class) {
                        return ctor.newInstance(JNVAudioConfig.SAMPLE_RATE, JNVAudioConfig.CHANNELS, 2048);
                    }
                }

                // 3) fallback: (int,int)
                for (Constructor<?> ctor : encClass.getConstructors()) {
                    Class<?>[] p = ctor.getParameterTypes();
                    if (p.length == 2 && p[0] == int.class && p[1] == int.class) {
                        return ctor.newInstance(JNVAudioConfig.SAMPLE_RATE, JNVAudioConfig.CHANNELS);
                    }
                }

            } catch (Throwable ignored) {}
        }

        return null;
    }

    /**
     * Looks for a nested enum whose simple name contains "application" in any case. It takes a
     * public constant named VOIP in any case, or else valueOf("VOIP"), which is case-sensitive. If
     * valueOf throws, the search continues with the next nested class.
     */
    private static Object tryGetVoipApplication(Class<?> encClass) {
        try {
            for (Class<?> inner : encClass.getDeclaredClasses()) {
                if (!inner.isEnum()) continue;

                String simple = inner.getSimpleName().toLowerCase();
                if (!simple.contains("application")) continue;

                // tenta constants públicas VOIP
                Field[] fields = inner.getFields();
                for (Field f : fields) {
                    if (f.getType() != inner) continue;
                    if (f.getName().equalsIgnoreCase("VOIP")) {
                        return f.get(null);
                    }
                }

                // tenta valueOf("VOIP")
                try {
                    Method valueOf = inner.getMethod("valueOf", String.class);
                    return valueOf.invoke(null, "VOIP");
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only an (int, int) constructor taking sample rate and channel count is accepted.
     */
    private static Object createDecoder() {
        String[] decoderNames = new String[] {
                "de.maxhenkel.opus4j.OpusDecoder",
                "de.maxhenkel.opus4j.decoder.OpusDecoder"
        };

        for (String cn : decoderNames) {
            try {
                Class<?> c = Class.forName(cn);
                for (Constructor<?> ctor : c.getConstructors()) {
                    Class<?>[] p = ctor.getParameterTypes();
                    if (p.length == 2 && p[0] == int.class && p[1] == int.class) {
                        return ctor.newInstance(JNVAudioConfig.SAMPLE_RATE, JNVAudioConfig.CHANNELS);
                    }
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Scans public methods, including inherited ones, for a name containing "encode" that takes
     * short[] or (short[], int). getMethods has no defined order, so if several methods match, the
     * first one reached wins.
     */
    private static Method findEncodeMethod(Object enc) {
        if (enc == null) return null;

        for (Method m : enc.getClass().getMethods()) {
            String n = m.getName().toLowerCase();
            if (!n.contains("encode")) continue;

            Class<?>[] p = m.getParameterTypes();
            if (p.length == 1 && p[0].isArray() && p[0].getComponentType() == short.class) return m;
            if (p.length == 2 && p[0].isArray() && p[0].getComponentType() == short.class && p[1] == int.class) return m;
        }
        return null;
    }

    /**
     * This mirrors findEncodeMethod, but matches "decode" with byte[] or (byte[], int).
     */
    private static Method findDecodeMethod(Object dec) {
        if (dec == null) return null;

        for (Method m : dec.getClass().getMethods()) {
            String n = m.getName().toLowerCase();
            if (!n.contains("decode")) continue;

            Class<?>[] p = m.getParameterTypes();
            if (p.length == 1 && p[0] == byte[].class) return m;
            if (p.length == 2 && p[0] == byte[].class && p[1] == int.class) return m;
        }
        return null;
    }

    /**
     * For the two-argument form, the full array length is passed as the count. The Object[]
     * wrapper passes the array as one argument.
     */
    private static Object invokeEncode(Object enc, Method m, short[] pcm) throws Exception {
        Class<?>[] p = m.getParameterTypes();
        if (p.length == 1) return m.invoke(enc, new Object[]{pcm});
        if (p.length == 2 && p[1] == int.class) return m.invoke(enc, pcm, pcm.length);
        return m.invoke(enc, new Object[]{pcm});
    }

    private static Object invokeDecode(Object dec, Method m, byte[] opusBytes) throws Exception {
        Class<?>[] p = m.getParameterTypes();
        if (p.length == 1) return m.invoke(dec, new Object[]{opusBytes});
        if (p.length == 2 && p[1] == int.class) return m.invoke(dec, opusBytes, opusBytes.length);
        return m.invoke(dec, new Object[]{opusBytes});
    }

    /**
     * Calls a public no-argument close() if the object has one. A missing method or any failure is
     * ignored.
     */
    private static void safeClose(Object o) {
        if (o == null) return;
        try {
            Method m = o.getClass().getMethod("close");
            m.invoke(o);
        } catch (Throwable ignored) {}
    }

    /**
     * Tries the accessors getData, data and array in that order. If the first two are missing or
     * do not return byte[], the next one is tried. Null means nothing usable was found.
     */
    private static byte[] tryExtractByteArray(Object out) {
        if (out == null) return null;

        try {
            Method m = out.getClass().getMethod("getData");
            Object r = m.invoke(out);
            if (r instanceof byte[] b) return b;
        } catch (Throwable ignored) {}

        try {
            Method m = out.getClass().getMethod("data");
            Object r = m.invoke(out);
            if (r instanceof byte[] b) return b;
        } catch (Throwable ignored) {}

        try {
            Method m = out.getClass().getMethod("array");
            Object r = m.invoke(out);
            return (r instanceof byte[] b) ? b : null;
        } catch (Throwable ignored) {}

        return null;
    }
}
