// Stand-in for Minecraft's FriendlyByteBuf (Minecraft is not served here): bytes written, then read
// back in the same order.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    public FriendlyByteBuf writeInt(int value) {
        written.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
        return this;
    }

    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A four-byte length, unlike Minecraft's VarInt prefix.
        writeInt(bytes.length);
        written.writeBytes(bytes);
        return this;
    }

    private ByteBuffer reading() {
        // Reads see only bytes written before the first read.
        if (reading == null) reading = ByteBuffer.wrap(written.toByteArray());
        return reading;
    }

    public int readInt() { return reading().getInt(); }

    public boolean readBoolean() { return reading().get() != 0; }

    public String readUtf() {
        byte[] bytes = new byte[readInt()];
        reading().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
