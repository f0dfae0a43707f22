/*
 * Checks the mod's two reporting channels from outside. The first test acts as the tray on a
 * socket, expecting exact JSON lines for init, each progress step and done from a child game JVM,
 * then checks which replies end it. The second calls LauncherTray in this JVM to test an init sent
 * just after connect. The third acts as the web callback over HTTP and expects each message as a
 * PUT.
 */
package net.melsanex.launchertray;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts the game stand-in with the coremod in its own JVM, through Launch as FML would.
 */
public class LauncherTrayTest {

    private static Process startGame(File dir, String... properties) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dfml.coreMods.load=net.melsanex.launchertray.HookLoader"));
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("net.minecraft.launchwrapper.Launch", "modA", "modB"));
        return new ProcessBuilder(command).directory(dir).inheritIO().start();
    }

    @Test
    public void trayGetsInitProgressAndDoneAndOnlyYeetEndsTheGame() throws Exception
    {
        // Port 0 lets the system pick a free port, which the game gets through chtray.port.
        try (ServerSocket tray = new ServerSocket(0, 1, InetAddress.getLocalHost()))
        {
            Process game = startGame(new File("."), "-Dchtray.port=" + tray.getLocalPort(), "-Dchtray.instance=tray-42");
            try (Socket socket = tray.accept())
            {
                // Each readLine then fails after 10 s instead of hanging when the game sends fewer
                // lines than expected.
                socket.setSoTimeout(10000);
                BufferedReader fromGame = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                assertEquals("{\"type\":\"message\",\"message\":\"init\",\"instance\":\"tray-42\"}", fromGame.readLine());
                assertEquals("{\"type\":\"progress\",\"data\":{\"bars\":[{\"title\":\"Loading\",\"steps\":2,\"step\":1,\"message\":\"modA\"}]},\"instance\":\"tray-42\"}", fromGame.readLine());
                assertTrue(fromGame.readLine().contains("\"step\":2"));
                assertEquals("{\"type\":\"message\",\"message\":\"done\",\"instance\":\"tray-42\"}", fromGame.readLine());

                // Lines the mod ignores leave the game running; each goes in its own read.
                OutputStream toGame = socket.getOutputStream();
                for (String ignored : new String[]{"{\"message\":\"unknown\"}\n", "{\"other\":\"yeet\"}\n", "yeet\n"})
                {
                    toGame.write(ignored.getBytes());
                    // waitFor returning false means the game is still running half a second after
                    // the line.
                    assertFalse(game.waitFor(500, TimeUnit.MILLISECONDS));
                }

                toGame.write("{\"message\":\"yeet\"}\n".getBytes());
                assertTrue(fromGame.readLine().contains("\"message\":\"done\""));
                assertTrue(game.waitFor(10, TimeUnit.SECONDS));
            } finally
            {
                // Runs even when an assertion fails, so no game JVM outlives the test.
                game.destroyForcibly();
            }
        }
    }

    @Test
    public void initSentRightAfterConnectReachesTheTray() throws Exception
    {
        try (ServerSocket tray = new ServerSocket(0, 1, InetAddress.getLocalHost()))
        {
            // A first send with no tray loads the classes, so the second follows connect at once.
            LauncherTray.sendInit();
            LauncherTray.connect(tray.getLocalPort());
            LauncherTray.sendInit();
            // The tray accepts only after both sends, so the test relies on the connection waiting
            // in the backlog and the init line reaching the tray anyway.
            try (Socket socket = tray.accept())
            {
                socket.setSoTimeout(2000);
                assertTrue(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().contains("\"message\":\"init\""));
            }
        }
    }

    @Test
    public void webModePutsEachMessageWithTheFolderAsInstance() throws Exception
    {
        BlockingQueue<String> puts = new LinkedBlockingQueue<>();
        HttpServer callback = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        callback.createContext("/", exchange -> {
            puts.add(exchange.getRequestMethod() + " " + new String(ByteStreams.toByteArray(exchange.getRequestBody())));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        callback.start();
        // No chtray.instance is given here, so the expected instance is this folder's name.
        File dir = new File(Files.createTempDirectory("web").toFile(), "mc-abcdefghijklm");
        assertTrue(dir.mkdir());
        Process game = startGame(dir, "-Dchtray.api=http://localhost:" + callback.getAddress().getPort() + "/loading");
        try
        {
            List<String> got = new ArrayList<>();
            for (int i = 0; i < 4; i++)
            {
                // poll returns null after 10 s without a PUT, which makes the next line fail with
                // a NullPointerException.
                String put = puts.poll(10, TimeUnit.SECONDS);
                assertTrue(put.startsWith("PUT "));
                JsonObject message = new JsonParser().parse(put.substring(4)).getAsJsonObject();
                assertEquals("mc-abcdefghijklm", message.get("instance").getAsString());
                // Progress messages carry no message field, so their type is recorded instead; the
                // four PUTs are init, two steps and done.
                got.add(message.has("message") ? message.get("message").getAsString() : message.get("type").getAsString());
            }
            got.sort(null);
            assertEquals(Arrays.asList("done", "init", "progress", "progress"), got);
        } finally
        {
            game.destroyForcibly();
            callback.stop(0);
        }
    }
}
