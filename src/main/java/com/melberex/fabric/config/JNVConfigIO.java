/*
 * Maps JNVConfig to and from pretty-printed JSON in melberex.json, inside the config folder of the
 * game directory. Loading sanitizes what it reads and falls back to defaults on any failure.
 * Saving sanitizes first and drops write errors silently.
 */
package com.melberex.fabric.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * config/melberex.json を読み書きするだけのクラス（ルールは持たない）
 */
public final class JNVConfigIO {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "melberex.json";

    private JNVConfigIO() {}

    private static Path path() {
        // Resolved on every call, creating the folder if needed; a failed creation is ignored, and
        // the later read or write fails instead.
        Path dir = FabricLoader.getInstance().getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir.resolve(FILE_NAME);
    }

    public static JNVConfig loadOrDefault() {
        Path p = path();
        if (Files.exists(p)) {
            try {
                String json = Files.readString(p);
                // Gson returns null for empty input, so an empty file also falls back to defaults.
                JNVConfig cfg = GSON.fromJson(json, JNVConfig.class);
                if (cfg != null) {
                    cfg.sanitize();
                    return cfg;
                }
            } catch (Throwable ignored) {
            }
        }
        return JNVConfig.createDefault();
    }

    public static void save(JNVConfig cfg) {
        if (cfg == null) return;
        // Sanitizes the caller's object in place, so the config in memory matches what is written.
        cfg.sanitize();
        try {
            Files.writeString(path(), GSON.toJson(cfg));
        } catch (Throwable ignored) {
        }
    }
}
