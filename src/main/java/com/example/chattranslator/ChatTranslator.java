/*
 * Client-side chat translator. While the chat screen is open it finds the chat line under the
 * mouse, draws a translate button and a two-option direction dropdown, and on click translates
 * that line's cleaned text. doTranslate tries a small offline word and slang dictionary first,
 * then a fake result in test mode, and otherwise sends a request packet to the server; the
 * server's answer returns through onTranslationReceived. deliver posts each result as an indented
 * "└─" system message, backdates its time, records it in ourTicks and replySourceKeys, and moves
 * it next to its source line; onRenderGui later drops replies whose source line has left the chat.
 * Chat internals are read through reflective handles cached by initReflection, and all state is
 * static and shared by the event handlers and the /ct client commands.
 */
package com.example.chattranslator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("chattranslator")
public class ChatTranslator {

    static final Logger LOGGER = LoggerFactory.getLogger(ChatTranslator.class);
    /**
     * When true, doTranslate skips the server and builds a fake result such as "hello [PT]"; only
     * /ct testmode changes it, and that command requires isAdmin.
     */
    static boolean testMode = false;

    /**
     * Packet registration and server-side events are set up on every side. Only the client side
     * also registers the Events handlers on the game bus and caches the reflective chat handles.
     */
    public ChatTranslator(IEventBus modBus) {
        modBus.addListener(ChatTranslatorServer::onRegisterPackets);
        ChatTranslatorServer.registerEvents();

        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.register(Events.class);
            initReflection();
        } else {
            LOGGER.info("[CT] Servidor detectado. Use '/ct' in-game ou 'ct <comando>' no console.");
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Spinner e charCount
    // ══════════════════════════════════════════════════════════════════════════
    private static final String[] SPINNER = {"⠋","⠙","⠹","⠸","⠼","⠴","⠦","⠧","⠇","⠏"};
    /**
     * spinFrame indexes SPINNER and advances at most once every 80 ms while drawButton shows a
     * loading label; spinLast holds the millisecond time of the last advance.
     */
    private static int  spinFrame = 0;
    private static long spinLast  = 0;

    // Contador de caracteres enviados à API (só tradução real via servidor)
    static long charCount = 0;

    // ══════════════════════════════════════════════════════════════════════════
    // Dicionário offline
    // ══════════════════════════════════════════════════════════════════════════
    private static final Map<String, String> EN_TO_PT = new HashMap<>();
    /**
     * Mirrors EN_TO_PT except for "ok". Used whenever the source language is anything other than
     * "en".
     */
    private static final Map<String, String> PT_TO_EN = new HashMap<>();
    /**
     * Portuguese chat abbreviations to English. Keys are lowercase because offlineTranslate
     * lowercases its input before any lookup.
     */
    private static final Map<String, String> GIRIAS_PT_EN = new HashMap<>();
    /**
     * The static block below puts no entries here, so with source "en" only EN_TO_PT words can
     * match offline.
     */
    private static final Map<String, String> GIRIAS_EN_PT = new HashMap<>();

    static {
        // Every key is a single lowercase word, because offlineTranslate matches either the whole
        // lowercased text or each whitespace-separated token.
        EN_TO_PT.put("hi","oi"); EN_TO_PT.put("hello","olá");
        EN_TO_PT.put("bye","tchau"); EN_TO_PT.put("yes","sim");
        EN_TO_PT.put("no","não"); EN_TO_PT.put("help","ajuda");
        EN_TO_PT.put("thanks","obrigado"); EN_TO_PT.put("good","bom");
        EN_TO_PT.put("bad","ruim"); EN_TO_PT.put("hit","acertou");
        EN_TO_PT.put("die","morreu"); EN_TO_PT.put("run","corre");
        EN_TO_PT.put("go","vai"); EN_TO_PT.put("stop","para");
        EN_TO_PT.put("wait","espera"); EN_TO_PT.put("come","vem");
        EN_TO_PT.put("look","olha"); EN_TO_PT.put("nice","legal");
        EN_TO_PT.put("wow","uau"); EN_TO_PT.put("ok","ok");
        PT_TO_EN.put("oi","hi"); PT_TO_EN.put("olá","hello");
        PT_TO_EN.put("tchau","bye"); PT_TO_EN.put("sim","yes");
        PT_TO_EN.put("não","no"); PT_TO_EN.put("ajuda","help");
        PT_TO_EN.put("obrigado","thanks"); PT_TO_EN.put("bom","good");
        PT_TO_EN.put("ruim","bad"); PT_TO_EN.put("acertou","hit");
        PT_TO_EN.put("morreu","die"); PT_TO_EN.put("corre","run");
        PT_TO_EN.put("vai","go"); PT_TO_EN.put("para","stop");
        PT_TO_EN.put("espera","wait"); PT_TO_EN.put("vem","come");
        PT_TO_EN.put("olha","look"); PT_TO_EN.put("legal","nice");
        PT_TO_EN.put("uau","wow");
        GIRIAS_PT_EN.put("vdd","true"); GIRIAS_PT_EN.put("psé","exactly");
        GIRIAS_PT_EN.put("fml","omg"); GIRIAS_PT_EN.put("pq","why");
        GIRIAS_PT_EN.put("ctz","for sure"); GIRIAS_PT_EN.put("flw","bye");
        GIRIAS_PT_EN.put("aq","here"); GIRIAS_PT_EN.put("ngm","nobody");
        GIRIAS_PT_EN.put("dnv","again"); GIRIAS_PT_EN.put("pprt","perfect");
        GIRIAS_PT_EN.put("glr","guys"); GIRIAS_PT_EN.put("amg","friend");
        GIRIAS_PT_EN.put("cmg","with me"); GIRIAS_PT_EN.put("vlw","thanks");
        GIRIAS_PT_EN.put("obg","thanks"); GIRIAS_PT_EN.put("rlx","relax");
        GIRIAS_PT_EN.put("dps","later"); GIRIAS_PT_EN.put("tb","also");
        GIRIAS_PT_EN.put("vc","you"); GIRIAS_PT_EN.put("ngc","never");
        GIRIAS_PT_EN.put("plmds","damn"); GIRIAS_PT_EN.put("mds","damn");
        GIRIAS_PT_EN.put("tlgd","got it"); GIRIAS_PT_EN.put("sdds","miss you");
        GIRIAS_PT_EN.put("tmj","together"); GIRIAS_PT_EN.put("fds","weekend");
        GIRIAS_PT_EN.put("fdp","jerk"); GIRIAS_PT_EN.put("vtnc","wtf");
        GIRIAS_PT_EN.put("kct","damn"); GIRIAS_PT_EN.put("bct","stupid");
        GIRIAS_PT_EN.put("ata","ok then"); GIRIAS_PT_EN.put("btf","I trust");
        GIRIAS_PT_EN.put("ss","yes"); GIRIAS_PT_EN.put("nn","no");
        GIRIAS_PT_EN.put("oloko","wow"); GIRIAS_PT_EN.put("q","what");
        GIRIAS_PT_EN.put("n","no"); GIRIAS_PT_EN.put("kk","lol");
        GIRIAS_PT_EN.put("kkk","lol"); GIRIAS_PT_EN.put("rs","lol");
        GIRIAS_PT_EN.put("msm","really"); GIRIAS_PT_EN.put("hj","today");
        GIRIAS_PT_EN.put("td","all"); GIRIAS_PT_EN.put("blz","ok");
        GIRIAS_PT_EN.put("slk","wow"); GIRIAS_PT_EN.put("cara","dude");
        GIRIAS_PT_EN.put("mano","bro"); GIRIAS_PT_EN.put("po","hey");
        GIRIAS_PT_EN.put("mt","very"); GIRIAS_PT_EN.put("mto","very much");
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Estado
    // ══════════════════════════════════════════════════════════════════════════
    static final Map<Integer, Boolean> loading       = new HashMap<>();
    /**
     * Maps a message key to the source language of its last translation. A present key switches
     * the button label to Retranslate and makes the next click translate straight away, without
     * the dropdown.
     */
    static final Map<String, String>   translatedSrc = new HashMap<>(); // "tick|content" → "en"|"pt"
    // Chave: "tick|conteúdo" — sempre da mensagem POSITIVA (não da resposta "└─").
    static final Map<String, String>   originals      = new HashMap<>();
    // Ticks das mensagens de resposta que WE inserimos (para poder removê-las do chat).
    static final Set<Integer>          ourTicks      = new HashSet<>();
    // Tick da mensagem original VINCULADA ao tick da resposta (para remoção precisa).
    // Chave = tick da resposta, Valor = chave "tick|conteudo" da mensagem original.
    static final Map<Integer, String>  replySourceKeys = new HashMap<>();

    /** Chave lógica única: tick da mensagem + conteúdo (lowercase). */
    private static String msgKey(int tick, String text) {
        // The tick comes first because onRenderGui recovers it by splitting on "|". Example: tick
        // 1200 and " Hello " give "1200|hello"; null text gives "1200|".
        return tick + "|" + (text == null ? "" : text.trim().toLowerCase());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Hover + dropdown
    // ══════════════════════════════════════════════════════════════════════════
    private static int     hoveredLine   = -1;
    /**
     * dropdownOpen and dropdownLine always change together: the line index is -1 whenever the
     * dropdown is closed by a click or by the mouse moving away.
     */
    private static boolean dropdownOpen  = false;
    private static int     dropdownLine  = -1;
    /**
     * Captured at click time so the dropdown keeps its horizontal position. drawDropdown
     * overwrites fixedDropY every frame with the top of the first option, and onMouseClick
     * hit-tests against that value.
     */
    private static int     fixedDropX    = 0;
    private static int     fixedDropY    = 0;
    /**
     * Width of the dropdown options. DROP_H below is the height of each option row.
     */
    private static final int DROP_W = 175;
    private static final int DROP_H = 13;

    // ══════════════════════════════════════════════════════════════════════════
    // Campos reflexão cacheados
    // ══════════════════════════════════════════════════════════════════════════
    private static Field  fTrimmed;
    private static Method mLineContent;
    private static Method mLineTime;
    private static Method mMsgContent;   // GuiMessage.content()
    private static Method mMsgTime;      // GuiMessage.addedTime()
    private static Field  fAllMessages;  // ChatComponent.allMessages
    /**
     * Set only when initReflection completes without an exception; every reflective helper returns
     * an empty default (0, -1 or "") while it is false.
     */
    private static boolean rfOk = false;

    /**
     * Tries the first name, then the second, and returns the first field that resolves. It returns
     * null when neither exists, so each caller checks the handle before use.
     */
    private static Field getFieldSafe(Class<?> cls, String mapped, String srg) {
        for (String name : new String[]{mapped, srg}) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Same lookup order as getFieldSafe, but for no-argument methods; null when neither name
     * resolves.
     */
    private static Method getMethodSafe(Class<?> cls, String mapped, String srg) {
        for (String name : new String[]{mapped, srg}) {
            try {
                Method m = cls.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * trimmedMessages must resolve or the exception leaves rfOk false. The line and message
     * handles may still be null afterwards, so each code path checks the specific handles it
     * needs.
     */
    static void initReflection() {
        if (rfOk) return;
        try {
            fTrimmed = ChatComponent.class.getDeclaredField("trimmedMessages");
            fTrimmed.setAccessible(true);

            // Loaded by binary name; the nested line class provides content() and addedTime() for
            // each visual chat row.
            Class<?> lc = Class.forName("net.minecraft.client.GuiMessage$Line");
            mLineContent = getMethodSafe(lc, "content",   "m_240936_");
            mLineTime    = getMethodSafe(lc, "addedTime", "m_240935_");

            // allMessages contém cada GuiMessage completo.
            // Tenta primeiro allMessages e depois f_93471_.
            fAllMessages = getFieldSafe(ChatComponent.class, "allMessages", "f_93471_");
            // Class.forName throws when the class is absent, which also leaves rfOk false.
            Class<?> gmc = Class.forName("net.minecraft.client.GuiMessage");
            mMsgContent  = getMethodSafe(gmc, "content",   "m_240925_");
            mMsgTime     = getMethodSafe(gmc, "addedTime", "m_240924_");

            rfOk = true;
        } catch (Exception e) {
            LOGGER.error("[CT] Reflexão falhou: {}", e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HELPERS GERAIS
    // ══════════════════════════════════════════════════════════════════════════
    private static double[] mouseGui(Minecraft mc) {
        // GLFW reports window pixels; dividing by the GUI scale gives GUI coordinates. Example:
        // scale 2 and cursor (300, 400) give (150, 200).
        double[] mx = new double[1], my = new double[1];
        GLFW.glfwGetCursorPos(mc.getWindow().getWindow(), mx, my);
        double s = mc.getWindow().getGuiScale();
        return new double[]{mx[0]/s, my[0]/s};
    }

    private static String stripFormatting(String s) {
        if (s == null) return "";
        // Removes § codes for digits, a-f, k-o and r in either case. Example: "§aHi§r" becomes
        // "Hi".
        return s.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }

    /**
     * Returns "" for reply lines, so callers can treat them as having no text of their own.
     * Otherwise it strips a leading "<name> " and any leading direction tags. Example: "<player>
     * [EN→PT] hello" becomes "hello".
     */
    private static String cleanMessage(String raw) {
        String s = stripFormatting(raw).trim();
        // Linhas de resposta (começam com └─) não têm texto próprio — ignorar completamente
        if (s.startsWith("└") || s.contains("└─")) return "";
        s = s.replaceAll("^<[^>]+>\\s*", "");
        s = s.replaceAll("^(\\[(?:EN|PT)\\u2192(?:PT|EN)\\]\\s*)+", "");
        s = s.replaceAll("^└[─\\-]\\s*(\\[(?:EN|PT)\\u2192(?:PT|EN)\\]\\s*)*", "");
        return s.trim();
    }

    /**
     * Returns the addedTime of the visual line at idx, or -1 when reflection is unavailable, the
     * index is out of range or the call fails. Callers fall back to the line index as the lock key
     * when the result is -1.
     */
    private static int tickOf(int idx) {
        if (!rfOk || mLineTime == null) return -1;
        try {
            @SuppressWarnings("unchecked")
            List<Object> lines = (List<Object>) fTrimmed.get(Minecraft.getInstance().gui.getChat());
            if (idx < 0 || idx >= lines.size()) return -1;
            return (Integer) mLineTime.invoke(lines.get(idx));
        } catch (Exception e) { return -1; }
    }

    /**
     * Returns the text behind visual line idx, or "" on any failure.
     */
    private static String readLine(int idx) {
        if (!rfOk) return "";
        try {
            Minecraft mc = Minecraft.getInstance();
            @SuppressWarnings("unchecked")
            List<Object> lines = (List<Object>) fTrimmed.get(mc.gui.getChat());
            if (idx < 0 || idx >= lines.size()) return "";
            Object line = lines.get(idx);

            // 1.ª tentativa: via allMessages (componente completo, imune ao wrapping)
            if (mLineTime != null && fAllMessages != null && mMsgTime != null && mMsgContent != null) {
                // Full messages are matched to the visual line only by equal addedTime; the first
                // message with that time is used.
                int tick = (Integer) mLineTime.invoke(line);
                @SuppressWarnings("unchecked")
                List<Object> allMsgs = (List<Object>) fAllMessages.get(mc.gui.getChat());
                if (allMsgs != null) {
                    for (Object msg : allMsgs) {
                        // Once the matching message is found, the loop always breaks. A blank or
                        // unreadable text therefore falls through to the visual line's own
                        // characters.
                        if ((Integer) mMsgTime.invoke(msg) == tick) {
                            Object comp = mMsgContent.invoke(msg);
                            if (comp != null) {
                                try {
                                    // getString is looked up on the runtime component class, so no
                                    // static reference to the component type is needed here.
                                    Method getString = comp.getClass().getMethod("getString");
                                    String s = (String) getString.invoke(comp);
                                    if (s != null && !s.isBlank()) return s;
                                } catch (Exception ignored) {}
                            }
                            break;
                        }
                    }
                }
            }

            // 2.ª tentativa: via Line.content() — FormattedCharSequence (pode estar wrapped)
            if (mLineContent == null) return "";
            Object fcs = mLineContent.invoke(line);
            if (!(fcs instanceof FormattedCharSequence seq)) return "";
            StringBuilder sb = new StringBuilder();
            // Each code point is appended and true keeps the visit going; style is ignored, so the
            // text comes out without formatting.
            seq.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
            return sb.toString().trim();
        } catch (Exception e) { return ""; }
    }

    /** Conteúdo "puro" de uma mensagem POSITIVA (ignora prefixo └─). */
    private static String originalTextOf(int idx) {
        // Returns the text stored in originals for this line's key when there is one, else the
        // line's current cleaned text.
        int tick = tickOf(idx);
        String cur = cleanMessage(readLine(idx));
        String k = msgKey(tick, cur);
        return originals.containsKey(k) ? originals.get(k) : cur;
    }

    /**
     * Size of trimmedMessages, or 0 when reflection failed or the list is null; the hover and
     * highlight loops use it as their upper bound.
     */
    private static int lineCount() {
        if (!rfOk) return 0;
        try {
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>) fTrimmed.get(Minecraft.getInstance().gui.getChat());
            return l == null ? 0 : l.size();
        } catch (Exception e) { return 0; }
    }

    /**
     * The three field names are tried on every call and the first that reads as an Integer wins.
     * It returns 0 when none resolves, which makes lineTopY assume the chat is not scrolled.
     */
    private static int getScrollPos(Minecraft mc) {
        // Tenta nomes alternativos do campo de scroll do ChatComponent
        String[] candidates = {"scrollbarPos", "f_93474_", "chatScrollbarPos"};
        for (String name : candidates) {
            try {
                Field f = ChatComponent.class.getDeclaredField(name);
                f.setAccessible(true);
                return (Integer) f.get(mc.gui.getChat());
            } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Index 0 is the bottom row, drawn 40 px above the screen bottom, and each row is 9 px high.
     * Example: height 240 and scroll 0 give row 0 at 191 and row 2 at 173.
     */
    private static int lineTopY(Minecraft mc, int i) {
        int scroll  = getScrollPos(mc);
        int screenH = mc.getWindow().getGuiScaledHeight();
        return screenH - 40 - (i - scroll) * 9 - 9;
    }

    /**
     * Skips rows whose 9 px band is off screen. Bounds are inclusive, so a y value on a shared
     * edge picks the lower index; the result is -1 when the mouse is over no row.
     */
    private static int lineAt(Minecraft mc, double mx, double my) {
        int cx = mc.gui.getChat().getWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int n  = lineCount();
        for (int i = 0; i < n; i++) {
            int ly = lineTopY(mc, i);
            if (ly < 0 || ly + 9 > sh) continue;
            if (mx >= 2 && mx <= 2 + cx && my >= ly && my <= ly + 9) return i;
        }
        return -1;
    }

    /**
     * Places the button 6 px after the end of the text, clamped so the button fits inside the chat
     * width. Example: chat width 320, text width 100 and button width 60 give ideal 108 and max
     * 262, so 108; text width 330 gives ideal 328, clamped to 262.
     */
    private static int buttonX(Minecraft mc, int line) {
        int cx     = mc.gui.getChat().getWidth();
        int tw     = mc.font.width(readLine(line));
        int ideal  = 2 + Math.min(tw, cx) + 6;
        int btnW   = mc.font.width("⇄ Traduzir") + 10;
        int maxX   = 2 + cx - btnW;
        return Math.min(ideal, maxX);
    }

    private static boolean isOnButton(Minecraft mc, double mx, double my, int line) {
        // The hit box is padded 10 px to the left, 20 px extra in width, 6 px above and 22 px
        // tall. Its width is always measured from "⇄ Traduzir", whatever label drawButton actually
        // shows.
        int bx = buttonX(mc, line) - 10;
        int by = lineTopY(mc, line) - 6;
        int bw = mc.font.width("⇄ Traduzir") + 10 + 20;
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + 22;
    }

    /**
     * The region mirrors drawDropdown's layout (top at lineY - 33, bottom at the line) plus 30 px
     * of slack on every side, so small mouse drift does not close the dropdown.
     */
    private static boolean isOnDropdown(double mx, double my) {
        if (!dropdownOpen) return false;
        Minecraft mc  = Minecraft.getInstance();
        int lineY = lineTopY(mc, dropdownLine);

        // Área do dropdown (preview + duas opções) com 30px de folga em volta
        int totalH = 41;
        int topY   = lineY - totalH + 8;
        return mx >= fixedDropX - 30 && mx <= fixedDropX + DROP_W + 30 && my >= topY - 30 && my <= lineY + 30;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PERMISSÃO
    // ══════════════════════════════════════════════════════════════════════════
    private static boolean isAdmin(Minecraft mc) {
        // Permission level 2 of the local player, checked on the client. It gates the /ct
        // subcommands other than help and about.
        return mc.player != null && mc.player.hasPermissions(2);
    }

    /**
     * Shows a prefixed message only in the local chat; it does nothing when there is no player.
     */
    static void sendInfo(Minecraft mc, String msg) {
        if (mc.player != null)
            mc.player.sendSystemMessage(Component.literal("§7[§bChatTranslator§7]§r " + msg));
    }

    /**
     * Picks the Portuguese labels when the selected language code starts with "pt", so both
     * "pt_br" and "pt_pt" match.
     */
    private static boolean isGamePtBr(Minecraft mc) {
        String lang = mc.getLanguageManager().getSelected();
        return lang != null && lang.toLowerCase().startsWith("pt");
    }

    // ══════════════════════════════════════════════════════════════════════════
    // EVENTOS
    // ══════════════════════════════════════════════════════════════════════════
    @EventBusSubscriber(modid = "chattranslator", value = Dist.CLIENT)
    public static class Events {

        @SubscribeEvent
        public static void onRegisterCommands(RegisterClientCommandsEvent event) {
            // Registers the client-side /ct tree. help and about need no permission, and every
            // other leaf returns 0 after a refusal message when isAdmin fails.
            event.getDispatcher().register(
                Commands.literal("ct")
                    .then(Commands.literal("help").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        mc.player.sendSystemMessage(Component.literal("§b§lChat Translator §7— Como usar:"));
                        mc.player.sendSystemMessage(Component.literal("§71. Abra o chat §f(T)"));
                        mc.player.sendSystemMessage(Component.literal("§72. Passe o mouse sobre uma mensagem"));
                        mc.player.sendSystemMessage(Component.literal("§73. Clique em §f⇄ Traduzir §7/ §fTranslate"));
                        mc.player.sendSystemMessage(Component.literal("§74. Escolha §bEN→PT §7ou §aPT→EN"));
                        mc.player.sendSystemMessage(Component.literal("§75. A tradução aparece no seu chat"));
                        mc.player.sendSystemMessage(Component.literal("§7Comandos: §f/ct status §7| §f/ct clearcache §7| §f/ct about §7| §f/ct chars §7| §f/ct checkkey §7| §f/ct filter"));
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        return 1;
                    }))
                    .then(Commands.literal("about").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        mc.player.sendSystemMessage(Component.literal("§b§lChat Translator §7para NeoForge 1.21.1"));
                        mc.player.sendSystemMessage(Component.literal("§7Criado por: §fAna Exemplo"));
                        mc.player.sendSystemMessage(Component.literal("§7Discord: §fusuario_exemplo"));
                        mc.player.sendSystemMessage(Component.literal("§7Traduz mensagens do chat entre §bEN §7e §aPT§7."));
                        mc.player.sendSystemMessage(Component.literal("§7Powered by §fGoogle Cloud Translation API"));
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        return 1;
                    }))
                    .then(Commands.literal("testmode")
                        .then(Commands.literal("on").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            testMode = true;
                            sendInfo(mc, "§eModo teste §aativado§e.");
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            testMode = false;
                            sendInfo(mc, "§eModo teste §cdesativado§e.");
                            return 1;
                        }))
                    )
                    .then(Commands.literal("status").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        sendInfo(mc, "§eModo teste: " + (testMode ? "§aON" : "§cOFF"));
                        // CACHE and FILTER_WORDS are read directly from ChatTranslatorServer's
                        // static collections in this process, not requested from the server.
                        sendInfo(mc, "§eCache servidor: §a" + ChatTranslatorServer.CACHE.size() + " entradas");
                        sendInfo(mc, "§eFiltro: §a" + ChatTranslatorServer.FILTER_WORDS.size() + " palavras");
                        return 1;
                    }))
                    .then(Commands.literal("clearcache").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        // The confirmation is shown as soon as the packet is sent, without waiting
                        // for any answer from the server.
                        PacketDistributor.sendToServer(new ChatTranslatorServer.ClearCachePacket());
                        sendInfo(mc, "§aCache limpo no servidor!");
                        return 1;
                    }))
                    .then(Commands.literal("chars").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        sendInfo(mc, "§eCaracteres usados na API: §f" + charCount);
                        return 1;
                    }))
                    .then(Commands.literal("checkkey").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        sendInfo(mc, "§eAPI Key: " + ChatTranslatorServer.getMaskedKey());
                        return 1;
                    }))
                    .then(Commands.literal("filter")
                        .then(Commands.literal("add")
                            .then(Commands.argument("word", StringArgumentType.word())
                                .executes(ctx -> {
                                    Minecraft mc = Minecraft.getInstance();
                                    if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                                    // word() accepts one unquoted token, and the token is
                                    // lowercased before it is sent. The same applies to remove
                                    // below.
                                    String word = StringArgumentType.getString(ctx, "word").toLowerCase();
                                    PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("add", word));
                                    sendInfo(mc, "§aFiltro adicionado: §f" + word);
                                    return 1;
                                }))
                        )
                        .then(Commands.literal("remove")
                            .then(Commands.argument("word", StringArgumentType.word())
                                .executes(ctx -> {
                                    Minecraft mc = Minecraft.getInstance();
                                    if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                                    String word = StringArgumentType.getString(ctx, "word").toLowerCase();
                                    PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("remove", word));
                                    sendInfo(mc, "§aFiltro removido: §f" + word);
                                    return 1;
                                }))
                        )
                        .then(Commands.literal("list").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            if (ChatTranslatorServer.FILTER_WORDS.isEmpty())
                                sendInfo(mc, "§eNenhuma palavra filtrada.");
                            else
                                sendInfo(mc, "§ePalavras §7(" + ChatTranslatorServer.FILTER_WORDS.size()
                                        + "): §f" + String.join(", ", ChatTranslatorServer.FILTER_WORDS));
                            return 1;
                        }))
                        .then(Commands.literal("clear").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            // clear sends an empty word because the packet always carries an
                            // action and a word.
                            PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("clear", ""));
                            sendInfo(mc, "§aFiltro limpo!");
                            return 1;
                        }))
                    )
            );
        }

        // ── ANTES do chat pintar — remove as linhas dos âncoras agora mortos.
        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Pre event) {
            // Runs before each GUI frame. It exits early when reflection failed or when no reply
            // has been recorded yet.
            if (!rfOk || ourTicks.isEmpty() || fTrimmed == null || mLineTime == null) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui == null) return;
            try {
                ChatComponent chat = mc.gui.getChat();
                List<Object> trimmed = (List<Object>) fTrimmed.get(chat);
                if (trimmed == null || trimmed.isEmpty()) return;

                // Coleta todos os ticks presentes — se o âncora não está aqui, foi trimmed.
                Set<Integer> allTicks = new HashSet<>();
                for (Object l : trimmed) {
                    try { allTicks.add((Integer) mLineTime.invoke(l)); }
                    catch (Exception ignored) {}
                }

                // A line is removed only when its tick is in ourTicks, it has a linked source key
                // and the source tick is absent. Example: reply tick 4700 linked to "4650|hello"
                // is dropped once no line carries tick 4650.
                boolean changed = trimmed.removeIf(o -> {
                    try {
                        int t = (Integer) mLineTime.invoke(o);
                        if (!ourTicks.contains(t)) return false; // não é linha nossa
                        // Verifica se a mensagem original vinculada ainda existe no chat
                        String srcKey = replySourceKeys.get(t);
                        if (srcKey == null) return false; // sem vínculo → mantém
                        // Extrai o tick da mensagem original diretamente da chave "tick|conteudo"
                        // (mais preciso que comparar conteúdo, que pode ser igual em mensagens repetidas)
                        int srcTick = Integer.parseInt(srcKey.split("\\|")[0]);
                        return !allTicks.contains(srcTick); // remove se o tick original sumiu
                    } catch (Exception ignored) { return false; }
                });

                // Remove também do allMessages
                if (changed && fAllMessages != null && mMsgTime != null) {
                    List<Object> allMsgs = (List<Object>) fAllMessages.get(chat);
                    if (allMsgs != null) {
                        allMsgs.removeIf(o -> {
                            try {
                                int t = (Integer) mMsgTime.invoke(o);
                                if (!ourTicks.contains(t)) return false;
                                String srcKey = replySourceKeys.get(t);
                                if (srcKey == null) return false;
                                int srcTick = Integer.parseInt(srcKey.split("\\|")[0]);
                                return !allTicks.contains(srcTick);
                            } catch (Exception ignored) { return false; }
                        });
                    }
                }
            } catch (Exception ignored) {}
        }

        @SubscribeEvent
        public static void onScreenRender(ScreenEvent.Render.Post event) {
            // Leaving the chat screen clears hover and closes the dropdown, so reopening the chat
            // starts with neither.
            if (!(event.getScreen() instanceof ChatScreen)) {
                hoveredLine  = -1;
                dropdownOpen = false;
                return;
            }
            Minecraft mc  = Minecraft.getInstance();
            double[] pos  = mouseGui(mc);
            double mx = pos[0], my = pos[1];
            // Hover is recomputed every frame from the live cursor position rather than taken from
            // mouse events.
            hoveredLine = lineAt(mc, mx, my);
            // The dropdown closes once the mouse is outside its padded area and also off the line
            // it belongs to.
            if (dropdownOpen && !isOnDropdown(mx, my)
                    && lineAt(mc, mx, my) != dropdownLine) {
                dropdownOpen = false;
                dropdownLine = -1;
            }
            GuiGraphics g = event.getGuiGraphics();
            g.pose().pushPose();
            // The z offset of 400 draws the overlay above the chat screen's own contents; push and
            // pop keep the offset out of later rendering.
            g.pose().translate(0.0F, 0.0F, 400.0F);
            render(g, mc, mx, my);
            g.pose().popPose();
        }

        @SubscribeEvent
        public static void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
            if (!(event.getScreen() instanceof ChatScreen)) return;
            // Only the left button (0) is handled.
            if (event.getButton() != 0) return;
            Minecraft mc = Minecraft.getInstance();
            double mx = event.getMouseX();
            double my = event.getMouseY();

            // With the dropdown open, every left click either picks an option or closes the
            // dropdown. A closing click is not canceled, so the chat screen still receives it.
            if (dropdownOpen) {
                int opt1Y = fixedDropY;
                int opt2Y = fixedDropY + DROP_H + 1;
                int margin = 12;

                // Option 1 accepts a 12 px margin to the left, right and above; option 2 accepts
                // one to the left, right and below. Example: fixedDropY 100 gives option 1 y 88 to
                // 113 and option 2 y 114 to 139.
                if (mx >= fixedDropX - margin && mx <= fixedDropX + DROP_W + margin
                        && my >= opt1Y - margin && my <= opt1Y + DROP_H) {
                    doTranslate(dropdownLine, "en", "pt", mc);
                    dropdownOpen = false; dropdownLine = -1;
                    event.setCanceled(true); return;
                }
                if (mx >= fixedDropX - margin && mx <= fixedDropX + DROP_W + margin
                        && my >= opt2Y && my <= opt2Y + DROP_H + margin) {
                    doTranslate(dropdownLine, "pt", "en", mc);
                    dropdownOpen = false; dropdownLine = -1;
                    event.setCanceled(true); return;
                }
                dropdownOpen = false; dropdownLine = -1; return;
            }

            if (hoveredLine < 0 || !isOnButton(mc, mx, my, hoveredLine)) return;

            int targetLine = hoveredLine;
            String hovRaw = stripFormatting(readLine(hoveredLine)).trim();
            // A reply line retargets to the nearest non-blank, non-reply line at a higher index,
            // which is where deliver keeps the source of a reply.
            if (hovRaw.startsWith("└") || hovRaw.contains("└─")) {
                for (int i = hoveredLine + 1; i < lineCount(); i++) {
                    String nextRaw = stripFormatting(readLine(i)).trim();
                    if (nextRaw.startsWith("└") || nextRaw.contains("└─")) continue;
                    if (!nextRaw.isBlank()) { targetLine = i; break; }
                }
            }

            // Both anchors come from the retargeted line; drawDropdown later replaces fixedDropY
            // with the drawn first-option position.
            fixedDropX = buttonX(mc, targetLine);
            fixedDropY = lineTopY(mc, targetLine) + 11;

            // Verifica se já foi traduzido — se sim, traduz no sentido inverso sem popup
            int targetTick    = tickOf(targetLine);
            String targetContent = cleanMessage(readLine(targetLine));
            String targetKey  = msgKey(targetTick, targetContent);

            // A line translated before skips the dropdown. A last source of "pt" gives en→pt and
            // any other gives pt→en; the event is canceled so the chat screen ignores the click.
            if (translatedSrc.containsKey(targetKey)) {
                String lastSrc = translatedSrc.get(targetKey);
                String newSrc  = lastSrc.equals("pt") ? "en" : "pt";
                String newTgt  = lastSrc.equals("pt") ? "pt" : "en";
                doTranslate(targetLine, newSrc, newTgt, mc);
                event.setCanceled(true);
                return;
            }

            // Otherwise the dropdown opens for the target line, and canceling stops the chat
            // screen from acting on this click.
            dropdownOpen = true;
            dropdownLine = targetLine;
            event.setCanceled(true);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // RENDER
    // ══════════════════════════════════════════════════════════════════════════
    private static void render(GuiGraphics g, Minecraft mc, double mx, double my) {
        // Highlight da mensagem sob o mouse (ou do dropdown aberto) e das respostas dela
        int hlLine = dropdownOpen ? dropdownLine : hoveredLine;
        // The line whose message is highlighted: the dropdown's line while it is open, otherwise
        // the hovered line; -1 draws nothing.
        if (hlLine >= 0) {
            int cx = mc.gui.getChat().getWidth();
            // Se hovered é uma linha de resposta └─, mira na mensagem original acima
            String hlRaw = stripFormatting(readLine(hlLine)).trim();
            int effectiveLine = hlLine;
            // From a reply line, the highlight moves to the nearest non-reply line at a higher
            // index, with the same search as onMouseClick.
            if (hlRaw.startsWith("└") || hlRaw.contains("└─")) {
                for (int i = hlLine + 1; i < lineCount(); i++) {
                    String raw = stripFormatting(readLine(i)).trim();
                    if (!raw.startsWith("└") && !raw.contains("└─") && !raw.isBlank()) {
                        effectiveLine = i; break;
                    }
                }
            }
            int hlTick = tickOf(effectiveLine);
            // Highlight das mensagens positivas com o mesmo tick
            int n = lineCount();
            // Every non-reply line sharing the source tick is highlighted, which covers all the
            // wrapped rows of one message.
            for (int i = 0; i < n; i++) {
                if (tickOf(i) != hlTick) continue;
                String raw = stripFormatting(readLine(i)).trim();
                boolean isReply = raw.startsWith("└") || raw.contains("└─");
                if (!isReply) {
                    int hy = lineTopY(mc, i);
                    // The ARGB color 0x44FFFF00 is a translucent yellow band over the full chat
                    // width.
                    g.fill(2, hy, 2 + cx, hy + 9, 0x44FFFF00);
                }
            }
            // Highlight também das linhas de resposta └─ logo abaixo no índice
            for (int i = effectiveLine - 1; i >= 0; i--) {
                // Walks to lower indices while the lines are replies, the rows where deliver
                // inserts them, and stops at the first non-reply row.
                String raw = stripFormatting(readLine(i)).trim();
                if (!raw.startsWith("└") && !raw.contains("└─")) break;
                int hy = lineTopY(mc, i);
                g.fill(2, hy, 2 + cx, hy + 9, 0x44FFFF00);
            }
        }

        // The button is hidden while the dropdown is open and is drawn for the hovered line's
        // source rather than for a reply row.
        if (!dropdownOpen && hoveredLine >= 0) {
            // Navega até a linha não-resposta acima (a mensagem original, não a resposta)
            String hoveredRaw = stripFormatting(readLine(hoveredLine)).trim();
            boolean isReplyLine = hoveredRaw.startsWith("└") || hoveredRaw.contains("└─");
            int targetLine = hoveredLine;
            if (isReplyLine) {
                for (int i = hoveredLine + 1; i < lineCount(); i++) {
                    String r = stripFormatting(readLine(i)).trim();
                    if (!r.startsWith("└") && !r.contains("└─") && !r.isBlank()) { targetLine = i; break; }
                }
            }
            String targetRawCheck = stripFormatting(readLine(targetLine)).trim();
            boolean targetIsReply = targetRawCheck.startsWith("└") || targetRawCheck.contains("└─");
            // When no non-reply line exists above a reply, targetLine stays on the reply and no
            // button is drawn.
            if (!targetIsReply) {
                drawButton(g, mc, targetLine, isOnButton(mc, mx, my, targetLine));
            }
        }
        if (dropdownOpen && dropdownLine >= 0) drawDropdown(g, mc);
    }

    /**
     * Draws a preview strip 11 px above the button and the button itself. The preview shows the
     * message text, or the latest reply text once translated; the label is a spinner, Retranslate
     * or Translate.
     */
    private static void drawButton(GuiGraphics g, Minecraft mc, int line, boolean hover) {
        int bx = buttonX(mc, line);
        int by = lineTopY(mc, line);
        int tick = tickOf(line);
        // Uses the same tick-or-index rule as doTranslate, so the spinner follows the same lock.
        int lockKey = tick >= 0 ? tick : line;

        // Em linhas de resposta (└─) usa o texto da mensagem original acima
        String content  = cleanMessage(readLine(line));
        // Blank content means the line is a reply, so the key and preview come from the nearest
        // non-reply line above in index.
        if (content.isBlank()) {
            for (int i = line + 1; i < lineCount(); i++) {
                String raw = stripFormatting(readLine(i)).trim();
                if (!raw.startsWith("└") && !raw.contains("└─") && !raw.isBlank()) {
                    content = cleanMessage(readLine(i));
                    break;
                }
            }
        }
        String key = msgKey(tick, content);
        boolean done = translatedSrc.containsKey(key);

        String prev = content;
        // Scans lower indices from the line, skipping blank rows. The first reply found becomes
        // the preview, and the scan stops at any other non-blank row.
        if (done) {
            for (int i = line - 1; i >= 0; i--) {
                String raw = stripFormatting(readLine(i)).trim();
                if (raw.startsWith("└") || raw.contains("└─")) {
                    // Formatting was already stripped, so this only removes the "└─" marker and
                    // the direction tags.
                    String cleaned = raw.replaceAll("^└[─\\-]\\s*(\\[(?:EN|PT)\\u2192(?:PT|EN)\\]\\s*)*", "").trim();
                    if (!cleaned.isBlank()) prev = cleaned;
                    break;
                }
                if (!raw.isBlank()) break;
            }
        }
        int maxW = 200;
        // Characters are dropped one at a time until text plus "..." fits within 200 px; the
        // isEmpty check ends the loop even if "..." alone is too wide.
        if (mc.font.width(prev) > maxW) {
            while (mc.font.width(prev + "...") > maxW && !prev.isEmpty())
                prev = prev.substring(0, prev.length() - 1);
            prev += "...";
        }

        boolean load = loading.getOrDefault(lockKey, false);
        if (load) {
            long now = System.currentTimeMillis();
            // Frames advance only when more than 80 ms have passed, so a full turn of the ten
            // frames takes at least 0.8 s, whatever the frame rate.
            if (now - spinLast > 80) { spinFrame = (spinFrame + 1) % SPINNER.length; spinLast = now; }
        }
        boolean ptBr = isGamePtBr(mc);
        String label = load
                ? SPINNER[spinFrame] + (ptBr ? " Traduzindo..." : " Translating...")
                : done ? (ptBr ? "⇄ Retraduzir" : "⇄ Retranslate")
                        : (ptBr ? "⇄ Traduzir" : "⇄ Translate");
        // The width is the widest of label plus padding, preview plus padding and a floor of 80
        // px, so the preview strip and the button share one width.
        int bw     = Math.max(Math.max(mc.font.width(label) + 10, mc.font.width(prev) + 10), 80);
        int prevY  = by - 11;
        // Each box is a 1 px black border fill followed by a translucent dark fill; colors are
        // ARGB.
        g.fill(bx-1, prevY-1, bx+bw+1, prevY+10,   0xFF000000);
        g.fill(bx,   prevY,   bx+bw,   prevY+9,    0xEE0D1520);
        g.drawString(mc.font, prev, bx+4, prevY+1, 0xFFAAAAAA, false);
        g.fill(bx-1, by-1, bx+bw+1, by+11,          0xFF000000);
        g.fill(bx,   by,   bx+bw,   by+10,          hover ? 0xEE1A3A5A : 0xEE0A1525);
        g.drawString(mc.font, label, bx+4, by+1,    load ? 0xFFFFDD55 : 0xFF55AAFF, false);
    }

    /**
     * Lays out upward from the line's top: preview at lineY - 33, option 1 at lineY - 21 and
     * option 2 at lineY - 7. Example: lineY 191 gives 158, 170 and 184. X stays fixed while y
     * follows the line as the chat scrolls.
     */
    private static void drawDropdown(GuiGraphics g, Minecraft mc) {
        int bx      = fixedDropX;
        boolean ptBr = isGamePtBr(mc);

        String prev = cleanMessage(readLine(dropdownLine));
        int maxW    = DROP_W - 10;
        if (mc.font.width(prev) > maxW) {
            while (mc.font.width(prev + "...") > maxW && !prev.isEmpty())
                prev = prev.substring(0, prev.length() - 1);
            prev += "...";
        }
        String qPrev = "\"" + prev + "\"";
        // The preview box grows to fit the quoted text, but never narrower than the options below
        // it.
        int prevBoxW = Math.max(mc.font.width(qPrev) + 10, DROP_W);
        int optH   = DROP_H + 1;
        int totalH = 41;

        int lineY  = lineTopY(mc, dropdownLine);
        int prevY  = lineY - totalH + 8;
        int opt1Y  = prevY + 12;
        int opt2Y  = opt1Y + optH;

        g.fill(bx-1, prevY-1, bx+prevBoxW+1, prevY+11,   0xFF000000);
        g.fill(bx,   prevY,   bx+prevBoxW,   prevY+10,   0xEE0D1520);
        g.drawString(mc.font, qPrev, bx+5, prevY+1, 0xFFAAAAAA, false);

        g.fill(bx-1, opt1Y-1, bx+DROP_W+1, opt1Y+DROP_H+1, 0xFF000000);
        g.fill(bx,   opt1Y,   bx+DROP_W,   opt1Y+DROP_H,   0xEE0A1525);
        g.drawString(mc.font,
                ptBr ? "EN → PT   Ingles para Portugues" : "EN → PT   English to Portuguese",
                bx+5, opt1Y+2, 0xFF55AAFF, false);

        g.fill(bx-1, opt2Y-1, bx+DROP_W+1, opt2Y+DROP_H+1, 0xFF000000);
        g.fill(bx,   opt2Y,   bx+DROP_W,   opt2Y+DROP_H,   0xEE0A2A0A);
        g.drawString(mc.font,
                ptBr ? "PT → EN   Portugues para Ingles" : "PT → EN   Portuguese to English",
                bx+5, opt2Y+2, 0xFF55FF55, false);

        // Written back every frame so that onMouseClick tests clicks against where option 1 was
        // actually drawn.
        fixedDropY = opt1Y;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // TRADUÇÃO
    // ══════════════════════════════════════════════════════════════════════════
    private static String offlineTranslate(String text, String src, String tgt) {
        // The dictionary is chosen by src == "en", the slang map by src == "pt". The whole text is
        // looked up first; texts of up to 10 characters are then translated word by word.
        Map<String,String> dict   = src.equals("en") ? EN_TO_PT : PT_TO_EN;
        Map<String,String> girias = src.equals("pt") ? GIRIAS_PT_EN : GIRIAS_EN_PT;
        String lower = text.trim().toLowerCase();
        if (dict.containsKey(lower))   return dict.get(lower);
        if (girias.containsKey(lower)) return girias.get(lower);
        // Textos longos ficam para a API
        if (lower.length() > 10) return null;
        String[] words = lower.split("\\s+");
        StringBuilder sb = new StringBuilder();
        boolean hit = false;
        for (String w : words) {
            // Digits, punctuation and other symbols are dropped from each word. Example: "vlw!!"
            // fails the whole-text lookup, cleans to "vlw" and gives "thanks".
            String c = w.replaceAll("[^a-záéíóúãõâêîôûç]", "");
            if      (dict.containsKey(c))   { sb.append(dict.get(c)).append(" "); hit = true; }
            else if (girias.containsKey(c)) { sb.append(girias.get(c)).append(" "); hit = true; }
            else return null;
        }
        return hit ? sb.toString().trim() : null;
    }

    /**
     * Steps run in order: lock check, cleaning, recording the original, offline lookup, test mode,
     * then a server request with a timeout.
     */
    private static void doTranslate(int line, String src, String tgt, Minecraft mc) {
        int tick    = tickOf(line);
        int lockKey = tick >= 0 ? tick : line;
        // A message with a request in flight ignores further clicks until its lock is released by
        // a reply, a filter block or the timeout.
        if (loading.getOrDefault(lockKey, false)) return;

        String clean = cleanMessage(readLine(line));
        // Reply rows and messages that are empty after cleaning are not translated.
        if (clean.isBlank()) return;

        String key = msgKey(tick, clean);
        // Guarda o original na PRIMEIRA tradução.
        boolean isRetranslation = originals.containsKey(key)
                && !originals.get(key).equalsIgnoreCase(clean);
        // The first cleaned text stored under a key is kept; later calls never overwrite it.
        if (!originals.containsKey(key)) originals.put(key, clean);

        // Só usa dicionário offline em mensagens curtas que claramente são gírias/frases simples
        if (!isRetranslation) {
            String offline = offlineTranslate(clean, src, tgt);
            if (offline != null) {
                LOGGER.info("[CT] Offline: {} -> {}", clean, offline);
                // The source language is recorded before delivery so the button switches to
                // Retranslate.
                translatedSrc.put(key, src);
                deliver(offline, src, tick, clean, mc);
                return;
            }
        }

        if (testMode) {
            loading.put(lockKey, true);
            // The lock is set and cleared in the same call, so no spinner is shown for test
            // results.
            String fake = clean + " [" + tgt.toUpperCase() + "]";
            loading.put(lockKey, false);
            translatedSrc.put(key, src);
            deliver(fake, src, tick, clean, mc);
            return;
        }

        // The lock stays set until onTranslationReceived, onFilterBlocked or the timeout clears
        // it.
        loading.put(lockKey, true);

        // Only text sent to the server is counted; offline and test-mode results add nothing.
        charCount += clean.length(); // conta caracteres reais enviados à API
        LOGGER.info("[CT] Enviando para servidor: {} ({} chars, total: {})", clean, clean.length(), charCount);
        // Envia pro servidor traduzir
        PacketDistributor.sendToServer(
            new ChatTranslatorServer.TranslateRequestPacket(clean, src, tgt, line, tick));

        // Timeout de segurança: desbloqueia após 10s sem resposta
        // The 10-second wait runs off the client thread, and the unlock hops back via mc.execute.
        // It only warns if the lock is still held; a late reply is still delivered.
        CompletableFuture.runAsync(() -> {
            try { Thread.sleep(10000); } catch (InterruptedException ignored) {}
            mc.execute(() -> {
                // When the reply has already cleared the lock nothing happens here; the timeout
                // does not cancel the request itself.
                if (loading.getOrDefault(lockKey, false)) {
                    loading.put(lockKey, false);
                    LOGGER.warn("[CT] Timeout: {}", clean);
                    sendInfo(mc, "§eTimeout — tente novamente.");
                }
            });
        });
    }

    // Chamado pelo servidor quando o filtro bloqueia a tradução
    public static void onFilterBlocked(String text) {
        // The message carries no tick, so every lock is cleared; entries stay in the map with the
        // value false.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            loading.replaceAll((k,v) -> false);
            sendInfo(mc, "§cMensagem bloqueada pelo filtro.");
        });
    }

    // Chamado pelo servidor via rede quando tradução volta
    public static void onTranslationReceived(String original, String translated, String src, int line, int tick) {
        // Runs on the client thread. The lock key follows the same tick-or-line rule as
        // doTranslate, using the line and tick echoed back in the reply.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            int lockKey = tick >= 0 ? tick : line;
            loading.put(lockKey, false);
            // The key is rebuilt from the returned original text, so it matches doTranslate's key
            // only when that text is the cleaned text that was sent.
            translatedSrc.put(msgKey(tick, original), src);
            deliver(translated, src, tick, original, mc);
        });
    }

    /**
     * Posts the result as a system message, removes any earlier reply to the same source,
     * backdates the new reply, links it to its source and moves it beside the source line.
     */
    private static void deliver(String result, String src, int srcTick, String srcText, Minecraft mc) {
        if (mc.player == null) return;
        // src "en" gives the EN→PT tag and any other value gives PT→EN.
        String tag    = src.equals("en") ? "§7[§9EN→PT§7]§r" : "§7[§aPT→EN§7]§r";
        // After formatting is stripped, this "└─" prefix is what cleanMessage and every reply
        // check look for.
        String newMsg = "  §8└─ " + tag + " " + result;
        Component comp = Component.literal(newMsg);

        // Som XP via reflexão
        try {
            Class<?> seClass = Class.forName("net.minecraft.sounds.SoundEvents");
            Object orb       = seClass.getField("EXPERIENCE_ORB_PICKUP").get(null);
            Class<?> ssiCls  = Class.forName("net.minecraft.client.resources.sounds.SimpleSoundInstance");
            // The first public forUI with three parameters is invoked with 0.5f and 1.2f. Any
            // reflective failure skips the sound silently and does not stop delivery.
            for (Method m : ssiCls.getMethods()) {
                if (m.getName().equals("forUI") && m.getParameterCount() == 3) {
                    Object si = m.invoke(null, orb, 0.5f, 1.2f);
                    Object sm = mc.getSoundManager();
                    sm.getClass().getMethod("play",
                            Class.forName("net.minecraft.client.resources.sounds.SoundInstance"))
                      .invoke(sm, si);
                    break;
                }
            }
        } catch (Exception ignored) {}

        // Remove resposta anterior da mesma mensagem original,
        // identificada pelo vínculo em replySourceKeys.
        String srcKey = msgKey(srcTick, srcText);
        // Earlier replies linked to the same source key are removed from both lists, so a
        // retranslation replaces its reply instead of stacking a new one.
        if (rfOk && fTrimmed != null && fAllMessages != null && mLineTime != null && mMsgTime != null) {
            try {
                ChatComponent chat = mc.gui.getChat();

                // Remove do allMessages
                List<Object> allMsgs = (List<Object>) fAllMessages.get(chat);
                if (allMsgs != null) {
                    allMsgs.removeIf(o -> {
                        try {
                            int t = (Integer) mMsgTime.invoke(o);
                            return ourTicks.contains(t) && srcKey.equals(replySourceKeys.get(t));
                        } catch (Exception ignored) { return false; }
                    });
                }

                // Remove do trimmedMessages
                List<Object> trimmed = (List<Object>) fTrimmed.get(chat);
                if (trimmed != null) {
                    trimmed.removeIf(o -> {
                        try {
                            int t = (Integer) mLineTime.invoke(o);
                            return ourTicks.contains(t) && srcKey.equals(replySourceKeys.get(t));
                        } catch (Exception ignored) { return false; }
                    });
                }
            } catch (Exception e) {
                LOGGER.warn("[CT] Erro ao remover reply anterior: {}", e.getMessage());
            }
        }

        // Tick antes de enviar a mensagem, base do addedTime recuado da resposta.
        int tickBeforeSend = mc.gui.getGuiTicks();
        // Tempo que as linhas da resposta carregam no fim: o recuado, ou o do envio se o recuo não pegar.
        int replyTime = tickBeforeSend;

        // The message is added to the chat lists, where index 0 of trimmedMessages is the newest
        // line.
        mc.player.sendSystemMessage(comp);

        // Pós-processamento de chat: registra a resposta recém-adicionada
        // e recua o addedTime de todas as suas linhas.
        try {
            ChatComponent chat = mc.gui.getChat();
            List<Object> trimmed = (List<Object>) fTrimmed.get(chat);
            if (trimmed != null && !trimmed.isEmpty() && mLineTime != null) {

                // Tick da nova entrada (índice 0 = mais recente)
                int tickAfterSend = (Integer) mLineTime.invoke(trimmed.get(0));

                // Example: GUI tick 5000 gives a reply time of 4700.
                int oldTime = tickBeforeSend - 300;

                // Aplica o tick recuado a todas as linhas da resposta em trimmedMessages
                for (Object gl : trimmed) {
                    try {
                        if ((Integer) mLineTime.invoke(gl) == tickAfterSend) {
                            // The first int field declared on the line object is taken to be its
                            // time and is set to the backdated value.
                            for (Field f : gl.getClass().getDeclaredFields()) {
                                if (f.getType() == int.class) {
                                    f.setAccessible(true);
                                    f.set(gl, oldTime); break;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }

                // Aplica o mesmo tick também em allMessages
                List<Object> allMsgs = (List<Object>) fAllMessages.get(chat);
                if (allMsgs != null) {
                    for (Object gm : allMsgs) {
                        try {
                            if ((Integer) mMsgTime.invoke(gm) == tickAfterSend) {
                                for (Field f : gm.getClass().getDeclaredFields()) {
                                    if (f.getType() == int.class) {
                                        f.setAccessible(true);
                                        f.set(gm, oldTime); break;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // Tempo que as linhas carregam agora, recuado ou não
                replyTime = (Integer) mLineTime.invoke(trimmed.get(0));
                // Registra como âncora NOSSA para poder removê-la no onRenderGui quando o original sumir
                ourTicks.add(replyTime);
                // Vincula a resposta à chave da mensagem original
                replySourceKeys.put(replyTime, srcKey);
            }

        } catch (Exception ignored) {}

        // Move as linhas da reply (no topo de trimmedMessages, índice 0 = mais recente)
        // para logo antes da mensagem original na lista, deixando-as acima dela no chat.
        //   índices 0..replyEnd-1 = linhas com o tempo da resposta (replyTime)
        //   srcIdx = posição do original no histórico após essas linhas
        if (rfOk && srcTick >= 0 && fTrimmed != null && fAllMessages != null && mLineTime != null && mMsgTime != null) {
            try {
                ChatComponent chat = mc.gui.getChat();
                List<Object> trimmed = (List<Object>) fTrimmed.get(chat);
                // This return ends deliver, since the move is its last step.
                if (trimmed == null || trimmed.size() < 2) return;

                // Conta quantas entradas do topo têm o tempo da resposta
                int replyEnd = 0;
                // Index 0 is the newest entry. This counts how many leading entries carry the
                // reply's time; those are taken to be the reply's wrapped lines.
                while (replyEnd < trimmed.size()
                        && (Integer) mLineTime.invoke(trimmed.get(replyEnd)) == replyTime) {
                    // Counting stops at the first entry whose time differs, so only a contiguous
                    // run at the top is moved.
                    replyEnd++;
                }

                // Localiza o tick original no histórico (após replies)
                int srcIdx = -1;
                // The search starts after the reply rows, so the reply's own lines are never taken
                // for the source.
                for (int i = replyEnd; i < trimmed.size(); i++) {
                    if ((Integer) mLineTime.invoke(trimmed.get(i)) == srcTick) {
                        srcIdx = i; break;
                    }
                }

                // Nothing moves when the source is missing or already directly follows the reply.
                // Example: replyEnd 2 and source at 5; after the clear the source sits at 3, the
                // reply is inserted at 3 and 4, and the source ends at 5.
                if (replyEnd > 0 && srcIdx > replyEnd) {
                    List<Object> replyLines = new ArrayList<>(trimmed.subList(0, replyEnd));
                    trimmed.subList(0, replyEnd).clear();
                    // Após remoção, srcIdx desloca em -replyEnd → insere reply ANTES do original
                    int newSrcIdx = srcIdx - replyEnd;
                    trimmed.addAll(newSrcIdx, replyLines);
                }

            } catch (Exception e) {
                LOGGER.warn("[CT] Nao foi possivel mover reply: {}", e.getMessage());
            }
        }
    }
}
