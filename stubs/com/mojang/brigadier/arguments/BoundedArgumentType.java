// Stand-in for Brigadier (com.mojang:brigadier, not on Maven Central): what its float and integer
// arguments share: a number read from one word, refused outside its bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

abstract class BoundedArgumentType<T extends Comparable<T>> implements ArgumentType<T> {
    private final T minimum;
    private final T maximum;
    private final Function<String, T> parser;

    BoundedArgumentType(T minimum, T maximum, Function<String, T> parser) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.parser = parser;
    }

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readWord();
        T value;
        try {
            value = parser.apply(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a number, found '" + word + "'");
        }
        if (value.compareTo(minimum) < 0 || value.compareTo(maximum) > 0)
            throw new CommandSyntaxException("Value " + word + " out of bounds (" + minimum + " to " + maximum + ")");
        return value;
    }
}
