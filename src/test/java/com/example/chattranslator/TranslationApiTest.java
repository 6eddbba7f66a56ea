/*
 * Client start with one saved cache entry and a key set once, so translations go through the
 * server, which calls the translation and moderation APIs and caches results in
 * config/chattranslator_cache.json. Tests run in name order and build on each other: j20 expects
 * the entry j15 saved, and j26 reads the min categories of 1 set in j21.
 */
package com.example.chattranslator;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** J15, J20, J21 and J26: translations through the server and the Google APIs' stand-in, with a key set. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TranslationApiTest extends GameTest {

    @BeforeAll
    static void startClientWithKey() throws Exception {
        start(Dist.CLIENT, "{\"en:pt:good night all\":\"boa noite (da cache)\"}");
        type("/ct setkey abcdefghij");
    }

    static String cacheFile() throws Exception {
        // Bytes, not readString: a read in the middle of a save can end inside a character
        return new String(Files.readAllBytes(Path.of("config", "chattranslator_cache.json")), StandardCharsets.UTF_8);
    }

    @Test
    void j15_longMessageTranslatedByTheServerUnderItsOriginal() throws Exception {
        long chars = ChatTranslator.charCount;
        type("chat Alex where is the village");
        translate(0, "<Alex> where is the village", "EN");
        // A newer line is added, yet the reply goes in under its original rather than at the
        // newest position.
        type("chat Bob ok", "wait 1");
        assertEquals("  └─ [EN→PT] onde está a vila", chat(1));
        assertEquals("<Alex> where is the village", chat(2));
        // Only the message text is counted: "where is the village" is 20 characters, without the
        // "<Alex> " prefix.
        assertEquals(chars + "where is the village".length(), ChatTranslator.charCount);
    }

    @Test
    void j20_resultCachedAndSavedCacheHitsAnsweredAtOnce() throws Exception {
        assertTrue(cacheFile().contains("\"en:pt:where is the village\":\"onde está a vila\""), cacheFile());
        type("chat Bob good night all");
        translate(0, "<Bob> good night all", "EN");
        // Half a second is enough because the saved cache answers without calling the API.
        type("wait 0.5");
        assertEquals("  └─ [EN→PT] boa noite (da cache)", chat(0));
    }

    @Test
    void j20b_requestsArrivingTogetherAreAllCachedAndSaved() throws Exception {
        // Each round sends 10 requests together and waits up to 300 ticks of about 10 ms for all
        // 10 to appear in a file that ends with its closing brace.
        for (int round = 0; round < 40; round++) {
            for (int i = 0; i < 10; i++)
                PacketDistributor.sendToServer(new ChatTranslatorServer.TranslateRequestPacket("my house " + round + " " + i, "en", "pt", 0, 1));
            boolean saved = false;
            for (int wait = 0; wait < 300 && !saved; wait++) {
                host.tick();
                Thread.sleep(10);
                String file = cacheFile();
                // A file caught mid-save does not end with '}', so it does not count as saved.
                saved = file.indexOf('}') == file.length() - 1;
                for (int i = 0; i < 10; i++) saved &= file.contains("\"en:pt:my house " + round + " " + i + "\":\"meu casa " + round + " " + i + "\"");
            }
            assertTrue(saved, "round " + round + ": " + cacheFile());
        }
    }

    @Test
    void j21_filterWordModeratedThenCensoredWhenRatedUnsafe() throws Exception {
        type("chat Eve you idiot");
        translate(0, "<Eve> you idiot", "EN");
        type("wait 1", "/ct filter add idiot");
        assertFalse(cacheFile().contains("you idiot"), "filter add drops cached entries holding the word");

        type("chat Eve you idiot");
        translate(0, "<Eve> you idiot", "EN");
        type("wait 1");
        // Two flagged categories are below the min of 3, so the text is shown and cached
        // unchanged.
        assertEquals("  └─ [EN→PT] você idiota", chat(0), "two categories, below mincategories 3: safe");
        assertTrue(cacheFile().contains("\"en:pt:you idiot\":\"você idiota\""));

        type("/ct moderation mincategories 1", "chat Eve you idiot");
        translate(0, "<Eve> you idiot", "EN");
        type("wait 1");
        // With min categories 1 the shown reply is censored, while the cache keeps the uncensored
        // text.
        assertEquals("  └─ [EN→PT] você #####", chat(0));
        assertTrue(cacheFile().contains("\"en:pt:you idiot\":\"você idiota\""), "the censored text is not cached");
    }

    @Test
    void j26_testApiReportsBothApis() throws Exception {
        type("/ct testapi", "wait 1");
        assertTrue(host.chat().contains("[OK] HTTP 200 — \"hello\" -> \"olá\""), host.chat().toString());
        assertTrue(host.chat().contains("[OK] HTTP 200 — moderação funcionando!"));
        assertTrue(host.chat().contains("Min categorias: 1"));
    }
}
