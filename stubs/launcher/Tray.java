// Stand-in for the launcher's tray program (not served by any registry), and with "web" first for its
// web callback. Tray: java launcher.Tray PORT; it prints each line the mod sends and sends each line
// typed on standard input as {"message":"<line>"}. Web callback: java launcher.Tray web PORT; it takes
// PUTs on this machine's loopback, prints the path and body of each and answers 200.
package launcher;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Tray
{
    public static void main(String[] args) throws Exception
    {
        if (args[0].equals("web"))
        {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
            http.createContext("/", exchange -> {
                System.out.println(exchange.getRequestURI().getPath() + " " + new String(ByteStreams.toByteArray(exchange.getRequestBody())));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            http.start();
            return;
        }
        Socket game = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLocalHost()).accept();
        new Thread(() -> {
            try
            {
                BufferedReader fromGame = new BufferedReader(new InputStreamReader(game.getInputStream()));
                for (String line; (line = fromGame.readLine()) != null; ) System.out.println(line);
            } catch (Exception ignored) { }
        }).start();
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        OutputStream toGame = game.getOutputStream();
        for (String line; (line = typed.readLine()) != null; )
        {
            JsonObject message = new JsonObject();
            message.addProperty("message", line);
            toGame.write((message + "\n").getBytes());
        }
    }
}
