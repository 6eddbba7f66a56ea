// Stand-in for Minecraft's chat Component (Minecraft is not served here): plain text, with the
// game's "§x" formatting codes left in it.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public class Component implements FormattedCharSequence {
    private final String text;

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }

    public String getString() { return text; }

    @Override
    public boolean accept(Sink sink) {
        int[] codePoints = text.codePoints().toArray();
        for (int i = 0; i < codePoints.length; i++)
            if (!sink.accept(i, null, codePoints[i])) return false;
        return true;
    }
}
