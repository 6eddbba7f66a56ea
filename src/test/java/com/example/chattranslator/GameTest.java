package com.example.chattranslator;

import net.neoforged.api.distmarker.Dist;
import standin.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Each test class is a fresh game (JVM) started through the stand-in host, in an emptied game directory. */
abstract class GameTest {
    static Host host;

    /** A fresh game: the game directory emptied, a saved cache written when one is given, the host started. */
    static void start(Dist dist, String savedCache) throws IOException {
        for (String dir : List.of("config", "logs", "world")) {
            if (!Files.exists(Path.of(dir))) continue;
            try (Stream<Path> walk = Files.walk(Path.of(dir))) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        if (savedCache != null) {
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "chattranslator_cache.json"), savedCache);
        }
        host = new Host(dist);
    }

    /** Lines as typed at the launcher, one tick each. */
    static void type(String... lines) throws InterruptedException {
        for (String line : lines) host.line(line);
    }

    static String chat(int line) {
        return host.chat().get(line);
    }

    /** Opens the dropdown of a chat line whose text is known, and picks an option ("EN" or "PT" first). */
    static void translate(int line, String text, String from) throws InterruptedException {
        int x = Math.min(8 + 6 * text.length(), 252) + 5;
        int top = 191 - 9 * line;
        type("hover 10 " + (top + 4), "click " + x + " " + (top + 4), "click " + (x + 5) + " " + (from.equals("EN") ? top - 16 : top - 2));
    }
}
