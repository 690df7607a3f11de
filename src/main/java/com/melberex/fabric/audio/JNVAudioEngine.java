/*
 * Runs voice chat between the microphone, the Opus codec, the UDP client and the speaker. start
 * registers a listener that pushes incoming Opus frames into a jitter buffer, then launches two 20
 * ms loops. The playback loop pops a frame, decodes it and plays it, or plays silence. The mic
 * loop polls a frame, gates it by mute, push-to-talk or voice activity, then encodes and sends it.
 * applyConfig copies settings into volatile fields that the loops read, and it reopens devices on
 * a single worker thread only when a device id changes.
 */
package com.melberex.fabric.audio;

import com.melberex.fabric.audio.codec.JNVOpusCodec;
import com.melberex.fabric.audio.microphone.JNVMicrophoneManager;
import com.melberex.fabric.audio.speaker.JNVSpeakerManager;
import com.melberex.fabric.config.JNVConfig;
import com.melberex.fabric.config.JNVConfig.ActivationMode;
import com.melberex.fabric.net.JNVUdpClient;
import com.melberex.fabric.net.JNVUdpPackets;
import com.melberex.fabric.util.JNVChatLog;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class JNVAudioEngine {

    /**
     * Every loop tick and the voice listener check this flag first, so they go idle as soon as
     * stop clears it, even before the threads are shut down.
     */
    private volatile boolean running = false;

    private volatile double masterVolume = 1.0;
    private volatile boolean micMuted = false;
    private volatile boolean speakerMuted = false;
    private volatile ActivationMode activationMode = ActivationMode.VAD;
    private volatile boolean pttPressed = false;
    /**
     * Peak absolute 16-bit sample amplitude that a frame must reach to pass voice activity
     * detection, kept within 0..32767.
     */
    private volatile int vadThreshold = 800;

    /**
     * Sender and 16-bit sequence number of the most recent Opus packet received. They are exposed
     * through getters and cleared by stop.
     */
    private volatile UUID lastTalker = null;
    private volatile int lastSeq = -1;

    /**
     * "NOT_SET" marks that no device is open. applyConfig compares new ids against these values
     * and does not open a device whose id is "NOT_SET".
     */
    private volatile String activeInputDeviceId = "NOT_SET";
    private volatile String activeOutputDeviceId = "NOT_SET";

    private final JNVMicrophoneManager mic = new JNVMicrophoneManager();
    private final JNVSpeakerManager speaker = new JNVSpeakerManager();
    private final JNVOpusCodec opus = new JNVOpusCodec();
    private final JNVAudioThreadSystem threads = new JNVAudioThreadSystem();

    private final JNVJitterBuffer jitter = new JNVJitterBuffer(JNVAudioConfig.JITTER_PREBUFFER);

    private volatile JNVUdpClient udpRef;

    /**
     * Set before a device job is queued and cleared in that job's finally block; exposed through
     * isApplying.
     */
    private final AtomicBoolean applying = new AtomicBoolean(false);

    /**
     * Used only by maybeWarnVadTooHigh, which runs solely on the mic loop thread.
     */
    private int vadWarnFrames = 0;
    private long lastVadWarnAt = 0;

    /**
     * Calling start while already running does nothing. An Opus init failure is only logged: start
     * carries on, and the mic loop drops frames while the codec is not ready.
     */
    public synchronized void start(JNVUdpClient udp, JNVConfig cfg) {
        if (running) return;
        running = true;
        udpRef = udp;

        opus.init();
        if (!opus.isReady()) {
            JNVChatLog.error("opus_init_fail", 10_000L, "Opus codec not ready (" + opus.getLastStatus() + ")");
        }

        // The buffer is reset before the listener is attached, so no frames from an earlier
        // session are played.
        jitter.reset();

        // After stop, both active device ids are "NOT_SET", so any configured device counts as
        // changed and is opened again.
        applyConfig(cfg);

        if (udp != null) {
            // Packets with any codec other than Opus are dropped before any state is touched.
            udp.setVoiceListener((sender, seq16, codec, sampleHz, frameMs, opusBytes) -> {
                if (!running) return;
                // only Opus (codec id 1) is handled
                if (codec != JNVUdpPackets.CODEC_OPUS) return;

                lastTalker = sender;
                lastSeq = seq16;

                jitter.push(seq16, opusBytes);
            });
        }

        // Each tick plays exactly one frame. It is silence when the speaker is muted or closed,
        // when the buffer yields nothing, or when decoding fails.
        threads.startPlaybackLoop(() -> {
            if (!running) return;

            if (speakerMuted || !speaker.isOpen()) {
                speaker.playSilenceFrame();
                return;
            }

            // popNext returns null while the buffer is still prebuffering and when the expected
            // sequence is missing. Both cases become silence.
            byte[] opusFrame = jitter.popNext();

            if (opusFrame == null || opusFrame.length == 0) {
                speaker.playSilenceFrame();
                return;
            }

            short[] pcm = opus.decode(opusFrame);
            if (pcm == null || pcm.length == 0) {
                speaker.playSilenceFrame();
                return;
            }

            speaker.play(pcm);
        });

        // The flag checks come before pollFrame, so a frame is polled only when the mic is open
        // and unmuted and, in push-to-talk mode, the key is held.
        threads.startMicLoop(() -> {
            if (!running) return;
            if (!mic.isOpen()) return;
            if (micMuted) return;

            if (activationMode == ActivationMode.PTT && !pttPressed) return;

            short[] pcm = mic.pollFrame();
            if (pcm == null || pcm.length == 0) return;

            if (activationMode == ActivationMode.VAD) {
                if (!passesVad(pcm)) {
                    maybeWarnVadTooHigh(pcm);
                    return;
                }
            }

            // Frames polled while the codec is not ready are discarded.
            if (!opus.isReady()) return;

            byte[] enc = opus.encode(pcm);
            if (enc == null || enc.length == 0) return;

            // udpRef is read once into a local, so stop nulling the field during a tick cannot
            // cause a null dereference here.
            JNVUdpClient u = udpRef;
            if (u != null) {
                u.sendVoice(
                        JNVUdpPackets.CODEC_OPUS,
                        JNVAudioConfig.SAMPLE_RATE,
                        JNVAudioConfig.FRAME_MS,
                        enc
                );
            }
        });
    }

    public synchronized void start(JNVUdpClient udp) {
        start(udp, JNVConfig.createDefault());
    }

    /**
     * running is cleared first so in-flight ticks and the listener return early. The listener is
     * then detached and the threads shut down; shutting down the device executor discards any
     * queued device jobs. Only after that are the devices and codec closed.
     */
    public synchronized void stop() {
        running = false;

        JNVUdpClient u = udpRef;
        udpRef = null;
        if (u != null) {
            try { u.setVoiceListener(null); } catch (Throwable ignored) {}
        }

        threads.shutdown();

        mic.close();
        speaker.close();
        opus.close();

        jitter.reset();

        lastSeq = -1;
        lastTalker = null;

        // The devices are closed, so the next applyConfig must see a change and reopen them.
        activeInputDeviceId = "NOT_SET";
        activeOutputDeviceId = "NOT_SET";
    }

    public boolean isRunning() { return running; }
    public boolean isApplying() { return applying.get(); }

    /**
     * sanitize changes cfg in place. Volume, mutes, mode and threshold take effect immediately. If
     * both device ids equal the active ones, the method returns without queuing a job, and
     * applying stays false.
     */
    public void applyConfig(JNVConfig cfg) {
        if (cfg == null) return;

        cfg.sanitize();

        masterVolume = clamp(cfg.masterVolume, 0.0, 2.0);
        micMuted = cfg.micMuted;
        speakerMuted = cfg.speakerMuted;
        activationMode = cfg.activationMode;
        vadThreshold = clampInt(cfg.vadThreshold, 0, 32767);

        speaker.setMasterVolume(masterVolume);

        String newIn = cfg.inputDeviceId;
        String newOut = cfg.outputDeviceId;

        boolean inputChanged = !eq(activeInputDeviceId, newIn);
        boolean outputChanged = !eq(activeOutputDeviceId, newOut);

        if (!inputChanged && !outputChanged) return;

        applying.set(true);

        // The new id is recorded even if opening fails. For example, if opening microphone "A"
        // fails, the active input id is still "A", so a later apply with "A" sees no change and
        // does not retry. Only a different id, or a stop that resets the ids to "NOT_SET", reopens
        // the device.
        threads.enqueueDeviceApply(() -> {
            try {

                if (inputChanged) {
                    mic.close();
                    activeInputDeviceId = newIn;

                    if (!"NOT_SET".equals(newIn)) {
                        JNVMicrophoneManager.OpenReport r = mic.openWithReport(newIn);
                        if (!r.ok) {
                            JNVChatLog.error("mic_open_fail", 5000L, "Microphone failed to open. Pick another device.");
                        } else if (r.usedFallback) {
                            String detail = null;
                            try { detail = mic.getLastOpenALError(); } catch (Throwable ignored) {}
                            if (detail != null && !detail.isBlank()) {
                                JNVChatLog.warn("mic_fallback", 5000L, "Mic OpenAL failed, using JavaSound fallback. (" + detail + ")");
                            } else {
                                JNVChatLog.warn("mic_fallback", 5000L, "Mic OpenAL failed, using JavaSound fallback.");
                            }
                        }
                    }
                }

                if (outputChanged) {
                    speaker.close();
                    activeOutputDeviceId = newOut;

                    if (!"NOT_SET".equals(newOut)) {
                        JNVSpeakerManager.OpenReport r = speaker.openWithReport(newOut);
                        if (!r.ok) {
                            JNVChatLog.error("spk_open_fail", 5000L, "Speaker failed to open. Pick another device.");
                        } else if (r.usedFallback) {
                            String detail = null;
                            try { detail = speaker.getLastOpenALError(); } catch (Throwable ignored) {}
                            if (detail != null && !detail.isBlank()) {
                                JNVChatLog.warn("spk_fallback", 5000L, "Speaker OpenAL failed, using JavaSound fallback. (" + detail + ")");
                            } else {
                                JNVChatLog.warn("spk_fallback", 5000L, "Speaker OpenAL failed, using JavaSound fallback.");
                            }
                        }
                        // masterVolume is read when the job runs, so a volume change made while
                        // the job was queued reaches the new speaker.
                        speaker.setMasterVolume(masterVolume);
                    }
                }

            } finally {
                applying.set(false);
            }
        });
    }

    /**
     * Called only for frames that VAD rejected. A frame whose peak is below 300 resets the count.
     * After 100 louder rejected frames in a row (about 2 s at 20 ms each), the count resets and a
     * warning is shown at most once every 120 s.
     */
    private void maybeWarnVadTooHigh(short[] pcm) {
        int peak = 0;
        for (short s : pcm) {
            int v = Math.abs(s);
            if (v > peak) peak = v;
        }

        if (peak < 300) {
            vadWarnFrames = 0;
            return;
        }

        vadWarnFrames++;
        long now = System.currentTimeMillis();

        if (vadWarnFrames >= 100) {
            vadWarnFrames = 0;

            if (now - lastVadWarnAt > 120_000L) {
                lastVadWarnAt = now;
                JNVChatLog.warn("vad_too_high", 120_000L, "VAD threshold too high? Try lowering it.");
            }
        }
    }

    public boolean isPttEnabled() { return activationMode == ActivationMode.PTT; }
    public boolean isVadEnabled() { return activationMode == ActivationMode.VAD; }
    /**
     * While the mode is VAD or PTT, each of the three toggles swaps it to the other.
     */
    public void togglePttEnabled() { activationMode = isPttEnabled() ? ActivationMode.VAD : ActivationMode.PTT; }
    public void toggleVadEnabled() { activationMode = isVadEnabled() ? ActivationMode.PTT : ActivationMode.VAD; }

    /**
     * Does the reverse of applyConfig: it copies the live values into cfg. The device ids are the
     * active ones, so they read "NOT_SET" after stop and keep a requested id even if opening it
     * failed.
     */
    public void updateConfigObject(JNVConfig cfg) {
        if (cfg == null) return;

        cfg.masterVolume = masterVolume;
        cfg.micMuted = micMuted;
        cfg.speakerMuted = speakerMuted;

        cfg.activationMode = activationMode;
        cfg.vadThreshold = vadThreshold;

        cfg.inputDeviceId = activeInputDeviceId;
        cfg.outputDeviceId = activeOutputDeviceId;

        cfg.sanitize();
    }

    public ActivationMode getActivationMode() { return activationMode; }
    public void setActivationMode(ActivationMode m) { if (m != null) activationMode = m; }
    public void toggleActivationMode() {
        activationMode = (activationMode == ActivationMode.VAD) ? ActivationMode.PTT : ActivationMode.VAD;
    }

    public double getMasterVolume() { return masterVolume; }
    /**
     * The value is kept within 0.0 to 2.0, so 2.5 is stored as 2.0.
     */
    public void setMasterVolume(double v) {
        masterVolume = clamp(v, 0.0, 2.0);
        speaker.setMasterVolume(masterVolume);
    }

    public boolean isMicMuted() { return micMuted; }
    public void toggleMicMuted() { micMuted = !micMuted; }
    public void setMicMuted(boolean v) { micMuted = v; }

    public boolean isSpeakerMuted() { return speakerMuted; }
    public void toggleSpeakerMuted() { speakerMuted = !speakerMuted; }
    public void setSpeakerMuted(boolean v) { speakerMuted = v; }

    public void setPttPressed(boolean pressed) { this.pttPressed = pressed; }
    public boolean isPttPressed() { return pttPressed; }

    public int getVadThreshold() { return vadThreshold; }
    /**
     * The value is kept within 0 to 32767, so -5 becomes 0, which disables the VAD gate.
     */
    public void setVadThreshold(int v) { vadThreshold = clampInt(v, 0, 32767); }

    public UUID getLastTalker() { return lastTalker; }
    public int getLastSeq() { return lastSeq; }

    public String getActiveInputDeviceId() { return activeInputDeviceId; }
    public String getActiveOutputDeviceId() { return activeOutputDeviceId; }

    public String getActiveMicBackend() { return mic.getActiveBackendName(); }
    public String getActiveSpeakerBackend() { return speaker.getActiveBackendName(); }

    public JNVMicrophoneManager micManager() { return mic; }
    public JNVSpeakerManager speakerManager() { return speaker; }

    /**
     * A threshold of 0 lets every frame through. It returns on the first sample reaching the
     * threshold. Widening to int turns -32768 into 32768, so a full-scale negative sample passes
     * even at the 32767 maximum.
     */
    private boolean passesVad(short[] pcm) {
        // Outside VAD mode, every frame also passes.
        if (activationMode != ActivationMode.VAD || vadThreshold <= 0) return true;

        int max = 0;
        for (short s : pcm) {
            int v = Math.abs(s);
            if (v > max) max = v;
            if (max >= vadThreshold) return true;
        }
        return false;
    }

    /**
     * Null-safe equality: two nulls compare equal.
     */
    private static boolean eq(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * A NaN input comes back as NaN, because Math.min and Math.max both return NaN when given it.
     */
    private static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    private static int clampInt(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }
}
