/*
 * Sends loading messages from the game to a launcher and receives its commands. When the working
 * directory yields an instance ID, messages go as asynchronous HTTP PUTs. Otherwise they go as
 * newline-delimited JSON over the local socket opened by connect, and anything sent before
 * connect, or after the socket closes, is dropped. A background reader turns "show" and "yeet"
 * messages into OurFunctions calls. Shared static state includes the socket streams, a 300 ms send
 * throttle, a lazily created Gson and a cached environment flag.
 */
package net.melsanex.launchertray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.ProgressManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.launchwrapper.Launch;

public class LauncherTray {

    static boolean disabled;
    /**
     * Comes from chtray.instance and is stamped onto every socket message. It is null when the
     * property is absent.
     */
    static String instanceUUID;

    private static Socket server;
    private static OutputStream streamWrite;
    private static InputStream streamRead;
    private static Gson gson;

    /**
     * Time of the last message that passed the throttle; zero lets the first message through.
     */
    private static long lastMessageTime = 0L;

    static void connect(int port) throws IOException {

        // Connected before returning, so a message sent straight after (init) finds the socket.
        server = new Socket(InetAddress.getLocalHost(), port);
        streamRead = server.getInputStream();
        streamWrite = server.getOutputStream();
        // Each read of up to 512 bytes is parsed as one JSON document. A message split across two
        // reads, or two messages in one read, fails to parse and is ignored.
        CompletableFuture.runAsync(() -> {


            try
            {
                while (server.isConnected() && !server.isClosed())
                {
                    byte[] input = new byte[512];
                    int read = streamRead.read(input);

                    // End of stream: the other side has closed the connection
                    if (read < 0) {
                        break;
                    }

                    if (read > 0) {
                        JsonParser parser = new JsonParser();
                        try {
                            JsonElement element = parser.parse(new String(input, 0, read));
                            if(element.isJsonObject()) {
                                JsonObject object = element.getAsJsonObject();
                                // A JSON object without a "message" key throws here, and the catch
                                // below discards it.
                                String message = object.get("message").getAsString();
                                if (message.equals("show")) {
                                    OurFunctions.showWindow();
                                } else if (message.equals("yeet")) {
                                    OurFunctions.kill();
                                }
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
            } catch (IOException e)
            {

            } finally {
                // Closing on any exit makes sendJsonObject's isClosed check drop later socket
                // messages.
                try { server.close(); } catch (IOException ignored) { }
            }

        });
    }

    /**
     * Recomputed on every call from the absolute working directory name. The name must be exactly
     * "mc-" plus 13 characters: "mc-abcdefghijklm" returns itself, while "mc-abc" or "game"
     * returns "".
     */
    public static String getInstanceID()
    {
        File file = new File("");
        String ID = file.getAbsoluteFile().getName();

        Pattern pattern = Pattern.compile("(mc-.{13})");
        Matcher matcher = pattern.matcher(ID);

        if (matcher.matches()) {
            ID = matcher.group(1);
        } else {
            ID = "";
        }

        return ID;
    }

    private static JsonElement toJson(Object obj)
    {
        // Created on first use and reused by every later call.
        if (gson == null)
        {
            gson = new Gson();
        }
        return gson.toJsonTree(obj);
    }

    static void sendInit() {
        sendText("init");
    }

    static void sendDone() {
        sendText("done");
    }

    private static void sendText(String text)
    {
        JsonObject jsonObject = new JsonObject();

        if (!getInstanceID().isEmpty())
        {
            jsonObject.addProperty("instance", HookLoader.instanceID);
        }

        jsonObject.addProperty("type", "message");
        jsonObject.addProperty("message", text);

        sendJsonObject(jsonObject, true);
    }

    /**
     * The iterator is drained into a list so Gson serialises the bars as a JSON array under
     * data.bars.
     */
    static void sendProgress(Iterator<ProgressManager.ProgressBar> progressBarIterator) {
        List<ProgressManager.ProgressBar> list = new ArrayList<ProgressManager.ProgressBar>();
        progressBarIterator.forEachRemaining(list::add);

        JsonObject jsonObject = new JsonObject();

        if (!getInstanceID().isEmpty())
        {
            jsonObject.addProperty("instance", HookLoader.instanceID);
        }

        jsonObject.addProperty("type", "progress");

        JsonObject data = new JsonObject();
        data.add("bars", toJson(list));
        jsonObject.add("data", data);

        // Not forced, so progress updates are subject to the 300 ms throttle.
        sendJsonObject(jsonObject, false);
    }

    private static void sendJsonObject(JsonObject jsonObject, boolean force) {

        // A non-forced message is sent only if more than 300 ms have passed since the last one.
        // With a last send at 1000 ms, a progress message at 1250 is dropped and one at 1301 goes
        // out. Forced init and done messages always pass and reset the timer.
        if (System.currentTimeMillis() > lastMessageTime + 300L || force)
        {
            lastMessageTime = System.currentTimeMillis();
            System.out.println(jsonObject.toString());
            if (!getInstanceID().isEmpty())
            {
                CompletableFuture.runAsync(() -> {
                    // The chtray.api property overrides the default endpoint.
                    String api = System.getProperty("chtray.api", "https://api.launcher-service.example/callbacks/minecraft/loading.php");
                    WebUtils.putWebResponse(api, LauncherTray.toJson(jsonObject).toString(), true, false);
                });
            } else {

                // With no live socket the message is silently lost.
                if (server == null || server.isClosed() || !server.isConnected())
                    return;

                jsonObject.addProperty("instance", instanceUUID);
                // Messages are newline-delimited
                try
                {
                    // Encoded with the platform default charset. Write failures are ignored.
                    streamWrite.write((toJson(jsonObject).toString() + "\n").getBytes());
                } catch (IOException ignored) { }
            }
        }
    }

    private static boolean deobfuscatedRead = false;
    private static boolean deobfuscated = false;

    static String getName(String deobfName, String obfName)
    {
        if (!deobfuscatedRead)
        {
            deobfuscated = (Boolean)Launch.blackboard.get("fml.deobfuscatedEnvironment");
            deobfuscatedRead = true;
        }

        return deobfuscated ? deobfName : obfName;
    }
}
