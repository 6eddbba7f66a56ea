// Stand-in for Minecraft's GuiMessage (Minecraft is not served here): a chat message, and one
// displayed line of it, each stamped with the GUI tick it was added at.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessage(int addedTime, Component content) {
    public record Line(int addedTime, Component content) {}
}
