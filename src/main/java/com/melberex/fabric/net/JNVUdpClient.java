/*
 * Runs a UDP voice session with one server. start opens a socket, launches a daemon receive thread
 * and a daemon ping thread, and sends HELLO with the token. The receive thread accepts only
 * datagrams that begin with the JNV1 magic, marks the session connected on WELCOME, and decodes
 * VOICE packets for the listener. start, sendVoice and the ping loop draw from one wrapping 16-bit
 * sequence counter. stop closes the socket so both threads exit, then resets all state.
 */
package com.melberex.fabric.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UDP голос:
 * - HELLO при старте
 * - PING раз в ~1.5 сек
 * - recvLoop ловит JNV1: HELLO_ACK/VOICE
 * - отдаём VOICE в VoiceListener
 */

public final class JNVUdpClient {
    private final String host;
    private final int port;
    private final UUID selfUuid;
    private final String token;

    private InetAddress serverAddr;
    private DatagramSocket socket;

    private Thread recvThread;
    private Thread pingThread;

    /**
     * running keeps both loops and sendRaw active; connected turns true only after WELCOME and
     * gates sendVoice.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private volatile VoiceListener voiceListener;

    private volatile int seq16 = 0; // uint16 инкрементно

    /**
     * Called on the receive thread for each accepted VOICE packet, with sequence, sample rate and
     * frame length already read as unsigned.
     */
    public interface VoiceListener {
        void onVoice(UUID srcUuid, int seq, byte codec, int sampleRate, int frameMs, byte[] opus);
    }

    public JNVUdpClient(String host, int port, UUID selfUuid, String token) {
        this.host = host;
        this.port = port;
        this.selfUuid = selfUuid;
        this.token = token;
    }

    public void setVoiceListener(VoiceListener listener) {
        this.voiceListener = listener;
    }

    public boolean isConnected() { return connected.get(); }
    public boolean isRunning() { return running.get(); }

    public void start() {
        // Stopping first lets start be called again on the same object to reconnect.
        stop();

        try {
            serverAddr = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // The one-second timeout wakes a blocked receive so the loop re-checks running.
            socket.setSoTimeout(1000);

            running.set(true);
            // connected stays false until WELCOME arrives, so sendVoice drops frames until then.
            connected.set(false);
            seq16 = 0;

            // recv
            recvThread = new Thread(this::recvLoop, "MelbeRex-UDP-Recv");
            recvThread.setDaemon(true);
            recvThread.start();

            // ping
            pingThread = new Thread(this::pingLoop, "MelbeRex-UDP-Ping");
            pingThread.setDaemon(true);
            pingThread.start();

            // hello
            int helloSeq = nextSeq();
            sendRaw(JNVUdpPackets.hello(selfUuid, helloSeq, token));

        } catch (Throwable t) {
            // Any failure, an unresolvable host included, leaves the client stopped with no error
            // reported.
            stop();
        }
    }

    /**
     * Closing the socket ends a blocked receive with a SocketException. Each thread gets up to 700
     * ms to finish. The ping thread is interrupted out of its 1.5 s sleep, so it sees running false
     * before a new start can set it again.
     */
    public void stop() {
        // Cleared before closing, so the ping loop and sendRaw stop and sendVoice drops frames at
        // once.
        running.set(false);
        connected.set(false);

        if (socket != null) {
            try { socket.close(); } catch (Throwable ignored) {}
        }

        if (recvThread != null) {
            try { recvThread.join(700); } catch (InterruptedException ignored) {}
        }
        if (pingThread != null) {
            pingThread.interrupt();
            try { pingThread.join(700); } catch (InterruptedException ignored) {}
        }

        recvThread = null;
        pingThread = null;
        socket = null;
        serverAddr = null;
        seq16 = 0;
    }

    /** Отправка opus-пакета как VOICE */
    public void sendVoice(byte codec, int sampleRate, int frameMs, byte[] opus) {
        if (!running.get() || !connected.get()) return;
        // A null frame is sent as a VOICE packet with empty opus data.
        if (opus == null) opus = new byte[0];

        int seq = nextSeq();
        sendRaw(JNVUdpPackets.voice(selfUuid, seq, codec, sampleRate, frameMs, opus));
    }

