/*
 * Captures mono 16-bit microphone audio through OpenAL's capture extension. open() tries the
 * requested device, then the named default device, then lets OpenAL choose by passing null, and
 * records why each attempt failed in lastError. pollFrame() returns a frame only once a whole
 * frame's worth of samples is queued, and otherwise leaves the queue untouched.
 */
package com.melberex.fabric.audio.microphone.impl;

import com.melberex.fabric.audio.JNVAudioConfig;
import com.melberex.fabric.audio.microphone.JNVMicrophone;
import com.melberex.fabric.audio.openal.JNVOpenALUtil;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;

public final class JNVOpenALMicrophone implements JNVMicrophone {

    /**
     * A value of 0 means no device is held. open and captureDevice are both checked by isOpen().
     */
    private long captureDevice = 0L;
    private boolean open = false;

    /**
     * Reset at the start of open(). It is overwritten by each failed attempt, so it holds the most
     * recent failure.
     */
    private volatile String lastError = null;

    public String getLastError() {
        return lastError;
    }

    @Override
    public List<DeviceEntry> listDevices() {
        List<DeviceEntry> out = new ArrayList<>();
        // The capture list is a '\0'-separated string list, which ALUtil splits; empty names are
        // skipped.
        List<String> devices = ALUtil.getStringList(0L, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
        if (devices == null) return out;

        for (String name : devices) {
            // The device name serves as both id and display name, and open() passes it straight to
            // OpenAL.
            if (!name.isEmpty()) out.add(new DeviceEntry(name, name));
        }
        return out;
    }

    @Override
    public boolean open(String deviceId) {
        close();
        lastError = null;

        String requestedName;
        if ("SYSTEM_DEFAULT".equals(deviceId)) {
            requestedName = getDefaultMicrophoneNameOrNull();
        } else {
            requestedName = deviceId;
        }

        // 1) tenta o pedido
        if (tryOpenCapture(requestedName)) return true;

        // 2) fallback para default "nomeado" (se diferente)
        String def = getDefaultMicrophoneNameOrNull();
        // The default is retried only when it differs from the request. When both are null, this
        // step is skipped and the null attempt runs.
        if (def != null && (requestedName == null || !def.equals(requestedName))) {
            if (tryOpenCapture(def)) return true;
        }

        // 3) fallback final: NULL (deixa o OpenAL escolher)
        return tryOpenCapture(null);
    }

    private boolean tryOpenCapture(String devName) {
        try {
            // 48kHz, mono, 16-bit (frame 20ms = 960 samples)
            captureDevice = ALC11.alcCaptureOpenDevice(devName, JNVAudioConfig.SAMPLE_RATE, AL10.AL_FORMAT_MONO16, 8 * JNVAudioConfig.SAMPLES_PER_FRAME);
            if (captureDevice == 0L) {
                lastError = "alcCaptureOpenDevice(" + JNVOpenALUtil.safeDeviceName(devName) + ") failed: " + JNVOpenALUtil.alcErrorString(0L);
                return false;
            }

            ALC11.alcCaptureStart(captureDevice);
            int err = ALC11.alcGetError(captureDevice);
            if (err != ALC10.ALC_NO_ERROR) {
                lastError = "alcCaptureStart failed: " + JNVOpenALUtil.alcErrorName(err);
                // close() releases the device handle that was opened but could not start.
                close();
                return false;
            }

            open = true;
            return true;

        } catch (Throwable t) {
            lastError = "exception=" + t.getClass().getSimpleName();
            close();
            return false;
        }
    }

    private static String getDefaultMicrophoneNameOrNull() {
        try {
            String s = ALC11.alcGetString(0L, ALC11.ALC_CAPTURE_DEFAULT_DEVICE_SPECIFIER);
            return (s == null || s.isBlank()) ? null : s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void close() {
        open = false;
        if (captureDevice != 0L) {
            try { ALC11.alcCaptureStop(captureDevice); } catch (Throwable ignored) {}
            try { ALC11.alcCaptureCloseDevice(captureDevice); } catch (Throwable ignored) {}
        }
        captureDevice = 0L;
    }

    @Override
    public boolean isOpen() {
        return open && captureDevice != 0L;
    }

    @Override
    public short[] pollFrame() {
        if (!isOpen()) return null;

        int available;
        try {
            available = ALC11.alcGetInteger(captureDevice, ALC11.ALC_CAPTURE_SAMPLES);
        } catch (Throwable t) {
            lastError = "alcGetInteger(CAPTURE_SAMPLES) exception=" + t.getClass().getSimpleName();
            return null;
        }

        // If fewer samples than a frame are queued, nothing is consumed and null is returned, so
        // the caller polls again later.
        if (available < JNVAudioConfig.SAMPLES_PER_FRAME) return null;

        ShortBuffer buf = BufferUtils.createShortBuffer(JNVAudioConfig.SAMPLES_PER_FRAME);
        // Exactly one frame is taken, and any extra samples stay queued for the next call.
        ALC11.alcCaptureSamples(captureDevice, buf, JNVAudioConfig.SAMPLES_PER_FRAME);
        short[] pcm = new short[JNVAudioConfig.SAMPLES_PER_FRAME];
        buf.get(pcm);
        return pcm;
    }

    @Override
    public String getBackendName() {
        return "OpenAL";
    }
}
