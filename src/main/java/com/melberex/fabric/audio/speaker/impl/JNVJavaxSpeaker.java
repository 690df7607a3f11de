/*
 * Plays signed 16-bit little-endian PCM through a javax.sound SourceDataLine and serves as the
 * fallback backend. Devices are mixers that offer source lines, each identified by an id joined
 * from the mixer's name, description, vendor and version. open() looks that id up again among the
 * current mixers, or uses AudioSystem's default line for "SYSTEM_DEFAULT". play() scales each
 * sample by the volume, clamps it to short range and writes it to the line, which blocks until the
 * data is accepted.
 */
package com.melberex.fabric.audio.speaker.impl;

import com.melberex.fabric.audio.JNVAudioConfig;
import com.melberex.fabric.audio.speaker.JNVSpeaker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class JNVJavaxSpeaker implements JNVSpeaker {
    private SourceDataLine line;
    private boolean open;
    /**
     * volatile so that a setter call on one thread is seen by the thread calling play; the setter
     * keeps it within 0..2.
     */
    private volatile double volume = 1.0;

    @Override
    public List<DeviceEntry> listDevices() {
        List<DeviceEntry> out = new ArrayList<>();
        try {
            Mixer.Info[] infos = AudioSystem.getMixerInfo();
            for (Mixer.Info info : infos) {
                try {
                    Mixer mx = AudioSystem.getMixer(info);
                    Line.Info[] sources = mx.getSourceLineInfo();
                    if (sources != null && sources.length > 0) {
                        // The id, not the display name, is what open() matches, so two mixers with
                        // the same name but a different description, vendor or version stay
                        // distinct.
                        String id = makeId(info);
                        out.add(new DeviceEntry(id, info.getName()));
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Sorted case-insensitively by display name using Locale.ROOT, so the order does not
        // depend on the default locale.
        out.sort(Comparator.comparing(a -> a.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    @Override
    public boolean open(String deviceId) {
        close();
        if ("NOT_SET".equals(deviceId)) return false;

        try {
            // Sample rate and channel count come from JNVAudioConfig; the format is 16-bit signed
            // with bigEndian false, matching the LITTLE_ENDIAN buffer built in play.
            AudioFormat format = new AudioFormat(JNVAudioConfig.SAMPLE_RATE, 16, JNVAudioConfig.CHANNELS, true, false);
            DataLine.Info li = new DataLine.Info(SourceDataLine.class, format);

            SourceDataLine chosen;
            if ("SYSTEM_DEFAULT".equals(deviceId)) {
                chosen = (SourceDataLine) AudioSystem.getLine(li);
                // 30720 bytes, i.e. 15360 16-bit samples, is the requested line buffer size; the
                // line may settle on a different size.
                chosen.open(format, 30720);
            } else {
                Mixer.Info info = findInfoById(deviceId);
                // An id that matches no current mixer fails open rather than falling back to the
                // default line.
                if (info == null) return false;
                Mixer mx = AudioSystem.getMixer(info);
                chosen = (SourceDataLine) mx.getLine(li);
                chosen.open(format, 30720);
            }

            chosen.start();
            this.line = chosen;
            this.open = true;
            return true;
        } catch (Throwable t) {
            close();
            return false;
        }
    }

    private Mixer.Info findInfoById(String id) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (id.equals(makeId(info))) return info;
        }
        return null;
    }

    @Override
    public void close() {
        // open is cleared first, so isOpen turns false before the line is torn down; flush
        // discards any audio still queued.
        open = false;
        if (line != null) {
            try { line.flush(); } catch (Throwable ignored) {}
            try { line.stop(); } catch (Throwable ignored) {}
            try { line.close(); } catch (Throwable ignored) {}
            line = null;
        }
    }

    @Override
    public boolean isOpen() {
        return open && line != null;
    }

    @Override
    public void setMasterVolume(double v01to2) {
        // For example, -0.3 becomes 0 and 2.5 becomes 2.
        if (v01to2 < 0) v01to2 = 0;
        if (v01to2 > 2) v01to2 = 2;
        volume = v01to2;
    }

    @Override
    public double getMasterVolume() {
        return volume;
    }

    @Override
    public void play(short[] pcm960) {
        if (!isOpen() || pcm960 == null || pcm960.length == 0) return;

        // 应用音量 + clamp
        byte[] out = new byte[pcm960.length * 2];
        ByteBuffer bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        double vol = volume;

        for (short s : pcm960) {
            // For example, s=20000 at volume 2.0 gives 40000, which is clamped to 32767, while
            // s=-3 at volume 0.5 gives -1.5, which Math.round turns into -1.
            int sample = (int) Math.round(s * vol);
            if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
            if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
            bb.putShort((short) sample);
        }

        // The frame length comes from the array, not a fixed 960 samples.
        line.write(out, 0, out.length);
    }

    @Override
    public void playSilenceFrame() {
        if (!isOpen()) return;
        // Zero bytes are silence in signed PCM; the frame holds SAMPLES_PER_FRAME 16-bit samples.
        byte[] zeros = new byte[JNVAudioConfig.SAMPLES_PER_FRAME * 2];
        line.write(zeros, 0, zeros.length);
    }

    @Override
    public String getBackendName() {
        return "JavaSound";
    }

    private static String makeId(Mixer.Info info) {
        // Null fields become empty strings and newlines become spaces, so a mixer named "Out" with
        // a null description yields an id starting "Out||".
        return (safe(info.getName()) + "|" + safe(info.getDescription()) + "|" + safe(info.getVendor()) + "|" + safe(info.getVersion()))
                .replace("\n", " ")
                .trim();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