    private void pingLoop() {
        while (running.get()) {
            try {
                int seq = nextSeq();
                sendRaw(JNVUdpPackets.ping(selfUuid, seq));
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                // shutdown
            } catch (Throwable ignored) {
            }
        }
    }

    private void recvLoop() {
        byte[] buf = new byte[8192];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        while (running.get()) {
            try {
                socket.receive(packet);

                int len = packet.getLength();
                // Fewer than six bytes cannot hold the four-byte magic, the type and the flags
                // byte.
                if (len < 6) continue;

                byte[] data = packet.getData();
                int off = packet.getOffset();

                // magic JNV1
                if (!(data[off] == 'J' && data[off + 1] == 'N' && data[off + 2] == 'V' && data[off + 3] == '1')) continue;
                byte type = data[off + 4];

                switch (type) {
                    case JNVUdpPackets.TYPE_WELCOME -> connected.set(true); // HELLO_ACK
                    case JNVUdpPackets.TYPE_VOICE -> handleVoice(data, off, len);
                    default -> { /* ignore */ }
                }
            } catch (SocketTimeoutException e) {
                continue;
            } catch (SocketException e) {
                // Closing the socket in stop lands here, so the thread exits even before it
                // re-reads running.
                break;
            } catch (Throwable t) {
                // Any other error drops that datagram and keeps receiving.
                continue;
            }
        }
    }

    private void handleVoice(byte[] data, int off, int len) {
        // VOICE packet layout:
        // 0..3 JNV1
        // 4 type
        // 5 flags
        // 6..7 seq16
        // 8..15 senderMost
        // 16..23 senderLeast
        // 24 codec
        // 25..26 sampleRate16
        // 27 frameMs
        // 28..29 opusLen16
        // 30.. opus
        if (len < 30) return;

        // Wraps the datagram's own offset and length, then skips the magic; the 30-byte check
        // above covers every fixed read that follows.
        ByteBuffer bb = ByteBuffer.wrap(data, off, len).order(ByteOrder.BIG_ENDIAN);
        bb.position(4);
        byte type = bb.get();
        if (type != JNVUdpPackets.TYPE_VOICE) return;

        bb.get(); // flags
        int seq = bb.getShort() & 0xFFFF;

        long m = bb.getLong();
        long l = bb.getLong();
        UUID sender = new UUID(m, l);

        byte codec = bb.get();
        int sampleHz = bb.getShort() & 0xFFFF;
        int frameMs = bb.get() & 0xFF;

        int opusLen = bb.getShort() & 0xFFFF;
        // A packet claiming 100 opus bytes must be at least 130 bytes long; a length over 6000 or
        // past the datagram's end drops the packet.
        if (opusLen > 6000) return; // защита
        if (bb.remaining() < opusLen) return;

        byte[] opus = new byte[opusLen];
        bb.get(opus);

        // Read once into a local so a concurrent setVoiceListener cannot swap it between the null
        // check and the call.
        VoiceListener listener = this.voiceListener;
        if (listener != null) {
            listener.onVoice(sender, seq, codec, sampleHz, frameMs, opus);
        }
    }

    private void sendRaw(byte[] payload) {
        // Payloads are dropped silently when stopped, before the socket exists or when empty; send
        // errors are ignored.
        if (!running.get()) return;
        if (socket == null || serverAddr == null) return;
        if (payload == null || payload.length == 0) return;

        try {
            DatagramPacket p = new DatagramPacket(payload, payload.length, serverAddr, port);
            socket.send(p);
        } catch (IOException ignored) {
        }
    }

    /**
     * Synchronized because the ping thread, sendVoice callers and start all draw from it; returns
     * the current value and advances mod 65536, so 65535 is followed by 0.
     */
    private synchronized int nextSeq() {
        int cur = seq16 & 0xFFFF;
        seq16 = (cur + 1) & 0xFFFF;
        return cur;
    }
}
