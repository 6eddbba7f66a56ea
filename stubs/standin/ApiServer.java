// Stand-in for Google's Cloud Translation (v2) and Natural Language (documents:moderateText) APIs,
// which cannot be reached here: one small HTTP server on this machine's loopback address. It
// translates word by word from a small EN<->PT table, keeping unknown words, rates moderation
// categories from the words of the text, and answers HTTP 400 without a key.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Both handlers check the key query parameter first, then reply with one JSON body through
 * respond; translate reads only the q and source parameters, moderate only the first content
 * string of the posted body, and startUnlessSet has to run before a client reads the two URL
 * properties.
 */
public final class ApiServer {
    public static final String TRANSLATE_URL = "chattranslator.translateUrl";
    public static final String MODERATE_URL = "chattranslator.moderateUrl";

    private static final String[][] EN_PT = {
            {"hello", "olá"}, {"hi", "oi"}, {"where", "onde"}, {"is", "está"}, {"the", "a"},
            {"village", "vila"}, {"house", "casa"}, {"my", "meu"}, {"friend", "amigo"}, {"you", "você"},
            {"we", "nós"}, {"need", "precisamos"}, {"food", "comida"}, {"wood", "madeira"}, {"iron", "ferro"},
            {"diamonds", "diamantes"}, {"night", "noite"}, {"day", "dia"}, {"good", "bom"}, {"come", "venha"},
            {"here", "aqui"}, {"go", "ir"}, {"to", "para"}, {"with", "com"}, {"me", "mim"}, {"and", "e"},
            {"help", "ajuda"}, {"i", "eu"}, {"found", "encontrei"}, {"a", "um"}, {"big", "grande"},
            {"cave", "caverna"}, {"water", "água"}, {"idiot", "idiota"}, {"stupid", "estúpido"},
            {"kill", "matar"}, {"sword", "espada"}, {"gun", "arma"}, {"zombie", "zumbi"}
    };
    private static final Map<String, String> TO_PT = new HashMap<>();
    private static final Map<String, String> TO_EN = new HashMap<>();

    /** Words that raise moderation categories; each such word in a text adds to its categories. */
    private static final Map<String, String[]> RATED = new HashMap<>();
    private static final String[] CATEGORIES = {
            "Toxic", "Insult", "Profanity", "Violent", "Death, Harm & Tragedy", "Firearms & Weapons", "Illicit Drugs"};

    static {
        for (String[] pair : EN_PT) {
            TO_PT.put(pair[0], pair[1]);
            TO_EN.put(pair[1], pair[0]);
        }
        for (String word : new String[]{"idiot", "idiota", "stupid", "estúpido", "noob"})
            RATED.put(word, new String[]{"Toxic", "Insult"});
        for (String word : new String[]{"damn", "droga", "crap"})
            RATED.put(word, new String[]{"Profanity", "Toxic"});
        for (String word : new String[]{"kill", "matar", "die", "morrer"})
            RATED.put(word, new String[]{"Violent", "Death, Harm & Tragedy"});
        for (String word : new String[]{"gun", "arma", "sword", "espada"})
            RATED.put(word, new String[]{"Firearms & Weapons", "Violent"});
        for (String word : new String[]{"drugs", "drogas"})
            RATED.put(word, new String[]{"Illicit Drugs"});
    }

    private static HttpServer server;

    /** Starts the server and points the two settings at it, unless both already point elsewhere. */
    public static synchronized void startUnlessSet() throws IOException {
        if (server != null || (System.getProperty(TRANSLATE_URL) != null && System.getProperty(MODERATE_URL) != null))
            return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/language/translate/v2", ApiServer::translate);
        server.createContext("/v1/documents:moderateText", ApiServer::moderate);
        server.start();
        String base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        if (System.getProperty(TRANSLATE_URL) == null) System.setProperty(TRANSLATE_URL, base + "/language/translate/v2");
        if (System.getProperty(MODERATE_URL) == null) System.setProperty(MODERATE_URL, base + "/v1/documents:moderateText");
        System.out.println("[api] Google APIs stand-in at " + base);
    }

    private static void translate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (query.getOrDefault("key", "").isBlank()) {
            missingKey(exchange);
            return;
        }
        // The target parameter is never read: any source but pt goes English to Portuguese, unlike
        // the real API, which translates into target.
        Map<String, String> table = "pt".equals(query.get("source")) ? TO_EN : TO_PT;
        StringJoiner out = new StringJoiner(" ");
        for (String word : query.getOrDefault("q", "").split("\\s+"))
            out.add(table.getOrDefault(word.toLowerCase(), word));
        // No detectedSourceLanguage field is returned, even when source is absent, unlike the real
        // API.
        respond(exchange, 200, "{\"data\":{\"translations\":[{\"translatedText\":\"" + escape(out.toString()) + "\"}]}}");
    }

    private static void moderate(HttpExchange exchange) throws IOException {
        if (query(exchange).getOrDefault("key", "").isBlank()) {
            missingKey(exchange);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Integer> hits = new LinkedHashMap<>();
        for (String word : content(body).toLowerCase().split("[^\\p{L}]+"))
            for (String category : RATED.getOrDefault(word, new String[0])) hits.merge(category, 1, Integer::sum);
        StringJoiner categories = new StringJoiner(",");
        // Only these seven categories are returned, fewer than the real moderateText response
        // lists.
        for (String category : CATEGORIES) {
            // One rated word gives 0.8, two give 0.96, none gives 0.
            double confidence = 1 - Math.pow(0.2, hits.getOrDefault(category, 0));
            categories.add("{\"name\":\"" + category + "\",\"confidence\":" + (float) confidence + "}");
        }
        respond(exchange, 200, "{\"moderationCategories\":[" + categories + "]}");
    }

    /** The "content" string of the request's document, its JSON escapes undone. */
    private static String content(String json) {
        int at = json.indexOf("\"content\"");
        if (at < 0) return "";
        StringBuilder text = new StringBuilder();
        for (int i = json.indexOf('"', json.indexOf(':', at)) + 1; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') c = json.charAt(++i) == 'n' ? '\n' : json.charAt(i);
            text.append(c);
        }
        return text.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void missingKey(HttpExchange exchange) throws IOException {
        respond(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Missing API key.\",\"status\":\"INVALID_ARGUMENT\"}}");
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
