/*
 * Tests the handshake that turns a game connection into a UDP voice link. The client sends REQ on
 * the plugin channel, the server answers RES with a token and a UDP port, and the client then
 * sends HELLO over UDP and counts as linked once that is acknowledged. The tests cover retries
 * against a server without the plugin, rejection of malformed RES, a wrong token, asking for the
 * secret again, the ping thread's lifecycle and the filtering of malformed voice packets. The last
 * two run a JNVUdpClient directly against a loopback DatagramSocket that plays the server.
 */
package com.melberex.fabric.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melberex.fabric.Host;
import com.melberex.fabric.MelbeRexFabric;

import standin.StandInServer;

class ServerLinkTest {
    private static final String NO_DEVICES = "{}";

    @AfterEach
    void leave() throws Exception {
        Host.reset();
    }

    /**
     * True only when a UDP client exists and has finished its handshake.
     */
    private static boolean linked() {
        JNVUdpClient udp = JNVNetManager.getUdp();
        return udp != null && udp.isConnected();
    }

    /**
     * Builds a RES body: the ASCII tag RES, a 16-bit token length, the token bytes and an optional
     * 16-bit port. The stated length may differ from the real token so the checks can be tested. A
     * three-byte token with a port gives 5 + 3 + 2 = 10 bytes.
     */
    private static byte[] res(int tokenLength, byte[] token, Integer port) {
        ByteBuffer bb = ByteBuffer.allocate(5 + token.length + (port == null ? 0 : 2));
        bb.put("RES".getBytes(StandardCharsets.US_ASCII)).putShort((short) tokenLength).put(token);
        // (short) (int) unboxes first; a port above 32767 wraps to a negative short but keeps its
        // bits.
        if (port != null) bb.putShort((short) (int) port);
        return bb.array();
    }

    @Test
    void joinOpensTheLinkAndStartsTheEngineAndDisconnectStopsBoth() throws Exception {
        int mark = Host.chatMark();
        Host.join(NO_DEVICES);
        assertTrue(linked());
        // The server answers the first REQ, so no retry is sent.
        assertEquals(1, Host.launcher().server().reqs.get());
        assertTrue(Host.chatSince(mark).stream().anyMatch(l -> l.startsWith("MelbeRex: got RES -> UDP localhost:")));

        Host.cmd("disconnect");
        Host.ticks(1);
        assertNull(JNVNetManager.getUdp());
        assertFalse(MelbeRexFabric.AUDIO.isRunning());
    }

    @Test
    void serverWithoutThePluginGetsFiveRequestsThenNoResMessage() {
        int mark = Host.chatMark();
        // The vanilla suffix connects to a server that never answers REQ.
        Host.cmd("connect localhost:25565 vanilla");
        // All five REQs go out within 119 ticks, and the give-up message appears only on the
        // 120th.
        Host.ticks(119);
        List<String> chat = Host.chatSince(mark);
        assertEquals(5, chat.stream().filter(l -> l.startsWith("MelbeRex: sent REQ")).count());
        assertFalse(chat.stream().anyMatch(l -> l.contains("no RES from server")));
        Host.ticks(1);
        assertTrue(Host.chatSince(mark).stream().anyMatch(l -> l.contains("no RES from server")));
    }

    @Test
    void resBreakingTheRulesOpensNoLink() {
        byte[] tok = "abc".getBytes(StandardCharsets.UTF_8);
        // Each body breaks one rule: the tag REZ, an empty token, a 513-byte token, and a RES with
        // no port.
        List<byte[]> broken = List.of(
                ByteBuffer.allocate(7 + tok.length).put("REZ".getBytes()).putShort((short) 3).put(tok).putShort((short) 4000).array(),
                res(0, new byte[0], 4000),
                res(513, new byte[513], 4000),
                res(3, tok, null));
        for (byte[] body : broken) {
            Host.cmd("connect localhost:25565 vanilla");
            Host.launcher().server().send(body);
            Host.ticks(40);
            assertNull(JNVNetManager.getUdp());
        }
    }

