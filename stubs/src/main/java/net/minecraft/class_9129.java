package net.minecraft;

import java.util.Arrays;

/** Stand-in for RegistryByteBuf (class_9129): a growable byte buffer with a read position. */
public final class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /**
     * This buffer is built from bytes alone, which it copies, whereas Minecraft's RegistryByteBuf
     * wraps another buffer together with the registry manager.
     */
    public class_9129(byte[] content) {
        data = content.clone();
        writerIndex = data.length;
    }

    public class_9129 method_52983(byte[] bytes) {
        if (writerIndex + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(16, 2 * (writerIndex + bytes.length)));
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public class_9129 method_52979(byte[] into) {
        if (into.length > readableBytes()) throw new IndexOutOfBoundsException("not enough readable bytes");
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** Stand-in host: the bytes not read yet. */
    public byte[] readable() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }
}
