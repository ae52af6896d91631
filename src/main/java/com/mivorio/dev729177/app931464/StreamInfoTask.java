package com.mivorio.dev729177.app931464;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's SHOUTcast status page, 7.html, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
final class StreamInfoTask extends AsyncWorker<String, TrackMetadata> {

    /**
     * Gets the outcome on the main thread.
     */
    interface Listener {

        /**
         * @param metadata The stream's status; TrackMetadata.empty() after a failure.
         */
        void onMetadata(TrackMetadata metadata);

        /**
         * Called before onMetadata(TrackMetadata.empty()) when the lookup failed.
         * @param url The URL given to execute(..).
         * @param code -1: the server has no status page; -2: network error, worth a retry;
         *             -3: the page is not a status page.
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            // The status page is on the stream's own server (scheme, host and port).
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                TrackMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null) errorCode = -3;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadata(metadata);
    }

    /**
     * @return The page's status, or null when it is not a 7.html page.
     */
    static TrackMetadata parse(String page) {
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length != 7) return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
                values[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
