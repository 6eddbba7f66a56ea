// Stand-in for Minecraft's ChatScreen (Minecraft is not served here): the open chat.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {}
