/*
 * Game-side actions driven by the injected step hook and by launcher commands. step hides the game
 * window on its first call and reports progress, done shows the window and reports completion, and
 * kill runs done before shutting the game down by reflection. Window control works only in socket
 * mode with a Windows LWJGL display. It reaches Display.getImplementation and that object's hwnd
 * field by reflection, then calls user32 through JNA. The display handle is set once in the static
 * initializer; hwndCache and hidden carry state between calls.
 */
package net.melsanex.launchertray;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import cpw.mods.fml.common.ProgressManager;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.lwjgl.opengl.Display;

public class OurFunctions {

    private static MethodHandle displayHandle;
    static boolean hidden = false;

    static {
        // Outside socket mode displayHandle stays null, so isReady turns every window call into a
        // no-op.
        if (HookLoader.instanceID.isEmpty() && LauncherTray.instanceUUID != null) {
            try {
                Method declaredMethod  = Display.class.getDeclaredMethod("getImplementation");
                declaredMethod.setAccessible(true);
                displayHandle = MethodHandles.lookup().unreflect(declaredMethod);
            } catch (NoSuchMethodException | IllegalAccessException e) {

            }
        }
    }

    public static boolean init() {
        LauncherTray.sendInit();
        return true;
    }

    public static void step() {
        // hidden keeps the hide to a single call. A later show does not reset it, so the window is
        // not hidden again.
        if (HookLoader.instanceID.isEmpty() && LauncherTray.instanceUUID != null && !hidden) {
            hideWindow();
            hidden = true;
        }
        LauncherTray.sendProgress(ProgressManager.barIterator());
    }


    public static void done() {
        // Shows the window whether or not it was ever hidden.
        if (HookLoader.instanceID.isEmpty() && LauncherTray.instanceUUID != null) {
            showWindow();
        }
        LauncherTray.sendDone();
    }

    public static void hideWindow() {
        changeWindow(true);
    }

    public static void showWindow() {
        changeWindow(false);
    }

    public static void changeWindow(boolean hide) {
        if(!isReady()) {
            return;
        }

        long hwndLong = getHwndLong();
        // -1 means the window handle could not be obtained.
        if (hwndLong == -1) return;

        WinDef.HWND hwnd = new WinDef.HWND(new Pointer(hwndLong));
        if (OurUser32.INSTANCE.IsWindow(hwnd)) {
            User32.INSTANCE.ShowWindow(hwnd, hide ? User32.SW_HIDE : User32.SW_SHOW);
            // Focus is set after both hide and show.
            User32.INSTANCE.SetFocus(hwnd);
        }
    }

    /**
     * -1 means not yet read. Once the value is read it is reused for every later call.
     */
    private static long hwndCache = -1;
    private static Object getDisplayImplementation() {
        try
        {
            Object implementation = displayHandle.invoke();
            // Any display implementation other than Windows yields null, which disables window
            // changes.
            if (!implementation.getClass().getCanonicalName().equals("org.lwjgl.opengl.WindowsDisplay")) {
                return null;
            }
            return implementation;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return null;
        }
    }


    private static long getHwndLong() {
        if (!isReady())
        {
            return -1;
        }

        if (hwndCache != -1) return hwndCache;

        Object display = getDisplayImplementation();
        if (display == null)
        {
            return -1;
        }
        try
        {
            Field hwndField = display.getClass().getDeclaredField("hwnd");
            hwndField.setAccessible(true);
            // If the field lookup fails, hwndCache stays -1 and the next call tries again.
            hwndCache = hwndField.getLong(display);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return hwndCache;
    }


    /**
     * Loads user32 with the default Win32 options so IsWindow can be called.
     */
    public interface OurUser32 extends User32
    { //User32.dll definition, boolean isWindow(HWND hwnd)
        OurUser32 INSTANCE = Native.loadLibrary("user32", OurUser32.class, W32APIOptions.DEFAULT_OPTIONS); //Sets instance to user32.dll

        @Override
        boolean IsWindow(WinDef.HWND hWnd);
    }
    public static void kill() {

        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            // getName picks between the readable and mapped method names according to the
            // environment.
            Method shutdownMC = minecraftClass.getDeclaredMethod(LauncherTray.getName("shutdown", "func_71400_g"));
            Method getMinecraft = minecraftClass.getDeclaredMethod(LauncherTray.getName("getMinecraft", "func_71410_x"));

            Object mc = getMinecraft.invoke(null);

            // done runs first so the window is shown and "done" is sent before the game shuts
            // down.
            done();
            shutdownMC.invoke(mc);

        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private static boolean isReady() {
        return displayHandle != null;
    }
}
