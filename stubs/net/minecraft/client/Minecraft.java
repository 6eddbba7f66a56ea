// Stand-in for the Minecraft client (Minecraft is not served here): the parts the mod reads, with
// the GUI, the window, the language and the sound manager; work handed to execute() from any thread
// is queued and run on the client thread as the host ticks.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    private final Window window = new Window();
    private final LanguageManager languageManager = new LanguageManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public SoundManager getSoundManager() { return soundManager; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued work on the calling (client) thread, work queued meanwhile included. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public static class Gui {
        private final ChatComponent chat = new ChatComponent();
        private int guiTicks;

        public ChatComponent getChat() { return chat; }
        public int getGuiTicks() { return guiTicks; }
        public void tick() { guiTicks++; }
    }

    /** An 854 x 480 window at GUI scale 2: 427 x 240 GUI units. */
    public static class Window {
        public long getWindow() { return 1L; }
        public double getGuiScale() { return 2.0; }
        public int getGuiScaledHeight() { return 240; }
    }

    public static class LanguageManager {
        private String selected = "en_us";

        public String getSelected() { return selected; }
        public void setSelected(String code) { selected = code; }
    }

    /** No audio device here: it keeps and prints what it played. */
    public static class SoundManager {
        public final List<SoundInstance> played = new CopyOnWriteArrayList<>();

        public void play(SoundInstance sound) {
            played.add(sound);
            System.out.println("[som] " + sound);
        }
    }
}
