/*
 * Exercises /ct commands typed by an operator player in a client start whose server side also
 * answers, since cache, filter and moderation state live in ChatTranslatorServer. All tests share
 * one game, and MethodName ordering runs them j01 to j28 and then
 * nonOpIsRefusedAndItsPacketsIgnored. Some depend on that order: j06 must see the one saved cache
 * entry before j09 clears it, and the non-op test expects the filter that j10 left empty. Chat
 * output is read from the newest line backwards.
 */
package com.example.chattranslator;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** J1, J3–J10, J27 and J28 from the client start: a player (op) typing /ct commands. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ClientCommandsTest extends GameTest {

    @BeforeAll
    static void startClient() throws Exception {
        // The single saved entry is what j06 reports as "1 entradas".
        start(Dist.CLIENT, "{\"en:pt:good night\":\"boa noite\"}");
    }

    @Test
    void j01_startRegistersCommandsPacketsAndChatScreen() throws Exception {
        type("/ct help");
        assertTrue(host.chat().contains("Chat Translator — Como usar:"), "client /ct");
        type("/ct moderation list");
        // The newest moderation line is the last category in the list.
        assertEquals("- Legal: 0.75", chat(0), "server ct");
        type("chat Steve hi", "hover 10 195");
        assertEquals("⇄ Translate", host.overlay().get(1), "chat screen events and reflection");
        assertTrue(host.overlay().contains("hi"));
    }

    @Test
    void j03_help() throws Exception {
        type("/ct help");
        // Counted from the newest line, the command list is the second-to-last help line and step
        // 5 comes just before it.
        assertEquals("Comandos: /ct status | /ct clearcache | /ct about | /ct chars | /ct checkkey | /ct filter", chat(1));
        assertEquals("5. A tradução aparece no seu chat", chat(2));
    }

    @Test
    void j04_about() throws Exception {
        type("/ct about");
        // About's lines are only checked to be among the newest seven, in any order.
        assertTrue(host.chat().subList(0, 7).contains("Chat Translator para NeoForge 1.21.1"));
        assertTrue(host.chat().subList(0, 7).contains("Powered by Google Cloud Translation API"));
    }

    @Test
    void j05_testModeOnOff() throws Exception {
        type("/ct testmode on");
        assertEquals("[ChatTranslator] Modo teste ativado.", chat(0));
        assertTrue(ChatTranslator.testMode);
        type("/ct testmode off");
        assertEquals("[ChatTranslator] Modo teste desativado.", chat(0));
        assertFalse(ChatTranslator.testMode);
    }

    @Test
    void j06_statusShowsTheLoadedCacheAndTheFilter() throws Exception {
        // Status prints three lines, with the filter count newest; the cache still holds the saved
        // entry because j09 runs later.
        type("/ct status");
        assertEquals("[ChatTranslator] Modo teste: OFF", chat(2));
        assertEquals("[ChatTranslator] Cache servidor: 1 entradas", chat(1));
        assertEquals("[ChatTranslator] Filtro: 0 palavras", chat(0));
    }

    @Test
    void j07_chars() throws Exception {
        type("/ct chars");
        assertEquals("[ChatTranslator] Caracteres usados na API: 0", chat(0));
    }

    @Test
    void j08_checkKeyMasked() throws Exception {
        // The key is shown as its first and last three characters with stars between.
        type("/ct checkkey");
        assertEquals("[ChatTranslator] API Key: nao configurada", chat(0));
        type("/ct setkey abcdefghij", "/ct checkkey");
        assertEquals("[ChatTranslator] API Key: abc*******hij", chat(0));
    }

    @Test
    void j09_clearCacheOnTheServer() throws Exception {
        // Clearing empties both the in-memory map and the saved file, which is rewritten as "{}".
        type("/ct clearcache");
        assertEquals("[ChatTranslator] Cache limpo no servidor!", chat(0));
        assertTrue(ChatTranslatorServer.CACHE.isEmpty());
        assertEquals("{}", Files.readString(Path.of("config", "chattranslator_cache.json")));
    }

    @Test
    void j10_filterAddListRemoveClear() throws Exception {
        Path file = Path.of("config", "chattranslator_filter.json");
        // Words are stored in lower case ("Teste" becomes "teste"); the list's word order is not
        // asserted.
        type("/ct filter add Teste", "/ct filter add outra", "/ct filter list");
        assertTrue(chat(0).startsWith("[ChatTranslator] Palavras (2): "), chat(0));
        assertTrue(chat(0).contains("teste") && chat(0).contains("outra"));
        type("/ct filter remove outra");
        assertEquals("[\"teste\"]", Files.readString(file));
        type("/ct filter clear", "/ct filter list");
        assertEquals("[ChatTranslator] Nenhuma palavra filtrada.", chat(0));
        assertEquals("[]", Files.readString(file));
    }

    @Test
    void j27_consoleLineFromAPlayerChangesNothing() throws Exception {
        // The dashed form is not a player command, so the key set just before it is kept.
        type("/ct setkey abcdefghij", "/ct-setkey zzzzzzzzzz", "/ct checkkey");
        assertEquals("Unknown command: ct-setkey zzzzzzzzzz", chat(1));
        assertEquals("[ChatTranslator] API Key: abc*******hij", chat(0));
    }

    @Test
    void j28_moderationPacketFromAnOp() throws Exception {
        // Packets sent to the server are only handled on the next tick.
        PacketDistributor.sendToServer(new ChatTranslatorServer.ModerationCommandPacket(false));
        host.tick();
        assertFalse(ChatTranslatorServer.moderationEnabled);
        PacketDistributor.sendToServer(new ChatTranslatorServer.ModerationCommandPacket(true));
        host.tick();
        assertTrue(ChatTranslatorServer.moderationEnabled);
    }

    @Test
    void nonOpIsRefusedAndItsPacketsIgnored() throws Exception {
        // The word is added while still an op, then the player drops to permission level 0.
        type("/ct filter add teste", "op 0");
        try {
            for (String command : new String[]{"status", "chars", "checkkey", "clearcache", "testmode on", "filter list", "filter clear"}) {
                type("/ct " + command);
                assertEquals("[ChatTranslator] Sem permissao.", chat(0), command);
            }
            type("/ct moderation off");
            // The moderation branch is hidden from non-ops, so the parser treats the whole line as
            // unknown.
            assertEquals("Unknown command: ct moderation off", chat(0));
            PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("clear", ""));
            PacketDistributor.sendToServer(new ChatTranslatorServer.ModerationCommandPacket(false));
            PacketDistributor.sendToServer(new ChatTranslatorServer.ClearCachePacket());
            // After the tick, the filter still has its one word and moderation is still on, so all
            // three packets were ignored.
            host.tick();
            assertEquals(1, ChatTranslatorServer.FILTER_WORDS.size());
            assertTrue(ChatTranslatorServer.moderationEnabled);
        } finally {
            // Restoring op and clearing the filter runs even when an assertion fails.
            type("op 4", "/ct filter clear");
        }
    }
}
