package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2960;
import net.minecraft.class_634;

/**
 * Stand-in game server with the voice plugin, in the launcher's process (a game's server is not
 * rebuilt). The plugin answers "REQ" on melberex:main with "RES" (u16 token length, the player's
 * token, u16 port of its loopback UDP socket). On that socket a HELLO with the player's token gets
 * HELLO_ACK, VOICE is relayed to every player that said HELLO, PING is ignored. Without the plugin
 * the channel goes unanswered.
 */
public final class StandInServer {
    public static final class_2960 CHANNEL = class_2960.method_60655("melberex", "main");

    private final DatagramSocket udp;
    private final Map<UUID, String> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, SocketAddress> listeners = new ConcurrentHashMap<>();
    private final Set<class_634> connections = ConcurrentHashMap.newKeySet();

    public final AtomicInteger reqs = new AtomicInteger();
    public final AtomicInteger voices = new AtomicInteger();
    public volatile byte[] lastVoice;

    public StandInServer(boolean plugin) throws SocketException {
        udp = plugin ? new DatagramSocket(0, InetAddress.getLoopbackAddress()) : null;
        if (udp == null) return;
        Thread t = new Thread(this::udpLoop, "StandIn-Server-UDP");
        t.setDaemon(true);
        t.start();
    }

    public void join(class_634 connection) {
        connections.add(connection);
    }

    /** A payload from a player; the plugin answers REQ. */
    public void receive(class_634 from, class_2960 channel, byte[] body) {
        if (udp == null || !CHANNEL.equals(channel) || !Arrays.equals(body, "REQ".getBytes(StandardCharsets.US_ASCII))) return;
        reqs.incrementAndGet();
        String token = tokens.computeIfAbsent(from.player(), p -> UUID.randomUUID().toString());
        byte[] t = token.getBytes(StandardCharsets.UTF_8);
        from.deliver(CHANNEL, ByteBuffer.allocate(7 + t.length).put("RES".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) t.length).put(t).putShort((short) udp.getLocalPort()).array());
    }

    /** Sends a payload on melberex:main to every connected player. */
    public void send(byte[] body) {
        for (class_634 connection : connections) connection.deliver(CHANNEL, body);
    }

    public int port() {
        return udp.getLocalPort();
    }

    public void close() {
        connections.clear();
        if (udp != null) udp.close();
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
            } catch (Exception e) {
                return;
            }
            ByteBuffer bb = ByteBuffer.wrap(buf, 0, packet.getLength());
            if (packet.getLength() < 24 || bb.getInt() != 0x4A4E5631) continue; // "JNV1"
            byte type = bb.get();
            bb.position(8);
            UUID player = new UUID(bb.getLong(), bb.getLong());
            if (type == 1) hello(bb, player, packet.getSocketAddress());
            else if (type == 3) voice(Arrays.copyOf(buf, packet.getLength()), player);
        }
    }

    private void hello(ByteBuffer bb, UUID player, SocketAddress from) {
        if (bb.remaining() < 2) return;
        int length = bb.getShort() & 0xFFFF;
        if (bb.remaining() < length) return;
        byte[] token = new byte[length];
        bb.get(token);
        boolean ok = new String(token, StandardCharsets.UTF_8).equals(tokens.get(player));
        System.out.println("[server] HELLO from " + player + (ok ? ": token ok" : ": wrong token"));
        if (!ok) return;
        listeners.put(player, from);
        send(new byte[]{'J', 'N', 'V', '1', 2, 0}, from);
    }

    private void voice(byte[] datagram, UUID sender) {
        lastVoice = datagram;
        int n = voices.incrementAndGet();
        if (n % 50 == 0) System.out.println("[server] VOICE " + n + " datagrams, last from " + sender);
        for (SocketAddress to : listeners.values()) send(datagram, to);
    }

    private void send(byte[] datagram, SocketAddress to) {
        try {
            udp.send(new DatagramPacket(datagram, datagram.length, to));
        } catch (Exception ignored) {
        }
    }
}
