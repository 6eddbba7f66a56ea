// Stand-in for Minecraft's GuiGraphics (Minecraft is not served here; nothing is rendered): it keeps
// the strings drawn in a frame, so the host and the tests can read what the screen shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public record Text(String text, int x, int y) {}

    private final List<Text> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawn.add(new Text(text, x, y));
        return x + font.width(text);
    }

    public PoseStack pose() { return pose; }

    public List<Text> drawn() { return drawn; }

    /** Stand-in for the pose stack: only depth moves here, which a flat list of strings ignores. */
    public static class PoseStack {
        public void pushPose() {}
        public void translate(float x, float y, float z) {}
        public void popPose() {}
    }
}
