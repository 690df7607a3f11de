/*
 * Plays 16-bit mono PCM frames through one OpenAL source that is fed by a ring of 32 buffers.
 * Every AL call is routed through the sound manager onto a single dedicated daemon thread. open()
 * resets state, allocates the source and buffers, queues eight silent buffers and starts playback.
 * play() and playSilenceFrame() then post tasks that unqueue finished buffers, fill the next ring
 * slot, queue it and restart a source that has stopped. The ring fields change on that thread,
 * while the volatile open, volume and lastError fields are read directly from caller threads.
 */
package com.melberex.fabric.audio.speaker.impl;

import com.melberex.fabric.audio.JNVAudioConfig;
import com.melberex.fabric.audio.openal.JNVOpenALSoundManager;
import com.melberex.fabric.audio.speaker.JNVSpeaker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lwjgl.BufferUtils;

import static org.lwjgl.openal.AL10.*;

/**
 * OpenALでモノラル(16bit/48kHz)再生。
 * - AL 呼び出し（ソース・バッファの確保・削除、バッファデータ更新）は専用スレッドで行う
 * - PCM を SourceQueue に積んで再生
 */
public final class JNVOpenALSpeaker implements JNVSpeaker {

    /**
     * Supplies the AL context; context-bound work goes through its runInContext or
     * runInContextBlocking together with executor.
     */
    private final JNVOpenALSoundManager sm;
    private final ExecutorService executor;

    private int source = 0;

    // 再生キュー用バッファ
    private final int[] buffers = new int[32];
    /**
     * Slot to fill next. Buffers are queued in ring order and finish in that order, so while fewer
     * than 32 are queued this slot is not in the queue.
     */
    private int bufferIndex = 0;

    /**
     * Set only after open() has primed and started the source, and cleared first thing in close().
     */
    private volatile boolean open = false;
    private volatile double volume = 1.0;
    // 最後のエラー
    private volatile String lastError = null;

