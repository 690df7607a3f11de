package net.minecraft;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import standin.StandInServer;

/** Stand-in for ClientPlayNetworkHandler (class_634): the player's connection to the stand-in server. */
public final class class_634 {
    private final StandInServer server;
    private final UUID player;

    public class_634(StandInServer server, UUID player) {
        this.server = server;
        this.player = player;
    }

    public UUID player() {
        return player;
    }

    /** Stand-in host: a payload from the client to the server. */
    public void sendToServer(class_2960 channel, byte[] body) {
        server.receive(this, channel, body);
    }

    /** Stand-in host: a payload from the server, handed on only while this connection is current. */
    public void deliver(class_2960 channel, byte[] body) {
        if (class_310.method_1551().method_1562() == this) ClientPlayNetworking.receive(channel, body);
    }
}
