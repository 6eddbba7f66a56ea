// Stand-in for Minecraft's Player (Minecraft is not served here): a name and an op level.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private final String name;
    private int permissionLevel;

    protected Player(String name, int permissionLevel) {
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public Component getName() { return Component.literal(name); }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }

    public abstract void sendSystemMessage(Component message);
}
