/*
 * Translates chat lines for clients and moderates them on the server, keeping its settings in
 * static fields that are loaded from files when the class loads and written back whenever an admin
 * changes them. A TranslateRequestPacket goes to handleRequest. If the text contains a filter word
 * and moderation is on, the text is first scored by the moderation endpoint, and then either
 * censored and translated through translateAndSend, or passed to handleTranslation, which checks
 * the cache before calling the translation endpoint. Both translation paths answer with a
 * TranslateResponsePacket. The key, cache, filter words and moderation thresholds are shared by
 * the /ct command tree, raw console lines and permission-checked admin packets. Commands and
 * console handling exist only after registerEvents runs, and packets exist only after
 * onRegisterPackets is hooked to the payload event.
 */
package com.example.chattranslator;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatTranslatorServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatTranslatorServer.class);

    // ===== ARQUIVOS DE CHAVE (3 partes separadas) =====

    private static final Path PART1 = Paths.get("config", "ct", "k1.dat");
    /**
     * These paths are relative, so they resolve against the server's working directory. saveApiKey
     * writes one third of the key into each file, and loadApiKey joins them back in PART1, PART2,
     * PART3 order.
     */
    private static final Path PART2 = Paths.get("logs", "ct", "k2.dat");
    private static final Path PART3 = Paths.get("world", "ct", "k3.dat");

    /**
     * An empty or blank value means no key is set. The command, packet and moderation paths each
     * test isBlank before any HTTP call, and getMaskedKey reports it as not configured.
     */
    private static String apiKey = "";

    // ===== ENDEREÇOS DAS APIS (propriedades de sistema; padrão: Google) =====

    static final String TRANSLATE_URL = System.getProperty("chattranslator.translateUrl",
            "https://translation.googleapis.com/language/translate/v2");
    /**
     * Both endpoint URLs are read once, from system properties, when the class initialises. A
     * property set after the class has loaded is ignored.
     */
    static final String MODERATE_URL = System.getProperty("chattranslator.moderateUrl",
            "https://language.googleapis.com/v1/documents:moderateText");

    // ===== ARQUIVOS DE CACHE E FILTRO =====

    private static final Path CACHE_FILE = Paths.get("config", "chattranslator_cache.json");
    /**
     * Holds a flat array of quoted lowercase words, written by saveFilter and read back by
     * loadFilter.
     */
    private static final Path FILTER_FILE = Paths.get("config", "chattranslator_filter.json");
    /**
     * Holds an object of category name to float threshold, plus the reserved keys __default__,
     * __mincategories__ and __enabled__, which loadModerationConfig applies to the fields below
     * instead of to the map.
     */
    private static final Path MODERATION_FILE = Paths.get("config", "chattranslator_moderation.json");

    // ===== MODERAÇÃO POR CATEGORIA =====
    static final Map<String, Float> moderationThresholds = new HashMap<>();
    /**
     * The thresholds map is keyed by exact, case-sensitive category name. thresholdFor falls back
     * to this default only for names that have no entry. Because every known category already gets
     * an entry at 0.75, changing the default later does not move those categories. For example,
     * after a reset, setting the default to 0.5 leaves Toxic at 0.75.
     */
    static float moderationDefaultThreshold = 0.75f;
    /**
     * Number of categories that must reach their threshold before isTextSafeByNlApi reports a text
     * as unsafe. The command limits it to 1–10, but a value loaded from the file is not
     * range-checked.
     */
    static int moderationMinCategories = 3;
    /**
     * Checked both in handleRequest, before moderation is attempted, and again inside
     * isTextSafeByNlApi, which returns true when it is off.
     */
    static boolean moderationEnabled = true;

    /**
     * Canonical category names used by list, reset and only. During moderation they are compared
     * with the "name" values in the response through the thresholds map, so spelling and case must
     * match exactly.
     */
    static final String[] KNOWN_CATEGORIES = {
            "Toxic", "Insult", "Profanity", "Derogatory", "Sexual",
            "Death, Harm & Tragedy", "Violent", "Firearms & Weapons",
            "Public Safety", "Health", "Religion & Belief",
            "Illicit Drugs", "War & Conflict", "Politics", "Finance", "Legal"
    };

    /**
     * Maps a cacheKey to its translated text. It is a concurrent map because async translation
     * tasks write to it while commands and packets clear or purge it.
     */
    static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * Holds lowercased, trimmed words. isFiltered matches them as substrings, and handleRequest
     * censors them.
     */
    static final Set<String> FILTER_WORDS = ConcurrentHashMap.newKeySet();

    static {
        // Static initialisers run in textual order, so this fills the default thresholds before
        // the later block calls loadModerationConfig, whose file values then overwrite them.
        for (String cat : KNOWN_CATEGORIES) {
            moderationThresholds.put(cat, moderationDefaultThreshold);
        }
    }

    /**
     * A minimal parser for the file written by saveModerationConfig. It strips the outer braces,
     * splits the content into entries, and sends each value to the reserved field or to the map.
     * If one value fails to parse, the catch ends the loop, so entries applied before it stay in
     * effect and later ones are skipped.
     */
    static void loadModerationConfig() {
        try {
            if (!Files.exists(MODERATION_FILE)) return;
            String json = Files.readString(MODERATION_FILE, StandardCharsets.UTF_8).trim();
            // A trimmed string shorter than two characters cannot hold both braces, so there is
            // nothing to parse.
            if (json.length() < 2) return;
            json = json.substring(1, json.length() - 1).trim();
            // The split happens only at commas followed by a quote, so a comma inside a name
            // survives. In "Death, Harm & Tragedy":0.8,"Toxic":0.7 the first comma is followed by
            // a space, which gives two entries, not three.
            for (String entry : json.split(",(?=\")")) {
                entry = entry.trim();
                if (entry.isEmpty()) continue;
                // The end of the key is the closing quote followed by a colon. Taking the
                // substring from index 1 skips the opening quote.
                int sep = entry.indexOf("\":");
                if (sep < 0) continue;
                // Reverses the quote escaping that saveModerationConfig applies to keys.
                String k = entry.substring(1, sep).replace("\\\"", "\"");
                // The value text after the colon is parsed as a float, an int or a boolean
                // depending on the key. A malformed number throws and ends the load.
                String v = entry.substring(sep + 2).trim();
                if (k.equals("__default__")) {
                    moderationDefaultThreshold = Float.parseFloat(v);
                } else if (k.equals("__mincategories__")) {
                    moderationMinCategories = Integer.parseInt(v);
                } else if (k.equals("__enabled__")) {
                    moderationEnabled = Boolean.parseBoolean(v);
                } else {
                    moderationThresholds.put(k, Float.parseFloat(v));
                }
            }
            LOGGER.info("[CT-Server] Config de moderacao carregada: {} categorias, default={}, minCategorias={}, enabled={}",
                    moderationThresholds.size(), moderationDefaultThreshold, moderationMinCategories, moderationEnabled);
        } catch (Exception e) {
            LOGGER.warn("[CT-Server] Erro ao carregar config de moderacao: {}", e.getMessage());
        }
    }

    /**
     * Writes the reserved keys first and then every map entry in HashMap order, in the exact
     * layout loadModerationConfig expects. A threshold of Float.MAX_VALUE set by "only" is written
     * as 3.4028235E38, which Float.parseFloat reads back unchanged.
     */
    static void saveModerationConfig() {
        try {
            // Creates the config directory on first save, so the writer below does not fail on a
            // fresh server.
            Files.createDirectories(MODERATION_FILE.getParent());
            StringBuilder sb = new StringBuilder("{");
            sb.append("\"__default__\":").append(moderationDefaultThreshold).append(",");
            sb.append("\"__mincategories__\":").append(moderationMinCategories).append(",");
            sb.append("\"__enabled__\":").append(moderationEnabled);
            for (Map.Entry<String, Float> e : moderationThresholds.entrySet()) {
                sb.append(",\"").append(e.getKey().replace("\"", "\\\"")).append("\":").append(e.getValue());
            }
            sb.append("}");
            // With its default options the writer truncates the existing file, so each save
            // replaces the whole config.
            try (BufferedWriter w = Files.newBufferedWriter(MODERATION_FILE, StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
            LOGGER.info("[CT-Server] Config de moderacao salva.");
        } catch (Exception e) {
            LOGGER.error("[CT-Server] Erro ao salvar config de moderacao: {}", e.getMessage());
        }
    }

    static float thresholdFor(String category) {
        // A category name in a moderation response that has no map entry falls back to the current
        // default threshold.
        return moderationThresholds.getOrDefault(category, moderationDefaultThreshold);
    }

    private static String truncate(String s, int max) {
        // Line breaks are flattened so a server response appears as one chat line. For example, a
        // 305-character body with max 300 becomes its first 300 characters followed by "...".
        if (s == null) return "";
        s = s.replace("\n", " ").replace("\r", "");
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }
    static {
        // Runs after every static field above is initialised, so the loaders can use LOGGER and
        // the paths. Each loader catches its own exceptions, so a bad file only logs a warning and
        // leaves defaults in place.
        loadApiKey();
        loadCache();
        loadFilter();
        loadModerationConfig();
    }

    // ===== ADMIN COMMAND =====

    public static void registerEvents() {
        // Adds only the command registration and console listeners. onRegisterPackets is not
        // attached here.
        NeoForge.EVENT_BUS.addListener(ChatTranslatorServer::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(ChatTranslatorServer::onConsoleCommand);
    }

    // Linhas do console (ct-setkey, ct-checkkey, ct-help, ct-moderation): tratadas aqui, não rodam como comando
    public static void onConsoleCommand(CommandEvent event) {
        // Only sources with no player, such as the console, are handled. The reader string is the
        // whole typed line. The event is cancelled only when handleConsoleCommand recognises the
        // line, so other console commands go through normally.
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (source.getPlayer() == null && handleConsoleCommand(event.getParseResults().getReader().getString()))
            event.setCanceled(true);
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root "ct" literal, so every subcommand below requires
        // level 2. Each handler returns 1 to signal success.
        event.getDispatcher().register(
                Commands.literal("ct")
                        .requires(src -> src.hasPermission(2))

                        // Subcomando: moderation
                        .then(Commands.literal("moderation")

                                // ct moderation on/off
                                .then(Commands.literal("on")
                                        .executes(ctx -> {
                                            // Each change is saved to disk at once. Passing true
                                            // to sendSuccess also reports the change to other
                                            // operators.
                                            moderationEnabled = true;
                                            saveModerationConfig();
                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Moderação automática ATIVADA."), true);
                                            LOGGER.info("[CT-Server] Moderacao automatica ATIVADA via comando.");
                                            return 1;
                                        }))
                                .then(Commands.literal("off")
                                        .executes(ctx -> {
                                            moderationEnabled = false;
                                            saveModerationConfig();
                                            ctx.getSource().sendSuccess(() -> Component.literal("§e[CT] Moderação automática DESATIVADA."), true);
                                            LOGGER.info("[CT-Server] Moderacao automatica DESATIVADA via comando.");
                                            return 1;
                                        }))

                                // ct moderation category <valor> <nome>
                                .then(Commands.literal("category")
                                        .then(Commands.argument("valor", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                .then(Commands.argument("nome", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // The 0–1 float bounds are enforced by the argument
                                                            // parser before this handler runs.
                                                            float valor = FloatArgumentType.getFloat(ctx, "valor");
                                                            String nome = StringArgumentType.getString(ctx, "nome");
                                                            // The name is stored exactly as typed. It affects
                                                            // moderation only if a response returns that exact
                                                            // string, so "toxic" in lowercase is a separate
                                                            // entry from "Toxic".
                                                            moderationThresholds.put(nome, valor);
                                                            saveModerationConfig();
                                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Threshold da categoria '" + nome + "' definido para " + valor), true);
                                                            LOGGER.info("[CT-Server] Threshold da categoria '{}' definido para {} via comando.", nome, valor);
                                                            return 1;
                                                        }))))

                                // ct moderation default <valor>
                                .then(Commands.literal("default")
                                        .then(Commands.argument("valor", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                .executes(ctx -> {
                                                    // Changes only the fallback used for categories that
                                                    // have no entry. The known categories keep their
                                                    // stored values.
                                                    moderationDefaultThreshold = FloatArgumentType.getFloat(ctx, "valor");
                                                    saveModerationConfig();
                                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Threshold padrão definido para " + moderationDefaultThreshold), true);
                                                    LOGGER.info("[CT-Server] Threshold padrao de moderacao definido para {} via comando.", moderationDefaultThreshold);
                                                    return 1;
                                                })))

                                // ct moderation mincategories <valor>
                                .then(Commands.literal("mincategories")
                                        .then(Commands.argument("valor", IntegerArgumentType.integer(1, 10))
                                                .executes(ctx -> {
                                                    // Brigadier rejects values outside 1–10 before this
                                                    // runs.
                                                    moderationMinCategories = IntegerArgumentType.getInteger(ctx, "valor");
                                                    saveModerationConfig();
                                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Mínimo de categorias definido para " + moderationMinCategories), true);
                                                    LOGGER.info("[CT-Server] Min categorias de moderacao definido para {} via comando.", moderationMinCategories);
                                                    return 1;
                                                })))

                                // ct moderation list
                                .then(Commands.literal("list")
                                        .executes(ctx -> {
                                            StringBuilder sb = new StringBuilder("§b[CT] Thresholds por categoria (padrão: §a" + moderationDefaultThreshold + "§b, min categorias: §a" + moderationMinCategories + "§b):\n");
                                            for (String cat : KNOWN_CATEGORIES) {
                                                float t = thresholdFor(cat);
                                                // Commands can store only values from 0 to 1, so a
                                                // value above 1.0 here comes from "only"
                                                // (Float.MAX_VALUE) or from the file, and it is
                                                // shown as disabled.
                                                String val = t > 1.0f ? "§7desativado" : "§a" + t;
                                                sb.append("§7- §f").append(cat).append(": ").append(val).append("\n");
                                            }
                                            String msg = sb.toString();
                                            // A final copy of the text is needed because
                                            // sendSuccess takes a lambda.
                                            ctx.getSource().sendSuccess(() -> Component.literal(msg), true);
                                            return 1;
                                        }))

                                // ct moderation reset
                                .then(Commands.literal("reset")
                                        .executes(ctx -> {
                                            // Custom category names are dropped along with the
                                            // map, and default and min categories return to 0.75
                                            // and 3. moderationEnabled is left as it was.
                                            moderationThresholds.clear();
                                            moderationDefaultThreshold = 0.75f;
                                            moderationMinCategories = 3;
                                            for (String cat : KNOWN_CATEGORIES) moderationThresholds.put(cat, moderationDefaultThreshold);
                                            saveModerationConfig();
                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Configuração de moderação restaurada para o padrão."), true);
                                            LOGGER.info("[CT-Server] Config de moderacao resetada via comando.");
                                            return 1;
                                        }))

                                // ct moderation only <valor> <cat1,cat2,cat3...>
                                // Define quais categorias serão usadas, com o valor dado como threshold;
                                // mincategories fica limitado ao número de categorias reconhecidas
                                .then(Commands.literal("only")
                                        .then(Commands.argument("valor", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                .then(Commands.argument("categorias", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            float valor = FloatArgumentType.getFloat(ctx, "valor");
                                                            String raw = StringArgumentType.getString(ctx, "categorias");

                                                            // divide por vírgula e limpa espaços
                                                            List<String> wanted = new ArrayList<>();
                                                            // Splits the greedy argument on commas, trims each
                                                            // piece and drops empty ones. For example, "Toxic,
                                                            // insult,," gives [Toxic, insult].
                                                            for (String part : raw.split(",")) {
                                                                String trimmed = part.trim();
                                                                if (!trimmed.isEmpty()) wanted.add(trimmed);
                                                            }

                                                            // valida nomes (nome exato, case-insensitive)
                                                            List<String> matched = new ArrayList<>();
                                                            List<String> notFound = new ArrayList<>();

                                                            for (String w : wanted) {
                                                                String found = null;
                                                                for (String known : KNOWN_CATEGORIES) {
                                                                    // The match ignores case but stores the canonical
                                                                    // spelling, so "insult" becomes "Insult". Names with
                                                                    // no match are reported back rather than stored.
                                                                    if (known.equalsIgnoreCase(w)) { found = known; break; }
                                                                }
                                                                if (found != null) {
                                                                    matched.add(found);
                                                                } else {
                                                                    notFound.add(w);
                                                                }
                                                            }

                                                            // desativa todas as categorias com um threshold inalcançável
                                                            for (String cat : KNOWN_CATEGORIES) {
                                                                // Float.MAX_VALUE can never be reached by a parsed
                                                                // score, so every known category stops counting.
                                                                // Custom entries outside KNOWN_CATEGORIES are left
                                                                // untouched.
                                                                moderationThresholds.put(cat, Float.MAX_VALUE);
                                                            }

                                                            // ativa apenas as categorias pedidas com o threshold dado
                                                            for (String cat : matched) {
                                                                // Sets the same threshold for every matched
                                                                // category. A name given twice is simply written
                                                                // twice.
                                                                moderationThresholds.put(cat, valor);
                                                            }

                                                            // min categorias não pode passar do número de categorias ativas
                                                            moderationMinCategories = Math.max(1, matched.size() > 0 ? Math.min(matched.size(), moderationMinCategories) : 1);

                                                            saveModerationConfig();

                                                            StringBuilder msg = new StringBuilder();
                                                            // The reply lists what was applied and what was
                                                            // ignored, along with the adjusted minimum, so the
                                                            // admin can check the result.
                                                            msg.append("§a[CT] Moderação configurada para usar apenas: §f")
                                                                    .append(String.join(", ", matched))
                                                                    .append(" §a(threshold ").append(valor).append(")");
                                                            if (!notFound.isEmpty()) {
                                                                msg.append("\n§e[AVISO] Categorias não reconhecidas (ignoradas): §f")
                                                                        .append(String.join(", ", notFound));
                                                            }
                                                            msg.append("\n§7Min categorias ajustado para: §f").append(moderationMinCategories);

                                                            String finalMsg = msg.toString();
                                                            ctx.getSource().sendSuccess(() -> Component.literal(finalMsg), true);
                                                            LOGGER.info("[CT-Server] Moderacao configurada via 'only': categorias={}, threshold={}, naoEncontradas={}",
                                                                    matched, valor, notFound);
                                                            return 1;
                                                        }))))
                        )

                        // Subcomando: filter
                        .then(Commands.literal("filter")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("palavra", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // The word is lowercased and trimmed to match how
                                                    // FILTER_WORDS is stored. Unlike addFilter, which
                                                    // the packet path uses, this does not purge cache
                                                    // entries that contain the word.
                                                    String word = StringArgumentType.getString(ctx, "palavra").toLowerCase().trim();
                                                    FILTER_WORDS.add(word);
                                                    saveFilter();
                                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Palavra adicionada ao filtro: '" + word + "' (total: " + FILTER_WORDS.size() + ")"), true);
                                                    LOGGER.info("[CT-Server] Filtro '{}' adicionado via console.", word);
                                                    return 1;
                                                })))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("palavra", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    String word = StringArgumentType.getString(ctx, "palavra").toLowerCase().trim();
                                                    // The file is rewritten only when the word was
                                                    // actually present.
                                                    boolean removed = FILTER_WORDS.remove(word);
                                                    if (removed) saveFilter();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(removed ? "§a[CT] Palavra removida do filtro: '" + word + "'" : "§e[CT] Palavra não encontrada no filtro: '" + word + "'"), true);
                                                    return 1;
                                                })))
                                .then(Commands.literal("list")
                                        .executes(ctx -> {
                                            // The words are listed in the set's iteration order,
                                            // which is unspecified, so the order can change
                                            // between calls.
                                            String list = FILTER_WORDS.isEmpty() ? "§7(vazio)" : "§f" + String.join(", ", FILTER_WORDS);
                                            ctx.getSource().sendSuccess(() -> Component.literal("§b[CT] Filtro (" + FILTER_WORDS.size() + " palavras): " + list), true);
                                            return 1;
                                        }))
                                .then(Commands.literal("clear")
                                        .executes(ctx -> {
                                            // The size is read before clearing so the reply can
                                            // say how many words were removed. The cache is not
                                            // touched.
                                            int size = FILTER_WORDS.size();
                                            FILTER_WORDS.clear();
                                            saveFilter();
                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Filtro limpo. " + size + " palavras removidas."), true);
                                            return 1;
                                        }))
                        )

                        // Subcomando: clearcache
                        .then(Commands.literal("clearcache")
                                .executes(ctx -> {
                                    // Clears both the in-memory cache and its file. saveCache
                                    // writes an empty object.
                                    int size = CACHE.size();
                                    CACHE.clear();
                                    saveCache();
                                    ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] Cache limpo. " + size + " entradas removidas."), true);
                                    return 1;
                                }))

                        // Subcomando: status
                        .then(Commands.literal("status")
                                .executes(ctx -> {
                                    // Shows the moderation switch, default threshold, minimum
                                    // categories and current cache and filter sizes in one line.
                                    // Per-category thresholds are left to "list".
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "§b[CT] Moderação: " + (moderationEnabled ? "§aON" : "§cOFF") +
                                                    " §b| Threshold padrão: §a" + moderationDefaultThreshold +
                                                    " §b| Min categorias: §a" + moderationMinCategories +
                                                    " §b| Cache: §a" + CACHE.size() +
                                                    " entradas §b| Filtro: §a" + FILTER_WORDS.size() + " palavras\n" +
                                                    "§7Use 'ct moderation list' para ver thresholds por categoria"
                                    ), true);
                                    return 1;
                                }))

                        // Subcomando: checkkey
                        .then(Commands.literal("checkkey")
                                .executes(ctx -> {
                                    // getMaskedKey shows only the first and last three characters
                                    // of the key.
                                    ctx.getSource().sendSuccess(() -> Component.literal("§b[CT] API Key: " + getMaskedKey()), true);
                                    return 1;
                                }))

                        // Subcomando: setkey
                        .then(Commands.literal("setkey")
                                .then(Commands.argument("chave", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // The greedy argument takes the rest of the line as
                                            // the key. saveApiKey updates the in-memory key only
                                            // after all three part files are written, so the reply
                                            // shows the old key if the write fails.
                                            String key = StringArgumentType.getString(ctx, "chave");
                                            saveApiKey(key);
                                            ctx.getSource().sendSuccess(() -> Component.literal("§a[CT] API Key configurada: " + getMaskedKey()), true);
                                            return 1;
                                        })))

                        // Subcomando: testapi — diagnóstico completo das APIs
                        .then(Commands.literal("testapi")
                                .executes(ctx -> {
                                    // The source is captured so the async task can reply later.
                                    // The command returns 1 at once while the HTTP probes run on
                                    // the common pool.
                                    CommandSourceStack source = ctx.getSource();
                                    source.sendSuccess(() -> Component.literal("§b[CT] Testando APIs, aguarde..."), true);

                                    CompletableFuture.runAsync(() -> {
                                        StringBuilder result = new StringBuilder();
                                        result.append("§b[CT] ===== Diagnóstico de APIs =====\n");

                                        // With no key the report stops here, after one error line,
                                        // without trying either endpoint.
                                        if (apiKey.isBlank()) {
                                            result.append("§c[ERRO] API Key não configurada! Use ct-setkey <CHAVE>\n");
                                            source.sendSuccess(() -> Component.literal(result.toString()), true);
                                            return;
                                        }

                                        result.append("§a[OK] API Key configurada: ").append(getMaskedKey()).append("\n");

                                        // --- Teste 1: Translation API ---
                                        result.append("\n§b--- Translation API ---\n");
                                        try {
                                            String enc = URLEncoder.encode("hello", StandardCharsets.UTF_8);
                                            // Sends a fixed probe: "hello" from en to pt, in text
                                            // format.
                                            String url = TRANSLATE_URL + "?key=" + apiKey + "&q=" + enc + "&source=en&target=pt&format=text";
                                            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                                            conn.setRequestMethod("GET");
                                            conn.setConnectTimeout(5000);
                                            conn.setReadTimeout(5000);
                                            int status = conn.getResponseCode();
                                            // For status 400 and above, the body is read from the
                                            // error stream so the endpoint's error message can be
                                            // shown.
                                            BufferedReader br = new BufferedReader(new InputStreamReader(status >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8));
                                            StringBuilder sb = new StringBuilder();
                                            String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                                            br.close();
                                            if (status == 200) {
                                                String translated = parseTranslation(sb.toString());
                                                result.append("§a[OK] HTTP 200 — \"hello\" -> \"").append(translated).append("\"\n");
                                            } else {
                                                result.append("§c[ERRO] HTTP ").append(status).append("\n");
                                                result.append("§7Resposta: ").append(truncate(sb.toString(), 300)).append("\n");
                                            }
                                        } catch (Exception e) {
                                            result.append("§c[ERRO] Exceção: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append("\n");
                                        }

                                        // --- Teste 2: Natural Language API ---
                                        result.append("\n§b--- Natural Language API (moderação) ---\n");
                                        try {
                                            // A fixed English sentence, so a 200 here shows the
                                            // endpoint works regardless of any chat content.
                                            String requestBody = "{\"document\":{\"type\":\"PLAIN_TEXT\",\"content\":\"This is a normal test sentence.\"}}";
                                            String url = MODERATE_URL + "?key=" + apiKey;
                                            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                                            conn.setRequestMethod("POST");
                                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                            conn.setConnectTimeout(5000);
                                            conn.setReadTimeout(5000);
                                            conn.setDoOutput(true);
                                            // Writing the body here and then asking for the
                                            // response code is what sends the POST.
                                            conn.getOutputStream().write(requestBody.getBytes(StandardCharsets.UTF_8));
                                            int status = conn.getResponseCode();
                                            BufferedReader br = new BufferedReader(new InputStreamReader(status >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8));
                                            StringBuilder sb = new StringBuilder();
                                            String ln; while ((ln = br.readLine()) != null) sb.append(ln);
                                            br.close();
                                            if (status == 200) {
                                                result.append("§a[OK] HTTP 200 — moderação funcionando!\n");
                                                result.append("§7Resposta: ").append(truncate(sb.toString(), 400)).append("\n");
                                            } else if (status == 403) {
                                                result.append("§c[ERRO] HTTP 403 — Cloud Natural Language API NÃO está ativada neste projeto.\n");
                                                result.append("§7Vá em console.cloud.google.com > APIs e Serviços > Biblioteca > ative 'Cloud Natural Language API'\n");
                                                result.append("§7Resposta: ").append(truncate(sb.toString(), 300)).append("\n");
                                            } else {
                                                result.append("§c[ERRO] HTTP ").append(status).append("\n");
                                                result.append("§7Resposta: ").append(truncate(sb.toString(), 300)).append("\n");
                                            }
                                        } catch (Exception e) {
                                            result.append("§c[ERRO] Exceção: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).append("\n");
                                        }

                                        // --- Status modo de moderação ---
                                        result.append("\n§b--- Configuração de moderação ---\n");
                                        result.append("§7Moderação: ").append(moderationEnabled ? "§aON" : "§cOFF").append("\n");
                                        result.append("§7Threshold padrão: §f").append(moderationDefaultThreshold).append("\n");
                                        result.append("§7Min categorias: §f").append(moderationMinCategories).append("\n");

                                        String msg = result.toString();
                                        // The regex removes each § and the character after it, so
                                        // "§aON" becomes "ON" in the log while chat still gets the
                                        // coloured text.
                                        LOGGER.info("[CT-Server] Teste de API executado:\n{}", msg.replaceAll("§.", ""));
                                        source.sendSuccess(() -> Component.literal(msg), true);
                                    });
                                    return 1;
                                }))
        );
    }

    // ===== CACHE =====

    static String cacheKey(String text, String src, String tgt) {
        // Only the text is lowercased and trimmed. For example, "Hello " from en to pt gives
        // "en:pt:hello". Messages that differ only in case or edge spaces share one entry, and a
        // cache hit returns the translation stored for whichever variant was seen first.
        return src + ":" + tgt + ":" + text.toLowerCase().trim();
    }

    /**
     * Reads the file written by saveCache. It splits entries at commas that come before a quote,
     * finds the `":"` separator, drops the closing quote of the value, and undoes the escaping.
     * For example, "en:pt:hi":"oi" becomes the key en:pt:hi with the value oi. Any exception stops
     * loading and keeps the entries read so far.
     */
    static void loadCache() {
        try {
            if (!Files.exists(CACHE_FILE)) return;
            String json = Files.readString(CACHE_FILE, StandardCharsets.UTF_8).trim();
            if (json.length() < 2) return;
            json = json.substring(1, json.length() - 1).trim();
            if (json.isEmpty()) return;

            for (String entry : json.split(",(?=\")")) {
                entry = entry.trim();
                int sep = entry.indexOf("\":\"");
                if (sep < 0) continue;
                // Unescapes quotes and then backslashes in the key. Newlines never appear in keys,
                // so unlike the value they need no handling.
                String k = entry.substring(1, sep).replace("\\\"", "\"").replace("\\\\", "\\");
                // The value starts three characters past the separator and stops one short of the
                // end, which drops the closing quote.
                String v = entry.substring(sep + 3, entry.length() - 1)
                        .replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n");
                CACHE.put(k, v);
            }
            LOGGER.info("[CT-Server] Cache carregado: {} entradas", CACHE.size());
        } catch (Exception e) {
            LOGGER.warn("[CT-Server] Erro ao carregar cache: {}", e.getMessage());
        }
    }

    /**
     * synchronized because several async translation tasks can finish together and call this. It
     * serialises the file writes while the concurrent map keeps serving reads.
     */
    static synchronized void saveCache() {
        try {
            Files.createDirectories(CACHE_FILE.getParent());
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, String> e : CACHE.entrySet()) {
                if (!first) sb.append(",");
                first = false;
                // Backslashes are escaped before quotes, so a quote's escape backslash is not
                // doubled. loadCache relies on this order to read the text back.
                sb.append("\"").append(e.getKey().replace("\\", "\\\\").replace("\"", "\\\"")).append("\":");
                sb.append("\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"");
            }
            sb.append("}");
            try (BufferedWriter w = Files.newBufferedWriter(CACHE_FILE, StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
            LOGGER.info("[CT-Server] Cache salvo: {} entradas", CACHE.size());
        } catch (Exception e) {
            LOGGER.error("[CT-Server] ERRO ao salvar cache: {}", e.getMessage());
        }
    }

    // ===== FILTRO =====

    static void loadFilter() {
        // Reads the array written by saveFilter by splitting on commas, removing every quote
        // character and lowercasing. For example, ["foo","Bar"] loads foo and bar. Blank pieces
        // are skipped.
        try {
            if (!Files.exists(FILTER_FILE)) return;
            String json = Files.readString(FILTER_FILE, StandardCharsets.UTF_8).trim();
            if (json.length() < 2) return;
            json = json.substring(1, json.length() - 1).trim();
            if (json.isEmpty()) return;

            for (String entry : json.split(",")) {
                String word = entry.trim().replace("\"", "").toLowerCase();
                if (!word.isBlank()) FILTER_WORDS.add(word);
            }
            LOGGER.info("[CT-Server] Filtro carregado: {} palavras", FILTER_WORDS.size());
        } catch (Exception e) {
            LOGGER.warn("[CT-Server] Erro ao carregar filtro: {}", e.getMessage());
        }
    }

    /**
     * Writes every word as a quoted array element. The file is rewritten in full each time.
     */
    static void saveFilter() {
        try {
            Files.createDirectories(FILTER_FILE.getParent());
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (String w : FILTER_WORDS) {
                if (!first) sb.append(",");
                first = false;
                sb.append("\"").append(w.replace("\"", "\\\"")).append("\"");
            }
            sb.append("]");
            try (BufferedWriter w = Files.newBufferedWriter(FILTER_FILE, StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
            LOGGER.info("[CT-Server] Filtro salvo: {} palavras", FILTER_WORDS.size());
        } catch (Exception e) {
            LOGGER.error("[CT-Server] ERRO ao salvar filtro: {}", e.getMessage());
        }
    }

    static void addFilter(String word) {
        // Blank or null words are ignored, so no empty string enters the set. An empty string
        // would match every text in isFiltered.
        if (word == null || word.isBlank()) return;
        String w = word.toLowerCase().trim();
        FILTER_WORDS.add(w);
        saveFilter();

        // Remove do cache
        int removed = 0;
        // Removes cached translations whose request text or result contains the new word, so a
        // cache hit cannot return them without going through the filter in handleRequest.
        Iterator<Map.Entry<String, String>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            // Finds the second colon to skip the "src:tgt:" prefix. For example, in "en:pt:bad
            // word" the second colon is at index 5, which leaves "bad word". Keys already hold
            // lowercase text because of cacheKey.
            int second = key.indexOf(":", key.indexOf(":") + 1);
            String text = second >= 0 ? key.substring(second + 1) : key;
            if (text.contains(w) || entry.getValue().toLowerCase().contains(w)) {
                it.remove();
                removed++;
            }
        }
        // The cache is rewritten only when an entry was actually removed.
        if (removed > 0) saveCache();
        LOGGER.info("[CT-Server] Filtro '{}' adicionado. {} entradas removidas do cache.", w, removed);
    }

    static void removeFilter(String word) {
        // Saves the filter even when the word was not present, and logs the word as the caller
        // sent it, before lowercasing.
        if (word == null || word.isBlank()) return;
        FILTER_WORDS.remove(word.toLowerCase().trim());
        saveFilter();
        LOGGER.info("[CT-Server] Filtro '{}' removido.", word);
    }

    static boolean isFiltered(String text) {
        // An empty filter returns right away. Otherwise any stored word found as a substring
        // counts, so "ass" also matches inside "class".
        if (FILTER_WORDS.isEmpty()) return false;
        String lower = text.toLowerCase();
        for (String word : FILTER_WORDS) {
            if (lower.contains(word)) return true;
        }
        return false;
    }

    // ===== GESTÃO DA API KEY =====

    public static void saveApiKey(String key) {
        // Splits the key at len/3 and 2*len/3 using integer division. For example, a 10-character
        // key gives cut1=3 and cut2=6, so the parts hold 3, 3 and 4 characters.
        if (key == null || key.isBlank()) {
            LOGGER.error("[CT-Server] Chave invalida.");
            return;
        }
        try {
            Files.createDirectories(PART1.getParent());
            Files.createDirectories(PART2.getParent());
            Files.createDirectories(PART3.getParent());
            int len = key.length();
            int cut1 = len / 3;
            int cut2 = len * 2 / 3;
            Files.writeString(PART1, key.substring(0, cut1), StandardCharsets.UTF_8);
            Files.writeString(PART2, key.substring(cut1, cut2), StandardCharsets.UTF_8);
            Files.writeString(PART3, key.substring(cut2), StandardCharsets.UTF_8);
            // The in-memory key changes only after all three writes succeed. If a later write
            // fails, earlier part files may already hold the new text while apiKey keeps its old
            // value.
            apiKey = key;
            LOGGER.info("[CT-Server] API key salva. Verificacao: {}", maskKey(key));
        } catch (IOException e) {
            LOGGER.error("[CT-Server] Erro ao salvar key: {}", e.getMessage());
        }
    }

    private static void loadApiKey() {
        try {
            // All three parts must exist. If any is missing, the key stays empty and a usage hint
            // is logged.
            if (!Files.exists(PART1) || !Files.exists(PART2) || !Files.exists(PART3)) {
                LOGGER.warn("[CT-Server] Chave nao encontrada. Use: ct-setkey SUA_CHAVE");
                return;
            }
            // Each part is trimmed before joining, so trailing newlines added by editing a file by
            // hand do not end up in the key.
            apiKey = Files.readString(PART1, StandardCharsets.UTF_8).trim()
                    + Files.readString(PART2, StandardCharsets.UTF_8).trim()
                    + Files.readString(PART3, StandardCharsets.UTF_8).trim();
            LOGGER.info("[CT-Server] API key carregada. Verificacao: {}", maskKey(apiKey));
        } catch (Exception e) {
            LOGGER.error("[CT-Server] Erro ao carregar key: {}", e.getMessage());
        }
    }

    public static String maskKey(String key) {
        // Keys shorter than seven characters are fully masked, so they never show more than the
        // hidden middle. For example, "ABCDEFGHIJ" becomes "ABC*******HIJ".
        if (key == null || key.length() < 7) return "*******";
        return key.substring(0, 3) + "*******" + key.substring(key.length() - 3);
    }

    public static String getMaskedKey() {
        // The § codes colour the text red when no key is set and white when one is, for chat
        // display.
        if (apiKey.isBlank()) return "§cnao configurada";
        return "§f" + maskKey(apiKey);
    }

    public static boolean handleConsoleCommand(String input) {
        // Returns true when it consumed the line, and onConsoleCommand then cancels the event. The
        // "ct-setkey " and "ct-moderation " prefixes match case-sensitively, while ct-checkkey and
        // ct-help ignore case.
        if (input == null) return false;
        String t = input.trim();
        if (t.startsWith("ct-setkey ")) {
            // The key is everything after the prefix, trimmed. A line that is only "ct-setkey "
            // trims to "ct-setkey", so it misses this prefix and is not consumed.
            String key = t.substring("ct-setkey ".length()).trim();
            if (key.isBlank()) {
                LOGGER.warn("[CT-Server] Uso: ct-setkey SUA_CHAVE_API");
                return true;
            }
            saveApiKey(key);
            return true;
        }
        if (t.equalsIgnoreCase("ct-checkkey")) {
            if (apiKey.isBlank())
                LOGGER.warn("[CT-Server] Nenhuma chave. Use: ct-setkey SUA_CHAVE_API");
            else
                LOGGER.info("[CT-Server] Chave: {}", maskKey(apiKey));
            return true;
        }
        if (t.equalsIgnoreCase("ct-help")) {
            LOGGER.info("[CT-Server] ct-setkey <CHAVE> | ct-checkkey | ct-moderation on/off | ct-help");
            return true;
        }
        if (t.startsWith("ct-moderation ")) {
            // Only the word "off" (in any case) disables moderation. Any other word, such as
            // "ct-moderation yes", enables it and saves the change.
            String val = t.substring("ct-moderation ".length()).trim();
            if (val.equalsIgnoreCase("off")) {
                moderationEnabled = false;
                LOGGER.info("[CT-Server] Moderação automática DESATIVADA.");
            } else {
                moderationEnabled = true;
                LOGGER.info("[CT-Server] Moderação automática ATIVADA.");
            }
            saveModerationConfig();
            return true;
        }
        return false;
    }

    // ===== PACOTES =====

    // Cliente -> Servidor (pedido de tradução)
    public record TranslateRequestPacket(
            String text, String src, String tgt, int line, int tick
    ) implements CustomPacketPayload {

        /**
         * The line and tick fields are not read by the server. They are copied unchanged into the
         * TranslateResponsePacket.
         */
        public static final Type<TranslateRequestPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("chattranslator", "translate_request")
        );

        /**
         * The decoder must read fields in the same order the encoder writes them: three UTF
         * strings, then two ints.
         */
        public static final StreamCodec<FriendlyByteBuf, TranslateRequestPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeUtf(p.text());
                            buf.writeUtf(p.src());
                            buf.writeUtf(p.tgt());
                            buf.writeInt(p.line());
                            buf.writeInt(p.tick());
                        },
                        buf -> new TranslateRequestPacket(
                                buf.readUtf(), buf.readUtf(), buf.readUtf(),
                                buf.readInt(), buf.readInt()
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Servidor -> Cliente (resposta com tradução)
    public record TranslateResponsePacket(
            String original, String translated, String src, int line, int tick
    ) implements CustomPacketPayload {

        /**
         * Carries the original text, the translation, the source language and the echoed line and
         * tick back to the client.
         */
        public static final Type<TranslateResponsePacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("chattranslator", "translate_response")
        );

        /**
         * Mirrors the request codec's layout. Any change to field order must be made in both the
         * writer and the reader.
         */
        public static final StreamCodec<FriendlyByteBuf, TranslateResponsePacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeUtf(p.original());
                            buf.writeUtf(p.translated());
                            buf.writeUtf(p.src());
                            buf.writeInt(p.line());
                            buf.writeInt(p.tick());
                        },
                        buf -> new TranslateResponsePacket(
                                buf.readUtf(), buf.readUtf(), buf.readUtf(),
                                buf.readInt(), buf.readInt()
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Cliente -> Servidor (comando ct admin)
    public record FilterCommandPacket(
            String action, String word
    ) implements CustomPacketPayload {

        /**
         * The server handler knows the actions "add", "remove" and "clear". It ignores any other
         * action, and "clear" ignores the word.
         */
        public static final Type<FilterCommandPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("chattranslator", "filter_command")
        );

        public static final StreamCodec<FriendlyByteBuf, FilterCommandPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeUtf(p.action());
                            buf.writeUtf(p.word());
                        },
                        buf -> new FilterCommandPacket(buf.readUtf(), buf.readUtf())
                );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Cliente -> Servidor (limpar cache)
    public record ClearCachePacket() implements CustomPacketPayload {
        public static final Type<ClearCachePacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("chattranslator", "clear_cache")
        );
        /**
         * The packet has no fields, so encoding writes nothing and decoding builds a new empty
         * record.
         */
        public static final StreamCodec<FriendlyByteBuf, ClearCachePacket> CODEC =
                StreamCodec.of((buf, p) -> {}, buf -> new ClearCachePacket());
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record FilterBlockedPacket(
            String text) implements CustomPacketPayload {
        /**
         * A single-string payload sent to the client, where handleFilterBlocked passes the text to
         * ChatTranslator.onFilterBlocked.
         */
        public static final Type<FilterBlockedPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("chattranslator", "filter_blocked")
        );
        public static final StreamCodec<FriendlyByteBuf, FilterBlockedPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeUtf(p.text()),
                        buf -> new FilterBlockedPacket(buf.readUtf())
                );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Cliente -> Servidor: liga/desliga moderação (requer OP)
    public record ModerationCommandPacket(
            boolean enabled
    ) implements CustomPacketPayload {

        /**
         * Carries the new on or off state. handleModerationCommand checks permission level 2
         * before applying it.
         */
        public static final Type<ModerationCommandPacket> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("chattranslator", "moderation_command")
        );

        public static final StreamCodec<FriendlyByteBuf, ModerationCommandPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBoolean(p.enabled()),
                        buf -> new ModerationCommandPacket(buf.readBoolean())
                );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void onRegisterPackets(RegisterPayloadHandlersEvent event) {
        // Registers every payload under network version "1". playToServer types are handled on the
        // server by the handlers in this class, and playToClient types are handled on the client
        // by handleResponse and handleFilterBlocked.
        PayloadRegistrar reg = event.registrar("1");
        reg.playToServer(
                TranslateRequestPacket.TYPE,
                TranslateRequestPacket.CODEC,
                ChatTranslatorServer::handleRequest
        );
        reg.playToClient(
                TranslateResponsePacket.TYPE,
                TranslateResponsePacket.CODEC,
                ChatTranslatorServer::handleResponse
        );
        reg.playToServer(
                FilterCommandPacket.TYPE,
                FilterCommandPacket.CODEC,
                ChatTranslatorServer::handleFilterCommand
        );
        reg.playToServer(
                ClearCachePacket.TYPE,
                ClearCachePacket.CODEC,
                ChatTranslatorServer::handleClearCache
        );
        reg.playToClient(
                FilterBlockedPacket.TYPE,
                FilterBlockedPacket.CODEC,
                ChatTranslatorServer::handleFilterBlocked
        );
        reg.playToServer(
                ModerationCommandPacket.TYPE,
                ModerationCommandPacket.CODEC,
                ChatTranslatorServer::handleModerationCommand
        );
    }

    // Servidor recebe pedido de tradução
    private static void handleRequest(
            TranslateRequestPacket pkt,
            IPayloadContext ctx
    ) {
        // Copies the packet fields into locals used by the async lambda. Moderation runs off the
        // network thread. Approved or unfiltered text then goes back through enqueueWork to
        // handleTranslation, and censored text is translated directly on the async thread.
        ServerPlayer player = (ServerPlayer) ctx.player();
        String text = pkt.text();
        String src = pkt.src();
        String tgt = pkt.tgt();
        int line = pkt.line();
        int tick = pkt.tick();

        CompletableFuture.runAsync(() -> {
            // Chama moderação se ativa e a palavra filtrada for detectada
            boolean hasTriggerWord = isFiltered(text);
            if (hasTriggerWord && moderationEnabled) {
                // Returns true when moderation is off, no key is set, the endpoint fails, or too
                // few categories reach their thresholds.
                boolean safe = isTextSafeByNlApi(text);
                if (!safe) {
                    // Censura apenas as palavras filtradas trocando por #
                    String censored = text;
                    // Replaces each filter word, ignoring case, with the same number of '#'.
                    // Pattern.quote makes regex characters in a word match literally. For example,
                    // with the word "bad", "Bad dog" becomes "### dog".
                    for (String word : FILTER_WORDS) {
                        censored = censored.replaceAll("(?i)" + Pattern.quote(word),
                                "#".repeat(word.length()));
                    }
                    LOGGER.info("[CT-Server] NL API recusou. Censurando: {} -> {}", text, censored);
                    // The censored text is translated while the client gets the uncensored
                    // original back. This path never writes to the cache.
                    translateAndSend(censored, text, src, tgt, line, tick, player, ctx);
                    return;
                }
                LOGGER.info("[CT-Server] NL API aprovou (continha palavrão mas contexto ok): {}", text);
            }
            // Sem palavra filtrada, moderação desligada ou texto seguro: prossegue com tradução normal
            ctx.enqueueWork(() ->
                    handleTranslation(pkt, ctx, player)
            );
        });
    }

    private static void translateAndSend(String toTranslate, String original, String src, String tgt,
                                          int line, int tick, ServerPlayer player, IPayloadContext ctx) {
        // Runs its HTTP call on the calling thread, which is the async task from handleRequest.
        // Unlike handleTranslation it stores nothing in the cache.
        if (apiKey.isBlank()) {
            LOGGER.error("[CT-Server] API key nao configurada!");
            return;
        }
        try {
            String enc = URLEncoder.encode(toTranslate, StandardCharsets.UTF_8);
            // The text and both language codes are URL-encoded, so spaces and symbols reach the
            // endpoint intact. The format is fixed to plain text.
            String url = TRANSLATE_URL + "?key=" +
                    apiKey + "&q=" + enc + "&source=" + URLEncoder.encode(src, StandardCharsets.UTF_8)
                    + "&target=" + URLEncoder.encode(tgt, StandardCharsets.UTF_8) + "&format=text";
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int status = conn.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    status >= 400 ? conn.getErrorStream() : conn.getInputStream(),
                    StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();
            // Error responses are logged and no packet is sent, so the client gets no answer for
            // that line.
            if (status >= 400) { LOGGER.error("[CT-Server] Erro HTTP {}: {}", status, sb); return; }
            String result = parseTranslation(sb.toString());
            LOGGER.info("[CT-Server] {} -> {}", toTranslate, result);
            // The response is sent from the main thread through enqueueWork, carrying the original
            // text rather than the censored one.
            ctx.enqueueWork(() -> PacketDistributor.sendToPlayer(player,
                    new TranslateResponsePacket(original, result, src, line, tick)));
        } catch (Exception e) {
            LOGGER.error("[CT-Server] Erro na API: {}", e.getMessage());
        }
    }

    private static void handleTranslation(
            TranslateRequestPacket pkt,
            IPayloadContext ctx,
            ServerPlayer player
    ) {
        // Runs on the main thread, queued from handleRequest. A cache hit answers right away.
        // Otherwise the HTTP call runs async, and the result is cached and sent back to the
        // player.
        String text = pkt.text();
        String src = pkt.src();
        String tgt = pkt.tgt();
        int line = pkt.line();
        int tick = pkt.tick();

        // Verifica cache
        String cached = CACHE.get(cacheKey(text, src, tgt));
        // A hit returns the stored translation with the request's own text, language and line or
        // tick values, without calling the endpoint.
        if (cached != null) {
            LOGGER.info("[CT-Server] Cache hit para {}: {}", player.getName().getString(), text);
            ctx.enqueueWork(() -> PacketDistributor.sendToPlayer(
                    player, new TranslateResponsePacket(text, cached, src, line, tick)));
            return;
        }

        // With no key set, the request is only logged and the player gets no response.
        if (apiKey.isBlank()) {
            LOGGER.error("[CT-Server] API key nao configurada!");
            return;
        }

        LOGGER.info("[CT-Server] {} pediu: {} ({}->{})",
                player.getName().getString(), text, src, tgt);

        // The HTTP call runs on the common pool so a slow endpoint does not block the server
        // thread.
        CompletableFuture.runAsync(() -> {
            try {
                String enc = URLEncoder.encode(text, StandardCharsets.UTF_8);
                String url = TRANSLATE_URL + "?key=" +
                        apiKey + "&q=" + enc + "&source=" + URLEncoder.encode(src, StandardCharsets.UTF_8) +
                        "&target=" + URLEncoder.encode(tgt, StandardCharsets.UTF_8) +
                        "&format=text";

                HttpURLConnection conn = (HttpURLConnection)
                        URI.create(url).toURL().openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int status = conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        status >= 400 ? conn.getErrorStream() : conn.getInputStream(),
                        StandardCharsets.UTF_8));

                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = br.readLine()) != null) sb.append(ln);
                br.close();

                if (status >= 400) {
                    LOGGER.error("[CT-Server] Erro HTTP {}: {}", status, sb);
                    return;
                }

                // parseTranslation returns "" when no translatedText field is found. That empty
                // result is still cached and sent.
                String result = parseTranslation(sb.toString());
                LOGGER.info("[CT-Server] {} -> {}", text, result);

                // Each new translation rewrites the whole cache file through saveCache.
                CACHE.put(cacheKey(text, src, tgt), result);
                saveCache();

                // Envia resposta de volta ao jogador
                ctx.enqueueWork(() -> PacketDistributor.sendToPlayer(
                        player, new TranslateResponsePacket(
                                text, result, src, line, tick)));

            } catch (Exception e) {
                LOGGER.error("[CT-Server] Erro na API: {}", e.getMessage());
            }
        });
    }

    // Cliente recebe tradução
    private static void handleResponse(
            TranslateResponsePacket pkt,
            IPayloadContext ctx
    ) {
        // Runs on the client. Delivery to ChatTranslator is queued onto the client's main thread.
        ctx.enqueueWork(() ->
                ChatTranslator.onTranslationReceived(
                        pkt.original(), pkt.translated(),
                        pkt.src(), pkt.line(), pkt.tick()
                )
        );
    }

    // Servidor recebe comando ct admin
    private static void handleFilterCommand(
            FilterCommandPacket pkt,
            IPayloadContext ctx
    ) {
        // Permission is checked on the network thread before any work is queued. A player below
        // level 2 gets only a warning in the server log.
        ServerPlayer player = (ServerPlayer) ctx.player();

        // Verifica permissão de admin
        if (!player.hasPermissions(2)) {
            LOGGER.warn("[CT-Server] {} sem permissao para filtro.",
                    player.getName().getString());
            return;
        }

        ctx.enqueueWork(() -> {
            // Unknown actions do nothing. "add" goes through addFilter, which also purges matching
            // cache entries, while "clear" empties and saves the filter without touching the
            // cache.
            switch (pkt.action()) {
                case "add" -> addFilter(pkt.word());
                case "remove" -> removeFilter(pkt.word());
                case "clear" -> {
                    int size = FILTER_WORDS.size();
                    FILTER_WORDS.clear();
                    saveFilter();
                    LOGGER.info("[CT-Server] Filtro limpo por {}. {} palavras removidas.",
                            player.getName().getString(), size);
                }
            }
        });
    }

    // Servidor recebe pedido de limpar cache
    private static void handleClearCache(ClearCachePacket pkt, IPayloadContext ctx) {
        // Needs level 2, like the other admin packets. Clearing and saving happen on the main
        // thread.
        ServerPlayer player = (ServerPlayer) ctx.player();
        if (!player.hasPermissions(2)) {
            LOGGER.warn("[CT-Server] {} sem permissao para limpar cache.", player.getName().getString());
            return;
        }
        ctx.enqueueWork(() -> {
            int size = CACHE.size();
            CACHE.clear();
            saveCache();
            LOGGER.info("[CT-Server] Cache limpo por {}. {} entradas removidas.", player.getName().getString(), size);
        });
    }

    private static void handleFilterBlocked(FilterBlockedPacket pkt, IPayloadContext ctx) {
        // Runs on the client and passes the blocked text to ChatTranslator on the client's main
        // thread.
        ctx.enqueueWork(() -> ChatTranslator.onFilterBlocked(pkt.text()));
    }

    // Servidor recebe pedido de ligar/desligar moderação
    private static void handleModerationCommand(ModerationCommandPacket pkt, IPayloadContext ctx) {
        // Checked like the other admin packets. The new state is applied and saved on the main
        // thread.
        ServerPlayer player = (ServerPlayer) ctx.player();
        if (!player.hasPermissions(2)) {
            LOGGER.warn("[CT-Server] {} sem permissao para alterar moderacao.", player.getName().getString());
            return;
        }
        ctx.enqueueWork(() -> {
            moderationEnabled = pkt.enabled();
            saveModerationConfig();
            LOGGER.info("[CT-Server] Moderacao automatica {} por {}.",
                    (moderationEnabled ? "ATIVADA" : "DESATIVADA"),
                    player.getName().getString());
        });
    }

    // ===== MODERAÇÃO =====

    /**
     * Chama a Natural Language API (Moderate Text).
     * Retorna true se o texto for seguro ou se a moderação estiver desligada.
     */
    static boolean isTextSafeByNlApi(String text) {
        // A disabled switch or a missing key returns true before any request, so a filtered text
        // is then translated normally.
        if (!moderationEnabled) return true;
        if (apiKey.isBlank()) return true;
        try {
            // Escapes backslashes, quotes and newlines so the chat text fits inside the JSON
            // string. Other characters are sent as they are.
            String requestBody = "{\"document\":{\"type\":\"PLAIN_TEXT\",\"content\":\"" +
                    text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") +
                    "\"}}";

            String url = MODERATE_URL + "?key=" + apiKey;
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);

            byte[] body = requestBody.getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(body);

            int status = conn.getResponseCode();
            // Any HTTP error returns true without reading the error body, so the translation goes
            // ahead uncensored.
            if (status >= 400) {
                LOGGER.warn("[CT-Server] NL API retornou HTTP {}, permitindo tradução.", status);
                return true;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();

            String response = sb.toString();
            int countAboveThreshold = 0;
            StringBuilder categoriesFound = new StringBuilder();

            // Scans the raw response instead of parsing JSON. It finds each "name", takes the next
            // "confidence" after it, compares that score with the category's threshold, and
            // continues after that confidence.
            int idx = 0;
            while (true) {
                int nameIdx = response.indexOf("\"name\"", idx);
                if (nameIdx < 0) break;
                int confIdx = response.indexOf("\"confidence\"", nameIdx);
                if (confIdx < 0) break;

                // Seven characters past the start of "name" is just after the colon, so n1 is the
                // value's opening quote and n2 its closing one. For example, "name": "Toxic" gives
                // Toxic.
                int n1 = response.indexOf("\"", nameIdx + 7);
                int n2 = response.indexOf("\"", n1 + 1);
                String catName = (n1 >= 0 && n2 > n1) ? response.substring(n1 + 1, n2) : "?";

                int colon = response.indexOf(":", confIdx);
                int comma = response.indexOf(",", colon);
                int brace = response.indexOf("}", colon);
                // The number ends at whichever comes first, the next comma or the next closing
                // brace. For example, in "confidence": 0.82} there is no comma before the brace,
                // so " 0.82" is parsed.
                int end = (comma >= 0 && (brace < 0 || brace >= comma)) ? comma : brace;

                if (colon >= 0 && end > colon) {
                    try {
                        float score = Float.parseFloat(response.substring(colon + 1, end).trim());
                        // For example, Toxic scoring 0.82 against a threshold of 0.75 counts,
                        // while an "only"-disabled category at Float.MAX_VALUE never counts.
                        // Unparsable scores are skipped.
                        if (score >= thresholdFor(catName)) {
                            countAboveThreshold++;
                            categoriesFound.append(catName).append("(").append(score).append(">=").append(thresholdFor(catName)).append(") ");
                        }
                    } catch (NumberFormatException ignored) {}
                }
                // Starting the next search after this confidence keeps the scan moving forward, so
                // the loop always ends.
                idx = confIdx + 1;
            }

            // For example, with a minimum of 3, two categories above threshold still return true,
            // and a third makes the text unsafe.
            if (countAboveThreshold >= moderationMinCategories) {
                LOGGER.info("[CT-Server] Texto bloqueado pela NL API. {} categorias acima do threshold: {} | Texto: {}",
                        countAboveThreshold, categoriesFound, text);
                return false;
            }
            return true;

        } catch (Exception e) {
            LOGGER.warn("[CT-Server] Erro na NL API de moderação (fail-open): {}", e.getMessage());
            // Any exception, including a timeout, counts as a pass and lets the caller translate
            // the original text.
            return true;
        }
    }

    private static String parseTranslation(String json) {
        // Only the first translatedText field is read. Whenever the field, its colon or its quotes
        // cannot be found, the result is an empty string.
        int s = json.indexOf("translatedText");
        if (s < 0) return "";
        int colon = json.indexOf(":", s);
        if (colon < 0) return "";
        int quote1 = json.indexOf("\"", colon);
        if (quote1 < 0) return "";
        // Procura a aspa que fecha o texto, pulando os caracteres escapados (como \")
        int quote2 = quote1 + 1;
        while (quote2 < json.length() && json.charAt(quote2) != '"') quote2 += json.charAt(quote2) == '\\' ? 2 : 1;
        if (quote2 >= json.length()) return "";
        return json.substring(quote1 + 1, quote2)
                .replace("\\\"", "\"")
                .replace("\\u003c", "<")
                .replace("\\u003e", ">")
                .replace("\\u0026", "&")
                .replace("\\n", "\n")
                .replace("\\/" , "/");
    }
}
