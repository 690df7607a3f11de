package net.minecraft;

/** Stand-in for PacketCodec (class_9139): writes a value to a buffer and reads it back. */
public interface class_9139<B, V> {
    void encode(B buf, V value);

    V decode(B buf);
}
