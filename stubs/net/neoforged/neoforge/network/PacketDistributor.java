// Stand-in for NeoForge's PacketDistributor (not served here): the one connection between the
// client and the integrated server. Each payload is written with its codec, read back, and handed to
// the handler registered for the receiving side.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class PacketDistributor {
    private record Context(Player player, Executor mainThread) implements IPayloadContext {
        public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mainThread); }
    }

    private static ServerPlayer connectedPlayer;
    private static Executor serverThread;

    /** Called by the host: the client's player as the server sees it, and the server's main thread. */
    public static void connect(ServerPlayer player, Executor serverMainThread) {
        connectedPlayer = player;
        serverThread = serverMainThread;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(PayloadRegistrar.TO_SERVER, payload, new Context(connectedPlayer, serverThread));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        deliver(PayloadRegistrar.TO_CLIENT, payload, new Context(mc.player, mc::execute));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(
            Map<ResourceLocation, PayloadRegistrar.Registration<?>> side, CustomPacketPayload payload, IPayloadContext context) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) side.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        registration.handler().handle(registration.codec().decode(buffer), context);
    }
}
