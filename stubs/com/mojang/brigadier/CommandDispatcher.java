// Stand-in for Brigadier (com.mojang:brigadier, not on Maven Central): a command tree that parses a
// line word by word (literals, typed arguments with their bounds, requirements) and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        ArgumentBuilder<S> node = root;
        CommandSyntaxException error = null;
        while (reader.canRead()) {
            int start = reader.getCursor();
            if (node != root) {
                if (reader.peek() != ' ') break;
                reader.skip();
            }
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.getChildren()) {
                if (!child.getRequirement().test(source)) continue;
                reader.setCursor(node == root ? start : start + 1);
                try {
                    if (child.parse(reader, context)) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            node = next;
            error = null;
            context.withCommand(node.getCommand());
        }
        return new ParseResults<>(context, reader, error);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.error != null) throw parse.error;
            throw new CommandSyntaxException("Unknown command: " + parse.getReader().getString());
        }
        // A line that ends on a node with no command throws "Incomplete command" here; Brigadier
        // throws its unknown-command error instead.
        if (parse.getContext().getCommand() == null)
            throw new CommandSyntaxException("Incomplete command: " + parse.getReader().getString());
        return parse.getContext().getCommand().run(parse.getContext().build());
    }
}
