// Stand-in for launchwrapper's start (not served by any registry), doing FML's part and no more: it
// creates the coremods named in -Dfml.coreMods.load, registers their transformers and starts the game.
package net.minecraft.launchwrapper;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.HashMap;
import java.util.Map;

public class Launch
{
    public static Map<String, Object> blackboard = new HashMap<String, Object>();

    public static void main(String[] args) throws Exception
    {
        blackboard.put("fml.deobfuscatedEnvironment", true);
        LaunchClassLoader loader = new LaunchClassLoader(LaunchClassLoader.classPath());
        for (String coreMod : System.getProperty("fml.coreMods.load", "").split(","))
        {
            if (coreMod.isEmpty()) continue;
            IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) loader.loadClass(coreMod).newInstance();
            for (String transformer : plugin.getASMTransformerClass())
            {
                loader.registerTransformer(transformer);
            }
        }
        loader.loadClass("net.minecraft.client.Minecraft").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
