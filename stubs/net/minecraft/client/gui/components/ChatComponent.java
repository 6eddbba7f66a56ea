// Stand-in for Minecraft's ChatComponent (Minecraft is not served here): the chat history, newest
// first, capped at 100 messages and 100 lines; each text line of a message is one displayed line.
package net.minecraft.client.gui.components;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatComponent {
    private static final int MAX_HISTORY = 100;

    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private int scrollbarPos = 0;

    public int getWidth() { return 320; }

    public void addMessage(Component message) {
        int tick = Minecraft.getInstance().gui.getGuiTicks();
        allMessages.add(0, new GuiMessage(tick, message));
        for (String part : message.getString().split("\n"))
            trimmedMessages.add(0, new GuiMessage.Line(tick, Component.literal(part)));
        while (allMessages.size() > MAX_HISTORY) allMessages.remove(allMessages.size() - 1);
        while (trimmedMessages.size() > MAX_HISTORY) trimmedMessages.remove(trimmedMessages.size() - 1);
    }

    /** The displayed lines, newest (lowest on screen) first, for the host to show. */
    public List<GuiMessage.Line> lines() { return Collections.unmodifiableList(trimmedMessages); }
}
