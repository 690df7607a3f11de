package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's client play networking: sent payloads are encoded with the C2S codec of
 * their id; payloads from the server are decoded with the S2C codec and handed to the receiver on
 * the client thread.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game");
        class_2960 id = payload.method_56479().id();
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) throw new IllegalArgumentException("no C2S codec for " + id);
        class_9129 buf = new class_9129(new byte[0]);
        codec.encode(buf, payload);
        connection.sendToServer(id, buf.readable());
    }

    /** Stand-in host: a payload from the server on channel id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_2960 id, byte[] body) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
            PlayPayloadHandler handler = RECEIVERS.get(id);
            if (codec == null || handler == null) return;
            handler.receive(codec.decode(new class_9129(body)), () -> client);
        });
    }

    /** Stand-in host: whether a receiver listens on id. */
    public static boolean hasReceiver(class_2960 id) {
        return RECEIVERS.containsKey(id);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
