/*
 * Runs standin.Host as a separate server process twice in one temporary game directory, feeding
 * console lines on stdin, and checks that the second run reports the key, filter and moderation
 * settings the first one saved.
 */
package com.example.chattranslator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** J2: the launcher's dedicated server, started twice in one game directory, loads what it saved. */
class ServerStartTest {

    static String server(Path gameDirectory, String... lines) throws IOException, InterruptedException {
        // The child uses the same java and class path as the test JVM and runs in the game
        // directory.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Host", "server")
                .directory(gameDirectory.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the lines marks the end of the console input.
        try (OutputStream in = process.getOutputStream()) {
            in.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        // Output is read to its end before waitFor, and the exit code must be 0, with the output
        // shown on failure.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void j02_dedicatedServerLoadsSavedKeyFilterAndModeration(@TempDir Path game) throws Exception {
        String first = server(game, "ct setkey abcdefghij", "ct filter add teste", "ct moderation default 0.5",
                "ct moderation category 0.3 Death, Harm & Tragedy", "ct moderation mincategories 2", "ct moderation off");
        assertTrue(first.contains("[CT] Servidor detectado."), first);

        String second = server(game, "ct status", "ct checkkey", "ct moderation list", "ct filter list");
        assertTrue(second.contains("[CT] Moderação: OFF | Threshold padrão: 0.5 | Min categorias: 2 | Cache: 0 entradas | Filtro: 1 palavras"), second);
        assertTrue(second.contains("[CT] API Key: abc*******hij"), second);
        // The category name with commas, spaces and & is kept whole.
        assertTrue(second.contains("- Death, Harm & Tragedy: 0.3"), second);
        assertTrue(second.contains("[CT] Filtro (1 palavras): teste"), second);
    }
}
