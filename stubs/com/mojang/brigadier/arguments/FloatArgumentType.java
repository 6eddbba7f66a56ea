// Stand-in for Brigadier (com.mojang:brigadier, not on Maven Central): a float within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class FloatArgumentType extends BoundedArgumentType<Float> {
    private FloatArgumentType(float min, float max) { super(min, max, Float::parseFloat); }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }
}
