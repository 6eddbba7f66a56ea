// Stand-in for the game host (Minecraft with NeoForge, not served here): the launcher. It constructs
// the mod as the host does, posts the registration events and reads lines.
//   client (default): integrated server and client in one process, one player ("Dev", op level 4),
//     the chat screen open. Lines: /<command>, chat <name> <text>, hover <x> <y>, click <x> <y>
//     (GUI coordinates; a click moves the mouse there first), wait <seconds>, lang <code>, op <level>.
//   server: a dedicated server; each line is typed at its console.
// Each line lets one tick pass; wait lets 20 ticks a second pass in real time. After each line the
// new chat lines, the lines gone from the chat and the strings the overlay drew are printed. The game directory is the working one.
package standin;

import com.example.chattranslator.ChatTranslator;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Host {
    public final Minecraft mc;              // null on a dedicated server
    public final ServerPlayer serverPlayer; // null on a dedicated server
    /** What the server console printed, formatting codes removed. */
    public final List<String> console = new CopyOnWriteArrayList<>();

    private final CommandDispatcher<CommandSourceStack> serverCommands = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Queue<Runnable> serverWork = new ConcurrentLinkedQueue<>();
    private final ChatScreen screen = new ChatScreen();
    private final Set<GuiMessage.Line> printed = new LinkedHashSet<>();
    private GuiGraphics frame = new GuiGraphics();
    private double mouseX, mouseY;

    public Host(Dist dist) throws IOException {
        ApiServer.startUnlessSet();
        FMLEnvironment.dist = dist;
        if (dist == Dist.CLIENT) {
            mc = new Minecraft();
            mc.player = new LocalPlayer("Dev", 4);
            serverPlayer = new ServerPlayer("Dev", 4);
        } else {
            mc = null;
            serverPlayer = null;
        }
        PacketDistributor.connect(serverPlayer, serverWork::add);
        IEventBus modBus = BusBuilder.builder().build();
        new ChatTranslator(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(serverCommands));
        if (mc != null) NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    /** One line as the launcher reads it; then a tick passes. */
    public void line(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        if (mc == null) {
            console(line.trim());
        } else if (line.startsWith("/")) {
            command(line.substring(1));
        } else switch (words[0]) {
            case "chat" -> mc.gui.getChat().addMessage(Component.literal("<" + words[1] + "> " + words[2]));
            case "hover" -> moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "click" -> {
                moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, 0));
            }
            case "wait" -> {
                for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 1; i--) {
                    tick();
                    Thread.sleep(50);
                }
            }
            case "lang" -> mc.getLanguageManager().setSelected(words[1]);
            case "op" -> {
                mc.player.setPermissionLevel(Integer.parseInt(words[1]));
                serverPlayer.setPermissionLevel(Integer.parseInt(words[1]));
            }
            default -> System.out.println("? /<command> | chat <name> <text> | hover <x> <y> | click <x> <y> | wait <s> | lang <code> | op <level>");
        }
        // The line takes a GUI tick of its own: the mod tells chat messages apart by their tick.
        if (mc != null) mc.gui.tick();
        tick();
    }

    /** A player's command: on the client when it parses there, else on the server. */
    private void command(String command) {
        CommandSourceStack local = new CommandSourceStack(null, mc.player.getPermissionLevel(), mc.player::sendSystemMessage);
        ParseResults<CommandSourceStack> parsed = clientCommands.parse(command, local);
        if (!parsed.getReader().canRead() && parsed.getContext().getCommand() != null)
            execute(clientCommands, parsed, local);
        else
            perform(new CommandSourceStack(serverPlayer, serverPlayer.getPermissionLevel(), serverPlayer::sendSystemMessage), command);
    }

    private void console(String line) {
        perform(new CommandSourceStack(null, 4, message -> {
            String text = strip(message.getString());
            console.add(text);
            System.out.println(text);
        }), line.startsWith("/") ? line.substring(1) : line);
    }

    /** A server-side command: NeoForge's CommandEvent first; cancelled, it does not run. */
    private void perform(CommandSourceStack source, String command) {
        ParseResults<CommandSourceStack> parsed = serverCommands.parse(command, source);
        if (!NeoForge.EVENT_BUS.post(new CommandEvent(parsed)).isCanceled()) execute(serverCommands, parsed, source);
    }

    private static void execute(CommandDispatcher<CommandSourceStack> dispatcher, ParseResults<CommandSourceStack> parsed,
                                CommandSourceStack source) {
        try {
            dispatcher.execute(parsed);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        GLFW.cursorX = x * mc.getWindow().getGuiScale();
        GLFW.cursorY = y * mc.getWindow().getGuiScale();
        render();
    }

    /** The server's and the client's queued work, the GUI tick, then a frame of the open chat screen. */
    public void tick() {
        for (Runnable task; (task = serverWork.poll()) != null; ) task.run();
        if (mc == null) return;
        mc.runTasks();
        mc.gui.tick();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre());
        render();
    }

    private void render() {
        frame = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, frame));
    }

    /** The chat's lines as shown, newest (lowest) first, formatting codes removed. */
    public List<String> chat() {
        List<String> lines = new ArrayList<>();
        for (GuiMessage.Line line : mc.gui.getChat().lines()) lines.add(strip(line.content().getString()));
        return lines;
    }

    /** The strings the overlay drew in the last frame. */
    public List<String> overlay() {
        List<String> texts = new ArrayList<>();
        for (GuiGraphics.Text text : frame.drawn()) texts.add(text.text());
        return texts;
    }

    private void print() {
        if (mc == null) return;
        List<GuiMessage.Line> lines = mc.gui.getChat().lines();
        printed.removeIf(line -> !lines.contains(line) && println("chat gone: " + strip(line.content().getString())));
        for (int i = lines.size() - 1; i >= 0; i--)
            if (printed.add(lines.get(i))) System.out.println("chat[" + i + "] " + strip(lines.get(i).content().getString()));
        for (GuiGraphics.Text text : frame.drawn())
            System.out.println("  overlay (" + text.x() + "," + text.y() + ") " + text.text());
    }

    private static boolean println(String text) {
        System.out.println(text);
        return true;
    }

    private static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        boolean server = args.length > 0 && args[0].equals("server");
        Host host = new Host(server ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        System.out.println(server ? "Dedicated server ready; type console lines, e.g. ct status or ct-help."
                : "Client ready, chat open; try /ct help, chat Steve hi, hover 10 195.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                host.line(line);
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
            host.print();
        }
        System.exit(0);
    }
}