    public JNVOpenALSpeaker(JNVOpenALSoundManager sm) {
        this.sm = sm;
        // One thread runs AL work in submission order, so the ring bookkeeping needs no locking.
        // Daemon, so it does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MelbeRex-OpenAL-Speaker");
            t.setDaemon(true);
            return t;
        });
    }
    public String getLastError() { return lastError; }
    // ----------------------------------------------------------
    // Devices
    // ----------------------------------------------------------
    @Override
    public List<DeviceEntry> listDevices() {
        // A failure while enumerating is swallowed and keeps the entries collected so far; null or
        // blank names are skipped, and each entry uses the device string for both fields.
        List<DeviceEntry> out = new ArrayList<>();
        try {
            for (String s : JNVOpenALSoundManager.getAllSpeakers()) {
                if (s == null || s.isBlank()) continue;
                out.add(new DeviceEntry(s, s));
            }
        } catch (Throwable ignored) {}
        // Case-insensitive sort through Locale.ROOT, so "beta" comes after "Alpha" whatever the
        // default locale is.
        out.sort((a, b) -> a.name.toLowerCase(Locale.ROOT).compareTo(b.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    @Override
    public boolean open(String deviceIdIgnored) {
        // Releases any previous source and buffers first, so openSync always allocates fresh ones.
        close();
        lastError = null;
        if (sm == null || !sm.isOpen()) {
            lastError = "OpenAL SoundManager not open";
            return false;
        }

        // Allocation and priming run on the executor with a limit of 1500; the result is the open
        // flag set inside the task, not this return value.
        boolean ok = sm.runInContextBlocking(executor, () -> {
            try {
                openSync();

                // 初期無音を数バッファ投入
                int prime = Math.min(8, buffers.length);
                // Eight silent frames act as a cushion before live audio arrives; bufferIndex then
                // becomes 8 % 32 = 8, the first slot not yet queued.
                for (int i = 0; i < prime; i++) {
                    alBufferData(buffers[i], AL_FORMAT_MONO16, silenceBytes(), JNVAudioConfig.SAMPLE_RATE);
                    alSourceQueueBuffers(source, buffers[i]);
                }
                bufferIndex = prime % buffers.length;
                alSourcePlay(source);

                open = true;

            } catch (Throwable t) {
                // 原因を残す
                lastError = "openSync exception=" + t.getClass().getSimpleName();
                open = false;
                safeCleanupSync();
            }
        }, 1500);

        // If the blocking call fails without the task recording a cause, for example on a timeout,
        // the manager's error is copied instead.
        if (!ok && lastError == null) {
            // タイムアウト等で lastError が空のままに備える
            lastError = sm.getLastError();
        }
        return open;
    }

    private void openSync() {
        // After close() source is 0, so each open allocates a new source and 32 buffers; a throw
        // leaves partial names for safeCleanupSync to delete.
        if (source == 0) {
            source = alGenSources();
            if (source == 0) throw new IllegalStateException("alGenSources returned 0");
            // With looping off the source stops when its queue drains, so the play paths restart
            // it.
            alSourcei(source, AL_LOOPING, AL_FALSE);

            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = alGenBuffers();
                if (buffers[i] == 0) throw new IllegalStateException("alGenBuffers returned 0");
            }
        }
    }

    @Override
    public void close() {
        // Cleared before cleanup so that play tasks already posted see isOpen() false and return
        // early.
        open = false;
        // コンテキストがある場合のみ削除
        if (sm != null && sm.isOpen()) {
            // Deleting AL names needs the context; without a context they are only forgotten
            // locally.
            sm.runInContextBlocking(executor, this::safeCleanupSync, 1500);
        } else {
            // コンテキストが無い状態では削除しない
            hardResetLocal();
        }
    }

    /**
     * After this call, play and playSilenceFrame only record "executor is shut down" and return.
     */
    public void shutdownExecutor() {
        try { executor.shutdownNow(); } catch (Throwable ignored) {}
    }

    /**
     * Each AL call is wrapped on its own, so one failure does not stop the source from being
     * stopped, unqueued and deleted, or the buffers from being deleted.
     */
    private void safeCleanupSync() {
        try {
            if (source != 0) {
                try { alSourceStop(source); } catch (Throwable ignored) {}
                try {
                    int queued = alGetSourcei(source, AL_BUFFERS_QUEUED);
                    while (queued-- > 0) {
                        try { alSourceUnqueueBuffers(source); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
                try { alDeleteSources(source); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        try {
            // ALに解放要求
            for (int i = 0; i < buffers.length; i++) {
                int b = buffers[i];
                if (b != 0) {
                    try { alDeleteBuffers(b); } catch (Throwable ignored) {}
                    buffers[i] = 0;
                }
            }
        } catch (Throwable ignored) {}

        // Reset even when deletes threw, so the next openSync allocates again.
        source = 0;
        bufferIndex = 0;
    }

    private void hardResetLocal() {
        source = 0;
        bufferIndex = 0;
        for (int i = 0; i < buffers.length; i++) buffers[i] = 0;
    }

    @Override
    public boolean isOpen() { return open && source != 0; }

    @Override
    public void setMasterVolume(double v01to2) {
        // Clamps the value, so 2.5 becomes 2.0 and -1 becomes 0.0; frames converted afterwards use
        // the new gain.
        if (v01to2 < 0.0) v01to2 = 0.0;
        if (v01to2 > 2.0) v01to2 = 2.0;
        volume = v01to2;
    }

    @Override
    public double getMasterVolume() { return volume; }

    // ----------------------------------------------------------
    // Play
    // ----------------------------------------------------------
    @Override
    public void play(short[] pcm960) {
        if (!isOpen()) return;
        if (pcm960 == null || pcm960.length == 0) return;

        if (executor.isShutdown() || executor.isTerminated()) {
            lastError = "executor is shut down";
            return;
        }

        sm.runInContext(executor, () -> playSync(pcm960));
    }

    private void playSync(short[] pcm960) {
        // Checked again here because close() may run before this posted task does.
        if (!isOpen()) return;
        try {
            removeProcessedBuffersSync();

            int queued = alGetSourcei(source, AL_BUFFERS_QUEUED);
            // When all 32 slots are still pending, one more unqueue pass is tried; if the ring is
            // still full, the frame is dropped rather than overwriting a queued buffer.
            if (queued >= buffers.length) {
                removeProcessedBuffersSync();
                queued = alGetSourcei(source, AL_BUFFERS_QUEUED);
                if (queued >= buffers.length) return;
            }

            // Restarts a source that holds queued buffers but is not playing before the new frame
            // is added.
            int state = alGetSourcei(source, AL_SOURCE_STATE);
            if (state != AL_PLAYING && queued > 0) {
                alSourcePlay(source);
            }

            int buf = buffers[bufferIndex];
            // Advances with wraparound, so index 31 moves to 0.
            bufferIndex = (bufferIndex + 1) % buffers.length;

            // Two bytes per sample, so 960 samples need 1920 bytes.
            ByteBuffer bytes = BufferUtils.createByteBuffer(pcm960.length * 2);

            // Volume is read once, so one frame never mixes two gains.
            double vol = volume;
            for (short s : pcm960) {
                // Scaling can overflow 16 bits: 20000 at volume 2.0 gives 40000, which is clamped
                // to 32767.
                int sample = (int) Math.round(s * vol);
                if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
                if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
                // Low byte first: -300 is 0xFED4 and is written as 0xD4, then 0xFE.
                bytes.put((byte) (sample & 0xFF));
                bytes.put((byte) ((sample >> 8) & 0xFF));
            }
            // flip limits the buffer to the bytes written and rewinds it, so alBufferData reads
            // exactly this frame.
            bytes.flip();

            alBufferData(buf, AL_FORMAT_MONO16, bytes, JNVAudioConfig.SAMPLE_RATE);
            alSourceQueueBuffers(source, buf);

            state = alGetSourcei(source, AL_SOURCE_STATE);
            if (state != AL_PLAYING) alSourcePlay(source);

        } catch (Throwable t) {
            lastError = "play exception=" + t.getClass().getSimpleName();
        }
    }

    @Override
    public void playSilenceFrame() {
        if (!isOpen()) return;
        if (executor.isShutdown() || executor.isTerminated()) {
            lastError = "executor is shut down";
            return;
        }
        sm.runInContext(executor, this::silenceSync);
    }

    private void silenceSync() {
        if (!isOpen()) return;
        try {
            removeProcessedBuffersSync();

            int queued = alGetSourcei(source, AL_BUFFERS_QUEUED);
            // No second unqueue pass here, so a full ring simply skips this silence frame.
            if (queued >= buffers.length) return;

            int buf = buffers[bufferIndex];
            bufferIndex = (bufferIndex + 1) % buffers.length;

            alBufferData(buf, AL_FORMAT_MONO16, silenceBytes(), JNVAudioConfig.SAMPLE_RATE);
            alSourceQueueBuffers(source, buf);

            int state = alGetSourcei(source, AL_SOURCE_STATE);
            if (state != AL_PLAYING) alSourcePlay(source);

        } catch (Throwable t) {
            lastError = "silence exception=" + t.getClass().getSimpleName();
        }
    }

    private void removeProcessedBuffersSync() {
        // Only processed buffers are unqueued; a failing unqueue is skipped and the loop goes on.
        int processed = alGetSourcei(source, AL_BUFFERS_PROCESSED);
        while (processed-- > 0) {
            try { alSourceUnqueueBuffers(source); } catch (Throwable ignored) {}
        }
    }

    private static ByteBuffer silenceBytes() {
        // One frame of two-byte samples in a new direct buffer, which starts zero-filled and so is
        // silence for signed 16-bit PCM.
        ByteBuffer zeros = BufferUtils.createByteBuffer(JNVAudioConfig.SAMPLES_PER_FRAME * 2);
        zeros.limit(zeros.capacity());
        return zeros;
    }

    @Override
    public String getBackendName() { return "OpenAL"; }
}
