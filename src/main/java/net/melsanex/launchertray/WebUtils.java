/*
 * Sends one HTTP PUT with a UTF-8 body, typed as JSON or plain text, and reads the whole reply
 * back as UTF-8.
 */
package net.melsanex.launchertray;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtils {

    /**
     * PUTs data to url and returns the response body; an I/O failure is thrown unchecked to the
     * caller.
     */
    static String putWebResponse(String url, String data, boolean json, boolean useCaches)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", json ? "application/json" : "text/plain");
            connection.setUseCaches(useCaches);
            // Without setDoOutput(true), getOutputStream throws a ProtocolException instead of
            // opening the request body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(data.getBytes("UTF-8"));
            }
            // For a status of 400 or more getInputStream throws an IOException, so such replies
            // also reach the caller as UncheckedIOException.
            try (InputStream in = connection.getInputStream())
            {
                return new String(ByteStreams.toByteArray(in), "UTF-8");
            }
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
