package com.melberex.fabric.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melberex.fabric.Host;
import com.melberex.fabric.MelbeRexFabric;
import com.melberex.fabric.audio.codec.JNVOpusCodec;
import com.melberex.fabric.audio.microphone.JNVMicrophone;

import standin.StandInServer;

/** Needs the stand-in sound devices (stubs/sound-devices.sh): the silent mic feed is the default input. */
class VoiceTest {
    /**
     * An unterminated JSON prefix; each test appends its own fields and the closing brace.
     */
    private static final String DEVICES = "{\"inputDeviceId\":\"SYSTEM_DEFAULT\",\"outputDeviceId\":\"SYSTEM_DEFAULT\",";

    @AfterEach
    void leave() throws Exception {
        // Leaving after every test also deletes the config file, so the next join reads only what
        // it writes.
        Host.reset();
    }

    private static StandInServer server() {
        return Host.launcher().server();
    }

    @Test
    void voiceGoesOutAsOpusAndTheEchoComesBack() throws Exception {
        Host.join(DEVICES + "\"vadThreshold\":0}");
        // A threshold of 0 lets even silence through, so frames flow, and the server's echo sets
        // the last talker.
        assertTrue(Host.runUntil(() -> server().voices.get() >= 10 && MelbeRexFabric.AUDIO.getLastTalker() != null, 4000));

        // Offsets as this test reads them: type at 4, codec id at 24, sample rate as an unsigned
        // short at 25, frame ms at 27, Opus length at 28 and Opus bytes from 30.
        ByteBuffer v = ByteBuffer.wrap(server().lastVoice);
        assertEquals(3, v.get(4));
        assertEquals(1, v.get(24));
        assertEquals(48000, v.getShort(25) & 0xFFFF);
        assertEquals(20, v.get(27));
        byte[] opus = Arrays.copyOfRange(server().lastVoice, 30, 30 + (v.getShort(28) & 0xFFFF));
        JNVOpusCodec codec = new JNVOpusCodec();
        codec.init();
        // One 20 ms frame at 48000 Hz is 48000 × 0.020 = 960 samples.
        assertEquals(960, codec.decode(opus).length);
        assertEquals(Host.client().field_1724.method_5667(), MelbeRexFabric.AUDIO.getLastTalker());
    }

    @Test
    void nothingIsSentWhileMutedOrWithPttUpOrBelowTheVadThreshold() throws Exception {
        // Each config closes one gate: mic muted, a threshold of 800 that the silent feed stays
        // under, or push-to-talk with the key up; 1.5 s must pass with no frame counted.
        for (String cfg : new String[]{"\"vadThreshold\":0,\"micMuted\":true}", "\"vadThreshold\":800}",
                "\"vadThreshold\":0,\"activationMode\":\"PTT\"}"}) {
            Host.join(DEVICES + cfg);
            Host.cmd("wait 1500");
            assertEquals(0, server().voices.get(), cfg);
        }
        // Holding V, the hold key, opens the one gate the last PTT config still keeps shut.
        Host.cmd("hold v");
        assertTrue(Host.runUntil(() -> server().voices.get() > 0, 2000), "PTT with the key down");
        Host.cmd("release v");
    }

    @Test
    void framesFlowAgainAfterDisconnectAndRejoin() throws Exception {
        Host.join(DEVICES + "\"vadThreshold\":0}");
        assertTrue(Host.runUntil(() -> server().voices.get() > 0, 3000));
        Host.cmd("disconnect");
        Host.join(DEVICES + "\"vadThreshold\":0}");
        assertTrue(Host.runUntil(() -> server().voices.get() > 0, 3000));
    }

    @Test
    void microphoneListHoldsTheOpenALCaptureDevices() {
        var names = MelbeRexFabric.AUDIO.micManager().listDevicesPreferOpenAL().stream().map((JNVMicrophone.DeviceEntry d) -> d.id).toList();
        assertTrue(names.contains("Monitor of MelbeRex-Mic-Feed"), names.toString());
    }

    @Test
    void opusRoundTripKeepsTheFrame() {
        JNVOpusCodec codec = new JNVOpusCodec();
        codec.init();
        assertTrue(codec.isReady(), codec.getLastStatus());
        short[] pcm = new short[960];
        // A 440 Hz sine at amplitude 8000 filling one 20 ms frame.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
        short[] out = new short[0];
        for (int i = 0; i < 3; i++) out = codec.decode(codec.encode(pcm)); // the codec needs a frame or two to settle
        assertEquals(960, out.length);
        double err = 0, sig = 0;
        for (int i = 0; i < 960; i++) {
            err += Math.pow(out[i] - pcm[i], 2);
            sig += Math.pow(pcm[i], 2);
        }
        // Passes when the error energy is below the signal energy, a loose bound because Opus is
        // lossy.
        assertTrue(err < sig, "decoded frame too far from the input");
        codec.close();
        // After close the codec reports not ready, and encode gives an empty array rather than
        // throwing.
        assertFalse(codec.isReady());
        assertEquals(0, codec.encode(pcm).length);
    }
}
