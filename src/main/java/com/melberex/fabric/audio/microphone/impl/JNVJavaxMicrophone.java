/*
 * Captures microphone audio through JavaSound as signed 16-bit little-endian PCM at the configured
 * rate and channel count. Devices are mixers that expose target lines, and each is identified by a
 * string built from the mixer's name, description, vendor and version. open() accepts
 * "SYSTEM_DEFAULT" or such an id. pollFrame() then reads one full frame at a time from the started
 * line.
 */
package com.melberex.fabric.audio.microphone.impl;

import com.melberex.fabric.audio.JNVAudioConfig;
import com.melberex.fabric.audio.microphone.JNVMicrophone;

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
import javax.sound.sampled.TargetDataLine;

public final class JNVJavaxMicrophone implements JNVMicrophone {

    private TargetDataLine line;
    private boolean open;

    @Override
    public List<DeviceEntry> listDevices() {
        List<DeviceEntry> out = new ArrayList<>();
        try {
            Mixer.Info[] infos = AudioSystem.getMixerInfo();
            for (Mixer.Info info : infos) {
                try {
                    Mixer mx = AudioSystem.getMixer(info);
                    Line.Info[] targets = mx.getTargetLineInfo();
                    // só interessa se tiver TargetDataLine (input)
                    if (targets != null && targets.length > 0) {
                        String id = makeId(info);
                        out.add(new DeviceEntry(id, info.getName()));
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        out.sort(Comparator.comparing(a -> a.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    @Override
    public boolean open(String deviceId) {
        close();

        if ("NOT_SET".equals(deviceId)) return false;

        try {
            // The line's byte order here is little-endian, and pollFrame decodes it with the same
            // byte order.
            AudioFormat format = new AudioFormat(JNVAudioConfig.SAMPLE_RATE, 16, JNVAudioConfig.CHANNELS, true, false);
            DataLine.Info li = new DataLine.Info(TargetDataLine.class, format);

            TargetDataLine chosen = null;

            if ("SYSTEM_DEFAULT".equals(deviceId)) {
                // default do SO
                chosen = (TargetDataLine) AudioSystem.getLine(li);
                // The buffer size is given in bytes, derived from the sample rate.
                chosen.open(format, JNVAudioConfig.SAMPLE_RATE * 2 * 16 / 100); // ~160ms buffer
            } else {
                // tenta achar mixer pelo id
                chosen = tryOpenById(deviceId, li, format);
                if (chosen == null) return false;
            }

            // line is set before start() so close() releases it if start throws; open is set only
            // after start() returns, so isOpen() stays false if open or start throws.
            line = chosen;
            chosen.start();
            open = true;
            return true;

        } catch (Throwable t) {
            close();
            return false;
        }
    }

    /**
     * Re-lists the devices so that only an id that is still present gets opened. Any failure while
     * getting or opening the line returns null.
     */
    private TargetDataLine tryOpenById(String id, DataLine.Info li, AudioFormat format) {
        // procura Mixer com ID equivalente
        for (DeviceEntry e : listDevices()) {
            if (!id.equals(e.id)) continue;

            try {
                // recria o mixer-info correspondente
                Mixer mx = AudioSystem.getMixer(findInfoById(id));
                TargetDataLine l = (TargetDataLine) mx.getLine(li);
                l.open(format, JNVAudioConfig.SAMPLE_RATE * 2 * 16 / 100);
                return l;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Linear search that rebuilds each mixer's id with makeId. Null if no mixer matches.
     */
    private Mixer.Info findInfoById(String id) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (id.equals(makeId(info))) return info;
        }
        return null;
    }

    @Override
    public void close() {
        // Clearing open first makes isOpen() false before the line is torn down. The line is
        // stopped before it is closed.
        open = false;
        if (line != null) {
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
    public short[] pollFrame() {
        if (!isOpen()) return null;

        // 20ms a 48kHz, mono, 16-bit => 960 amostras => 1920 bytes
        byte[] pcmBytes = new byte[JNVAudioConfig.SAMPLES_PER_FRAME * 2];

        int read = 0;
        // TargetDataLine.read blocks until bytes arrive, so this loop gathers exactly one frame. A
        // zero or negative read discards the partial frame and returns null.
        while (read < pcmBytes.length) {
            int r = line.read(pcmBytes, read, pcmBytes.length - read);
            if (r <= 0) return null; // não temos um frame fechado ainda
            read += r;
        }

        short[] pcm = new short[JNVAudioConfig.SAMPLES_PER_FRAME];
        ByteBuffer bb = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = bb.getShort();
        }
        return pcm;
    }

    @Override
    public String getBackendName() {
        return "JavaSound";
    }

    /**
     * Example: name "Mic", null description, vendor "V", version "1" gives "Mic||V|1". Newlines
     * become spaces so the id stays on one line.
     */
    private static String makeId(Mixer.Info info) {
        return (safe(info.getName()) + "|" +
                safe(info.getDescription()) + "|" +
                safe(info.getVendor()) + "|" +
                safe(info.getVersion()))
                .replace("\n", " ")
                .trim();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
