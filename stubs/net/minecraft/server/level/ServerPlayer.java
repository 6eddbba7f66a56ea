// Stand-in for Minecraft's ServerPlayer (Minecraft is not served here): the integrated server's
// view of the player; its system messages reach the client's chat on the client thread.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(String name, int permissionLevel) { super(name, permissionLevel); }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.gui.getChat().addMessage(message));
    }
}