    @Test
    void helloWithAWrongTokenGetsNoAckAndTheEngineStaysOff() {
        Host.cmd("connect localhost:25565");
        StandInServer server = Host.launcher().server();
        // A well-formed RES pointing at the server's real UDP port, but with a token the server
        // rejects, so HELLO is never acknowledged.
        server.send(res(5, "wrong".getBytes(StandardCharsets.UTF_8), server.port()));
        assertFalse(Host.runUntil(ServerLinkTest::linked, 1500));
        // The UDP client exists but stays unlinked, and the engine does not start without the
        // link.
        assertNotNull(JNVNetManager.getUdp());
        assertFalse(MelbeRexFabric.AUDIO.isRunning());
    }

    @Test
    void requestSecretNowAsksAgainAndGetsANewLink() throws Exception {
        Host.join(NO_DEVICES);
        JNVUdpClient first = JNVNetManager.getUdp();
        // Forces a fresh REQ; success means a different UDP client, linked, the engine running
        // again and a REQ count of two.
        JNVPluginMsgClient.requestSecretNow();
        assertTrue(Host.runUntil(() -> JNVNetManager.getUdp() != first && linked() && MelbeRexFabric.AUDIO.isRunning(), 4000));
        assertEquals(2, Host.launcher().server().reqs.get());
    }

    private static List<Thread> pingThreads() {
        // Callers subtract the threads alive before the test so that only the ones this client
        // started are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("MelbeRex-UDP-Ping")).toList();
    }

    @Test
    void restartingTheLinkLeavesOnePingThreadAndStopEndsIt() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            List<Thread> before = pingThreads();
            JNVUdpClient udp = new JNVUdpClient("localhost", server.getLocalPort(), UUID.randomUUID(), "t");
            udp.start();
            // Calling start a second time must not leave a second ping thread behind.
            udp.start();
            assertEquals(1, pingThreads().stream().filter(t -> !before.contains(t)).count());
            udp.stop();
            assertEquals(0, pingThreads().stream().filter(t -> !before.contains(t)).count());
        }
    }

    @Test
    void malformedVoiceNeverReachesTheListener() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(3000);
            UUID self = UUID.randomUUID();
            JNVUdpClient udp = new JNVUdpClient("localhost", server.getLocalPort(), self, "t");
            List<Integer> heard = new CopyOnWriteArrayList<>();
            udp.setVoiceListener((src, seq, codec, hz, ms, opus) -> heard.add(opus.length));
            udp.start();
            try {
                DatagramPacket hello = new DatagramPacket(new byte[512], 512);
                server.receive(hello);
                while (hello.getData()[4] != JNVUdpPackets.TYPE_HELLO) server.receive(hello);
                var client = hello.getSocketAddress();
                // A six-byte reply: magic JNV1, type byte 2, then 0; receiving it makes the client
                // report connected.
                server.send(new DatagramPacket(new byte[]{'J', 'N', 'V', '1', 2, 0}, 6, client));
                long end = System.currentTimeMillis() + 3000;
                while (!udp.isConnected() && System.currentTimeMillis() < end) Thread.sleep(10);
                assertTrue(udp.isConnected());

                byte[] valid = JNVUdpPackets.voice(self, 1, (byte) 1, 48000, 20, new byte[40]);
                byte[] tooLong = JNVUdpPackets.voice(self, 2, (byte) 1, 48000, 20, new byte[6001]);
                // Sent in order: a copy cut to 29 bytes, one with a 6001-byte payload, a copy cut
                // to 50 bytes, then the valid one; only its 40-byte payload may reach the
                // listener.
                for (byte[] d : List.of(Arrays.copyOf(valid, 29), tooLong, Arrays.copyOf(valid, 50), valid)) {
                    server.send(new DatagramPacket(d, d.length, client));
                }
                end = System.currentTimeMillis() + 3000;
                while (heard.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
                // An extra 100 ms so that any bad packet handled late would still show up before
                // the check.
                Thread.sleep(100);
                assertEquals(List.of(40), heard);
            } finally {
                // Stopping in finally ends the ping thread even when an assertion fails.
                udp.stop();
            }
        }
    }
}
