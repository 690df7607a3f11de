package net.minecraft;

import java.util.UUID;

/** Stand-in for ClientPlayerEntity (class_746): the local player; its chat goes to the client. */
public final class class_746 {
    private final UUID uuid;

    public class_746(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().chat(message);
    }
}
