package net.minecraft;

/** Stand-in for KeyBinding (class_304): a named key that counts presses and knows if it is held. */
public class class_304 {
    private final String translationKey;
    private final int keyCode;
    private final String category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int keyCode, String category) {
        this.translationKey = translationKey;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Stand-in host: the key goes down (one more press) or up. */
    public void setPressed(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }

    public String translationKey() { return translationKey; }
    public int keyCode() { return keyCode; }
    public String category() { return category; }
}
