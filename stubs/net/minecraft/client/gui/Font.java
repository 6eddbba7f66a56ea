// Stand-in for Minecraft's Font (Minecraft is not served here): every character is 6 pixels wide,
// and "§x" formatting codes take no room.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        String plain = text.replaceAll("§.", "");
        return 6 * plain.codePointCount(0, plain.length());
    }
}
