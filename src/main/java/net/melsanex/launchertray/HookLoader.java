/*
 * A Forge loading plugin that connects to the launcher tray and announces the game to it. Its
 * constructor reads the system properties chtray.port and chtray.instance, opens the tray socket
 * when a port is given, and stores the instance ID taken from the working directory. Then it sends
 * the init message. It also registers two bytecode transformers by class name.
 */
package net.melsanex.launchertray;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

@SuppressWarnings("unused")
@IFMLLoadingPlugin.Name("ServerProgressCore")
@IFMLLoadingPlugin.TransformerExclusions("net.melsanex.launchertray")
@IFMLLoadingPlugin.SortingIndex (9001)
public class HookLoader implements IFMLLoadingPlugin
{

    // Empty when the working directory name has no match; OurFunctions uses the empty case
    // together with a non-null instanceUUID to enable window control.
    public static String instanceID = "";
    boolean sent = false;
    public HookLoader() {

        String port = System.getProperty("chtray.port");
        LauncherTray.instanceUUID = System.getProperty("chtray.instance");
        // A missing or empty port skips the socket. A non-numeric port or a refused connection is
        // swallowed, so disabled stays unchanged.
        if (port != null && !port.isEmpty())
        {
            try
            {
                System.out.println("Connecting on port " + port);
                LauncherTray.connect(Integer.parseInt(port));
                LauncherTray.disabled = false;
            } catch (Throwable ignored) { }
        }

        instanceID = LauncherTray.getInstanceID();

        // Runs after connect so that, in socket mode, the init message finds an open connection.
        sent = OurFunctions.init();
    }

    public String[] getASMTransformerClass()
    {
        return new String[]{"net.melsanex.launchertray.StepTransformer", "net.melsanex.launchertray.MinecraftTransformer"};
    }

    @Override
    public String getModContainerClass()
    {
        return null;
    }

    @Override
    public String getSetupClass()
    {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data)
    {

    }

    @Override
    public String getAccessTransformerClass()
    {
        return null;
    }
}
