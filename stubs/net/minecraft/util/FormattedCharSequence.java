// Stand-in for Minecraft's FormattedCharSequence (Minecraft is not served here): text handed out
// one code point at a time.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(Sink sink);

    @FunctionalInterface
    interface Sink {
        boolean accept(int index, Object style, int codePoint);
    }
}
