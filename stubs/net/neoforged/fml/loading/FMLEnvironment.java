// Stand-in for FML's FMLEnvironment (not served here): the side, set by the host before the mod starts.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
