// Stand-in for Brigadier (com.mojang:brigadier, not on Maven Central): the context filled while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Brigadier's, withArgument takes a bare value, not a ParsedArgument, and returns nothing.
 */
public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();
    private Command<S> command;

    public CommandContextBuilder(S source) { this.source = source; }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withCommand(Command<S> command) { this.command = command; }
    public CommandContext<S> build() { return new CommandContext<>(source, Map.copyOf(arguments)); }
}
