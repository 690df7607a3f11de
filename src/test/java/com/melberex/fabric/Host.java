package com.melberex.fabric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import standin.StandInClient;

/** Test helper: the stand-in launcher with the mod loaded once, a temporary game folder, and waits. */
public final class Host {
    public static final Path GAME_DIR;
    public static final Path CONFIG;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("melberex-game");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("standin.gameDir", GAME_DIR.toString());
        CONFIG = GAME_DIR.resolve("config/melberex.json");
    }

    private Host() {}

    public static StandInClient launcher() {
        try {
            return StandInClient.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class_310 client() {
        return launcher().client;
    }

    public static void cmd(String line) {
        try {
            launcher().command(line);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) client().tick();
    }

    /** Ticks in real time until the condition holds or ms have passed; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) cmd("wait 50");
        return condition.getAsBoolean();
    }

    public static void config(String json) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    public static String config() throws Exception {
        return Files.readString(CONFIG);
    }

    /** Joins the stand-in server with that config file and waits for the engine to run. */
    public static void join(String json) throws Exception {
        config(json);
        cmd("connect localhost:25565");
        if (!runUntil(MelbeRexFabric.AUDIO::isRunning, 5000)) throw new AssertionError("engine did not start");
    }

    public static int chatMark() {
        return client().chatLines().size();
    }

    public static List<String> chatSince(int mark) {
        List<String> all = client().chatLines();
        return all.subList(mark, all.size());
    }

    /** Leaves the server, closes the screen and removes the config file. */
    public static void reset() throws Exception {
        cmd("disconnect");
        client().method_1507(null);
        Files.deleteIfExists(CONFIG);
    }
}
