// Stand-in for Minecraft's SoundInstance (Minecraft is not served here).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {}
