// Stand-in for NeoForge's RenderGuiEvent (not served here): posted each tick before the GUI draws.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    public static class Pre extends RenderGuiEvent {}
}
