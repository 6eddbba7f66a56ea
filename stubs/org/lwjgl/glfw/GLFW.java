// Stand-in for LWJGL's GLFW (the window and mouse are the host's devices): the cursor over the game
// window, in window pixels, as the host moved it.
package org.lwjgl.glfw;

public class GLFW {
    public static double cursorX;
    public static double cursorY;

    public static void glfwGetCursorPos(long window, double[] xpos, double[] ypos) {
        xpos[0] = cursorX;
        ypos[0] = cursorY;
    }
}
