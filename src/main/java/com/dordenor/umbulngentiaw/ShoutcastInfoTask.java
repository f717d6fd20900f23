package com.dordenor.umbulngentiaw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page (/7.html) of the Shoutcast server of a live
 * stream, run with the stream's URL.  The page's body holds the fields
 * current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title, separated by commas.  Bad HTML or a
 * failed fetch gives ShoutcastMetadata.empty().
 */
public class ShoutcastInfoTask
        extends TrackInfoTask<String>
        {
    private static final int
        TIMEOUT_MILLISECS
            = 10000;

    public ShoutcastInfoTask(MetadataListener listener)
        {
        super(listener);
        }

    @Override
    protected AudioItem doInBackground(String... urls)
        {
        AudioItem item = new AudioItem(urls[0], null, null, AudioItem.Type.LIVE_STREAM);
        try {
            metadata = parse(fetch(new URL(new URL(urls[0]), "/7.html")));
            }
        catch (IOException | RuntimeException ex)
            {
            ex.printStackTrace();
            metadata = ShoutcastMetadata.empty();
            }
        return item;
        }

    private String fetch(URL url) throws IOException
        {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // A Shoutcast server sends the stream itself, not the page, to a
        // client that is not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (! isCancelled() && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return out.toString("UTF-8");
            }
        finally
            {
            connection.disconnect();
            }
        }

    /**
     * @param  html             the status page
     *
     * @return  its fields, or ShoutcastMetadata.empty() when it does not
     *          hold them
     *
     * @throws NumberFormatException  for a field that is not a number
     */
    private static ShoutcastMetadata parse(String html)
        {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start)
            return ShoutcastMetadata.empty();
        // The song title is last, and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return ShoutcastMetadata.empty();
        // A field that is not a number throws, which gives empty() too.
        return new ShoutcastMetadata(
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
        }
    } // end public class ShoutcastInfoTask
