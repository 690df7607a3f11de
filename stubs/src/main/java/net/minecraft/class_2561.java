package net.minecraft;

/** Stand-in for Minecraft's Text (class_2561): a literal string, § formatting codes included. */
public final class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text == null ? "" : text;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** Stand-in host: the text as shown, without its § formatting codes. */
    public String plain() {
        return text.replaceAll("§.", "");
    }

    @Override
    public String toString() {
        return text;
    }
}
