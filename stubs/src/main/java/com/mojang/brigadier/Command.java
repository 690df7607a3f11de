package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's Command: runs with a context and returns its result. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
