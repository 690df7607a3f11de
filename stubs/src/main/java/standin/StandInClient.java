package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;

/**
 * Stand-in launcher: does the host's part and no more. It loads the mods named by fabric.mod.json
 * on the classpath, calls their client entrypoints, then runs the client at 20 ticks a second and
 * takes one command a line from standard input:
 * wait MS, quit, /COMMAND, connect ADDRESS [vanilla], disconnect, press|hold|release KEY, screen,
 * click TEXT, slide TEXT VALUE, esc, shot FILE.
 */
public final class StandInClient {
    private static StandInClient instance;

    public final class_310 client = class_310.method_1551();
    private final FabricClientCommandSource source = client::chat;
    private CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private StandInServer server;

    private StandInClient() {}

    /** The client with its mods loaded, once per process, as the game does. */
    public static synchronized StandInClient get() throws Exception {
        if (instance == null) {
            instance = new StandInClient();
            try (InputStream in = StandInClient.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
                if (in == null) throw new IllegalStateException("no fabric.mod.json on the classpath");
                var mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only the client entrypoints run, each given as a plain class name; Fabric Loader
                // runs the main entrypoints first and also accepts Class::member references.
                for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        return instance;
    }

    public StandInServer server() {
        return server;
    }

    /** Runs the client in real time, 20 ticks a second, for ms milliseconds. */
    public void run(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long next = start; next < start + ms; next += 50) {
            client.tick();
            Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
        }
    }

    /** Runs one launcher command; false for quit. */
    public boolean command(String line) throws Exception {
        line = line.trim();
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "" -> {}
            case "quit" -> {
                disconnect();
                return false;
            }
            case "wait" -> run(Long.parseLong(arg));
            case "connect" -> connect(arg.split("\\s+")[0], arg.endsWith(" vanilla"));
            case "disconnect" -> disconnect();
            case "press", "hold", "release" -> key(w[0], arg);
            case "screen" -> printScreen();
            case "click" -> click(arg);
            case "slide" -> slide(arg.substring(0, arg.lastIndexOf(' ')), Double.parseDouble(arg.substring(arg.lastIndexOf(' ') + 1)));
            case "esc" -> { if (client.screen() != null) client.screen().method_25419(); }
            case "shot" -> shot(arg);
            default -> {
                if (!line.startsWith("/")) System.out.println("unknown launcher command: " + line);
                else try {
                    dispatcher.execute(line.substring(1), source);
                } catch (IllegalArgumentException e) {
                    client.chat(class_2561.method_43470(e.getMessage()));
                }
            }
        }
        return true;
    }

    private void connect(String address, boolean vanilla) throws Exception {
        if (server != null) disconnect();
        server = new StandInServer(!vanilla);
        class_746 player = new class_746(UUID.randomUUID());
        class_634 connection = new class_634(server, player.method_5667());
        server.join(connection);
        client.setConnection(new class_642(address), player, connection);
        System.out.println("connected to " + address + (vanilla ? " (no voice plugin)" : "") + " as " + player.method_5667());
        dispatcher = new CommandDispatcher<>();
        // The registry access handed to listeners is null here, whereas Fabric API passes a real
        // CommandRegistryAccess.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        // The packet sender is null here, whereas Fabric API passes one that can send packets to
        // the server.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, client);
    }

    private void disconnect() {
        if (server == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
        client.setConnection(null, null, null);
        server.close();
        server = null;
        System.out.println("disconnected");
    }

    /** A letter or digit key, by its GLFW key code (its upper-case ASCII code). */
    private void key(String how, String key) {
        int code = Character.toUpperCase(key.charAt(0));
        for (class_304 binding : KeyBindingHelper.registered()) {
            if (binding.keyCode() != code) continue;
            binding.setPressed(!how.equals("release"));
            if (how.equals("press")) binding.setPressed(false);
            return;
        }
        System.out.println("no key binding on " + key);
    }

    private void printScreen() {
        class_437 screen = client.screen();
        if (screen == null) {
            System.out.println("no screen open");
            return;
        }
        System.out.println("screen '" + screen.title().plain() + "'");
        for (class_339 widget : screen.children()) System.out.println("  " + widget);
    }

    private void click(String text) {
        for (class_339 widget : widgets()) {
            if (widget instanceof class_4185 button && button.field_22763 && button.field_22764 && button.message().plain().contains(text)) {
                button.press();
                return;
            }
        }
        System.out.println("no active button '" + text + "'");
    }

    private void slide(String text, double value) {
        for (class_339 widget : widgets()) {
            if (widget instanceof class_357 slider && slider.message().plain().contains(text)) {
                slider.slide(value);
                return;
            }
        }
        System.out.println("no slider '" + text + "'");
    }

    private Iterable<class_339> widgets() {
        return client.screen() == null ? List.of() : List.copyOf(client.screen().children());
    }

    private void shot(String file) throws Exception {
        class_332 context = new class_332(class_310.WIDTH, class_310.HEIGHT);
        // Only the open screen is drawn over the fixed background, with no world or HUD behind it,
        // unlike a Minecraft screenshot.
        if (client.screen() != null) client.screen().method_25394(context, 0, 0, 0f);
        ImageIO.write(context.image(), "png", new File(file));
        System.out.println("saved " + file);
    }

    public static void main(String[] args) throws Exception {
        StandInClient launcher = get();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "StandIn-Input");
        reader.setDaemon(true);
        reader.start();

        // One command at most, then one tick, 20 ticks a second.
        long next = System.currentTimeMillis() + 50;
        while (true) {
            String line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                System.out.println("> " + line);
                if (!launcher.command(line)) break;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
            launcher.client.tick();
            next = Math.max(next + 50, System.currentTimeMillis());
        }
        System.exit(0);
    }
}
