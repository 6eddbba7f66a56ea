/*
 * Types ct commands at a dedicated server's console and checks the printed output and the config
 * files the commands save. console() returns only the lines one command added, joined by newlines,
 * which is "" when it printed nothing. The tests share one server and run in name order. j22 ends
 * with a reset so j24's status line sees defaults of 0.75 and 3, and j27 replaces the key j25 set.
 */
package com.example.chattranslator;

import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** J22–J25 and J27 at the console of a dedicated server. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServerConsoleTest extends GameTest {

    @BeforeAll
    static void startServer() throws Exception {
        start(Dist.DEDICATED_SERVER, null);
    }

    static String console(String line) throws InterruptedException {
        // Counting lines first lets the result hold only this command's output.
        int before = host.console.size();
        type(line);
        return String.join("\n", host.console.subList(before, host.console.size()));
    }

    static String moderationFile() throws Exception {
        return Files.readString(Path.of("config", "chattranslator_moderation.json"));
    }

    @Test
    void j22_moderationSettingsSavedAndBoundsRefused() throws Exception {
        // The off switch is saved at once as __enabled__ false.
        assertEquals("[CT] Moderação automática DESATIVADA.", console("ct moderation off"));
        assertTrue(moderationFile().contains("\"__enabled__\":false"));
        console("ct moderation on");
        console("ct moderation category 0.4 Toxic");
        console("ct moderation default 0.5");
        console("ct moderation mincategories 2");
        String list = console("ct moderation list");
        assertTrue(list.startsWith("[CT] Thresholds por categoria (padrão: 0.5, min categorias: 2):"), list);
        assertTrue(list.contains("- Toxic: 0.4\n- Insult: 0.75"), list);
        // The file holds the default, mincategories and enabled keys in this order.
        assertTrue(moderationFile().contains("\"__default__\":0.5,\"__mincategories__\":2,\"__enabled__\":true"));

        // The argument bounds refuse the value before any command runs, so the default stays 0.5
        // and min categories stays 2.
        assertEquals("Value 1.5 out of bounds (0.0 to 1.0)", console("ct moderation default 1.5"));
        assertEquals("Value 11 out of bounds (1 to 10)", console("ct moderation mincategories 11"));
        assertEquals("Value -1 out of bounds (0.0 to 1.0)", console("ct moderation category -1 Toxic"));
        assertEquals("Expected a number, found 'x'", console("ct moderation only x Toxic"));
        assertEquals(0.5f, ChatTranslatorServer.moderationDefaultThreshold);
        assertEquals(2, ChatTranslatorServer.moderationMinCategories);

        // Names are comma-separated and matched ignoring case and spaces: "insult" and "Violent"
        // get 0.6, the unmatched "nada" is reported as ignored, and other categories such as Toxic
        // are disabled.
        String only = console("ct moderation only 0.6 insult, Violent ,nada");
        assertTrue(only.contains("apenas: Insult, Violent (threshold 0.6)") && only.contains("ignoradas): nada"), only);
        assertTrue(only.endsWith("Min categorias ajustado para: 2"), only);
        list = console("ct moderation list");
        assertTrue(list.contains("- Toxic: desativado\n- Insult: 0.6") && list.contains("- Violent: 0.6"), list);

        // Reset brings back default 0.75, min 3 and Toxic at 0.75.
        console("ct moderation reset");
        list = console("ct moderation list");
        assertTrue(list.startsWith("[CT] Thresholds por categoria (padrão: 0.75, min categorias: 3):"), list);
        assertTrue(list.contains("- Toxic: 0.75"), list);
    }

    @Test
    void j23_filterWordsSaved() throws Exception {
        // The word takes the rest of the line and is lower-cased, so "Bad Word" is stored as "bad
        // word".
        assertEquals("[CT] Palavra adicionada ao filtro: 'bad word' (total: 1)", console("ct filter add Bad Word"));
        assertEquals("[\"bad word\"]", Files.readString(Path.of("config", "chattranslator_filter.json")));
        assertEquals("[CT] Filtro (1 palavras): bad word", console("ct filter list"));
        assertEquals("[CT] Palavra não encontrada no filtro: 'nada'", console("ct filter remove nada"));
        assertEquals("[CT] Palavra removida do filtro: 'bad word'", console("ct filter remove bad word"));
        console("ct filter add x");
        // Only "x" was left, so clear reports 1 removed.
        assertEquals("[CT] Filtro limpo. 1 palavras removidas.", console("ct filter clear"));
        assertEquals("[CT] Filtro (0 palavras): (vazio)", console("ct filter list"));
        assertEquals("[]", Files.readString(Path.of("config", "chattranslator_filter.json")));
    }

    @Test
    void j24_clearCacheStatusCheckKey() throws Exception {
        // A fresh server with no saved cache reports 0 removed and still writes "{}".
        assertEquals("[CT] Cache limpo. 0 entradas removidas.", console("ct clearcache"));
        assertEquals("{}", Files.readString(Path.of("config", "chattranslator_cache.json")));
        // These defaults depend on j22's reset and j23's clear having run before.
        assertTrue(console("ct status").startsWith(
                "[CT] Moderação: ON | Threshold padrão: 0.75 | Min categorias: 3 | Cache: 0 entradas | Filtro: 0 palavras"));
        assertEquals("[CT] API Key: nao configurada", console("ct checkkey"));
        // A bare "ct" stops on a node with no command and gets the dispatcher's incomplete-command
        // error.
        assertEquals("Incomplete command: ct", console("ct"));
    }

    @Test
    void j25_setKeySplitOverThreeFiles() throws Exception {
        // The 10-character key is saved in three parts under three folders: 3, 3 and 4 characters.
        assertEquals("[CT] API Key configurada: abc*******hij", console("ct setkey abcdefghij"));
        assertEquals("abc", Files.readString(Path.of("config", "ct", "k1.dat")));
        assertEquals("def", Files.readString(Path.of("logs", "ct", "k2.dat")));
        assertEquals("ghij", Files.readString(Path.of("world", "ct", "k3.dat")));
        assertEquals("[CT] API Key: abc*******hij", console("ct checkkey"));
    }

    @Test
    void j27_consoleLines() throws Exception {
        // Dashed console lines print nothing here, yet they take effect, as the following checkkey
        // shows.
        assertEquals("", console("ct-help"));
        assertEquals("", console("ct-setkey klmnopqrstu"));
        assertEquals("[CT] API Key: klm*******stu", console("ct checkkey"));
        assertEquals("", console("ct-checkkey"));
        // The dashed moderation line turns moderation off, and it is turned back on afterwards.
        console("ct-moderation off");
        assertTrue(console("ct status").startsWith("[CT] Moderação: OFF"));
        console("ct-moderation on");
        // An unmatched dashed name reaches the dispatcher and is reported as an unknown command.
        assertEquals("Unknown command: ct-unknown", console("ct-unknown"));
    }
}
