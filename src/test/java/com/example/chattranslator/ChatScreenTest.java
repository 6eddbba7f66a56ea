package com.example.chattranslator;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** J11–J14 and J16–J19: the chat screen of the client start, with no API key set. */
class ChatScreenTest extends GameTest {

    @BeforeAll
    static void startClient() throws Exception {
        start(Dist.CLIENT, null);
    }

    @Test
    void j11_hoverShowsButtonAndPreviewInTheGameLanguage() throws Exception {
        type("chat Steve hi", "chat Alex bye", "hover 10 186");
        assertEquals(List.of("hi", "⇄ Translate"), host.overlay());
        // The button is relabelled in the new language without hovering again.
        type("lang pt_br");
        assertEquals("⇄ Traduzir", host.overlay().get(1));
        // At x 400 no line is hovered, so the overlay is empty.
        type("lang en_us", "hover 400 186");
        assertTrue(host.overlay().isEmpty());
    }

    @Test
    void j12_dropdownOpensAndClosesOnAClickElsewhereOrWhenTheMouseLeaves() throws Exception {
        // For "<Steve> hi" (10 characters), translate() would click at x = 8 + 6·10 + 5 = 73, so
        // 75 opens the same dropdown.
        type("chat Steve hi", "hover 10 195", "click 75 195");
        assertEquals(List.of("\"hi\"", "EN → PT   English to Portuguese", "PT → EN   Portuguese to English"), host.overlay());
        type("click 80 150");
        assertFalse(host.overlay().contains("\"hi\""));
        assertEquals("<Steve> hi", chat(0));
        type("click 75 195", "hover 400 20");
        assertTrue(host.overlay().isEmpty());
    }

    @Test
    void j13_offlineReplyUnderTheOriginalWithSoundAndNoCharacters() throws Exception {
        // Counters are read first because earlier tests in this shared game may already have moved
        // them.
        int sounds = Minecraft.getInstance().getSoundManager().played.size();
        long chars = ChatTranslator.charCount;
        type("chat Steve mano", "chat Alex vlw");
        // With no key the reply still arrives, plays one sound and counts no characters.
        translate(0, "<Alex> vlw", "PT");
        assertEquals("  └─ [PT→EN] thanks", chat(0));
        assertEquals("<Alex> vlw", chat(1));
        assertEquals(sounds + 1, Minecraft.getInstance().getSoundManager().played.size());
        assertEquals(chars, ChatTranslator.charCount);
        // After the first reply, Steve's line is at index 2; its reply goes in just below it, not
        // at the newest position.
        translate(2, "<Steve> mano", "PT");
        assertEquals("  └─ [PT→EN] bro", chat(2), "placed directly under its original");
        assertEquals("<Steve> mano", chat(3));
        type("hover 10 195");
        assertEquals(List.of("thanks", "⇄ Retranslate"), host.overlay(), "a reply's hover targets its original");
    }

    @Test
    void j14_testModeAnswersWithoutTheServer() throws Exception {
        long chars = ChatTranslator.charCount;
        type("/ct testmode on", "chat Steve good morning everyone");
        translate(0, "<Steve> good morning everyone", "EN");
        type("/ct testmode off", "hover 10 177");
        assertEquals("  └─ [EN→PT] good morning everyone [PT]", chat(1));
        assertEquals(chars, ChatTranslator.charCount);
        assertEquals(List.of("good morning everyone [PT]", "⇄ Retranslate"), host.overlay(), "marked as translated");
    }

    @Test
    void j16_retranslateFlipsTheDirectionAndReplacesTheReply() throws Exception {
        type("/ct testmode on", "chat Steve hi");
        translate(0, "<Steve> hi", "EN");
        assertEquals("  └─ [EN→PT] oi", chat(0));
        type("hover 10 186");
        assertEquals("⇄ Retranslate", host.overlay().get(1));
        // Retranslate asks for the reverse direction; the old EN→PT reply is removed and the PT→EN
        // one takes its place under the original.
        type("click 75 186", "/ct testmode off");
        assertEquals("  └─ [PT→EN] hi [EN]", chat(1));
        assertEquals("<Steve> hi", chat(2));
        assertFalse(host.chat().contains("  └─ [EN→PT] oi"));
    }

    @Test
    void j17_noAnswerTimesOutAfterTenSeconds() throws Exception {
        type("chat Steve where are you going");
        translate(0, "<Steve> where are you going", "EN");
        type("hover 10 195");
        assertTrue(host.overlay().get(1).endsWith(" Translating..."), host.overlay().toString());
        // Waiting 9 seconds and then 2 more places the timeout between 9 and 11 seconds after the
        // request.
        type("wait 9");
        assertNotEquals("[ChatTranslator] Timeout — tente novamente.", chat(0));
        type("wait 2");
        assertEquals("[ChatTranslator] Timeout — tente novamente.", chat(0));
        type("hover 10 186");
        assertEquals("⇄ Translate", host.overlay().get(1));
    }

    @Test
    void j18_repliesLeaveWithTheirOriginal() throws Exception {
        type("chat Steve hi");
        translate(0, "<Steve> hi", "EN");
        // Lines are added until Steve's original leaves the chat, with a cap of 100 rounds.
        for (int i = 0; i < 100 && host.chat().contains("<Steve> hi"); i++) type("chat Zed line " + i);
        // One line fewer than a full chat, and no └─ line left, shows the reply went out together
        // with its original.
        assertEquals(99, host.chat().size());
        assertTrue(host.chat().stream().noneMatch(line -> line.contains("└─")));
    }

    @Test
    void j19_filterBlockedReleasesPendingTranslations() throws Exception {
        type("chat Steve where do we go now");
        translate(0, "<Steve> where do we go now", "EN");
        // A server packet carrying the pending text ends that translation with the blocked notice.
        PacketDistributor.sendToPlayer(host.serverPlayer, new ChatTranslatorServer.FilterBlockedPacket("where do we go now"));
        type("hover 10 186");
        assertEquals("[ChatTranslator] Mensagem bloqueada pelo filtro.", chat(0));
        assertEquals("⇄ Translate", host.overlay().get(1));
    }

    @Test
    void j26_testApiWithoutAKey() throws Exception {
        type("/ct testapi", "wait 1");
        assertEquals("[ERRO] API Key não configurada! Use ct-setkey <CHAVE>", chat(0));
    }
}
