package net.minecraft;

/** Stand-in for ServerInfo (class_642): the entry of the server the player connected to. */
public final class class_642 {
    public String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
