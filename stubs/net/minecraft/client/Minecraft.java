// Stand-in for the game (Minecraft, not served by any registry): it loads the mods named in its
// arguments as FML does, one progress step each, then runs until shutdown() is called.
package net.minecraft.client;

import cpw.mods.fml.common.ProgressManager;

public class Minecraft
{
    private static Minecraft instance;
    private final String[] mods;
    private volatile boolean running = true;

    private Minecraft(String[] mods)
    {
        this.mods = mods;
    }

    public static void main(String[] args) throws InterruptedException
    {
        instance = new Minecraft(args);
        instance.run();
    }

    public static Minecraft getMinecraft()
    {
        return instance;
    }

    public void run() throws InterruptedException
    {
        startGame();
        while (running)
        {
            Thread.sleep(50);
        }
        System.out.println("Stopping!");
        System.exit(0);
    }

    private void startGame() throws InterruptedException
    {
        ProgressManager.ProgressBar bar = ProgressManager.push("Loading", mods.length);
        for (String mod : mods)
        {
            Thread.sleep(400);
            bar.step(mod);
        }
        ProgressManager.pop(bar);
    }

    public void shutdown()
    {
        running = false;
    }
}
