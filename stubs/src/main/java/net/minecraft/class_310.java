package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Stand-in for MinecraftClient (class_310): one client with a 640x360 window, a task queue for the
 * client thread, the open screen, and the chat (printed on standard output).
 */
public final class class_310 {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    private static final class_310 INSTANCE = new class_310();

    public volatile class_746 field_1724;
    public final class_327 field_1772 = new class_327();

    private volatile class_634 handler;
    private volatile class_642 serverEntry;
    private volatile class_437 screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> chat = new CopyOnWriteArrayList<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 next) {
        screen = next;
        if (next != null) next.init(this, WIDTH, HEIGHT);
    }

    public class_634 method_1562() {
        return handler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in host: one tick of the client thread. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try { task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (screen != null) screen.method_25393();
    }

    /** Stand-in host: the player is in the server's world (null, null, null: left it). */
    public void setConnection(class_642 entry, class_746 player, class_634 connection) {
        serverEntry = entry;
        field_1724 = player;
        handler = connection;
    }

    public class_437 screen() {
        return screen;
    }

    /** Stand-in host: a chat line, shown on standard output without its formatting codes. */
    public void chat(class_2561 message) {
        String line = message.plain();
        chat.add(line);
        System.out.println("[chat] " + line);
    }

    public List<String> chatLines() {
        return chat;
    }
}
