// Stand-in for Brigadier (com.mojang:brigadier, not on Maven Central): a line that does not parse.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
