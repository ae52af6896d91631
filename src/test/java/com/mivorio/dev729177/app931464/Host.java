package com.mivorio.dev729177.app931464;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start example: a local web server that the JVM reaches as
 * its HTTP proxy, so the app's http://...example.com/... addresses are answered from
 * src/test/resources/web/HOST/PATH, and media info for every data source of the media player
 * shadow.
 */
public final class Host {

    /** Where the served files are: one folder per host name. */
    static final Path WEB = Paths.get("src/test/resources/web");

    /** Duration the media player shadow gives every track, in ms. */
    public static final int TRACK_MILLIS = 60000;

    /**
     * Created on the first setUp() and kept for the rest of the JVM, so every later test reuses
     * the same server and port.
     */
    private static HttpServer server;

    /** A response to a URL whose query is "hold" sends half its body, then waits for this (at most 10 s). */
    private static volatile CountDownLatch held = new CountDownLatch(1);

    private Host() {
    }

    /** Starts the web server once, points the JVM's proxy at it and sets up the media player shadow. */
    public static synchronized void setUp() throws IOException {
        // Installed on every call, outside the once-only block, so each test that calls setUp()
        // gets a 60000 ms duration for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        if (server == null) {
            // Port 0 lets the system pick a free port; the real one is read back from getAddress()
            // for the proxy setting.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                URI uri = exchange.getRequestURI();
                // A proxied request carries the absolute URL, so getHost() is set; a direct
                // request carries only the path, so the Host header is used with its port
                // stripped, e.g. "radio1.example.com:8000" gives "radio1.example.com".
                String host = uri.getHost() != null ? uri.getHost()
                        : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
                // After normalize(), a path with ".." that leaves WEB fails startsWith(WEB) and
                // gets a 404 like a missing file.
                Path file = WEB.resolve(host + uri.getPath()).normalize();
                // Directories also give null here and so a 404.
                byte[] body = file.startsWith(WEB) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                // the Content-Type a web server would give the file
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                // For an unknown extension no Content-Type is sent at all.
                if (body != null && type != null) {
                    exchange.getResponseHeaders().set("Content-Type", type);
                }
                // A length of -1 sends the 404 with no body; a 200 carries the exact file length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        // Only the exact query "hold" splits the body, e.g. 7 bytes sends 3 now
                        // and 4 after release().
                        int half = "hold".equals(uri.getQuery()) ? body.length / 2 : body.length;
                        // Read before the first half goes out, so a release() after this point
                        // still frees this response even though it has already swapped in a new
                        // latch.
                        CountDownLatch latch = held;
                        out.write(body, 0, half);
                        if (half < body.length) {
                            // Flushed so the client really receives the first half while this
                            // thread waits.
                            out.flush();
                            try {
                                // After 10 s without release() the rest is sent anyway, so a held
                                // response always completes.
                                latch.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // Keeps the interrupt flag for the server's thread; the rest of
                                // the body is still written.
                                Thread.currentThread().interrupt();
                            }
                        }
                        out.write(body, half, body.length - half);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        // Re-set on every call, which also restores the port after a test points the proxy
        // elsewhere. Only plain http goes through it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The app's services as the host runs them: one instance per class. */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** The intents the screens bind with: Robolectric lists them among the started ones. */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Keeps counting across startServices() calls, so start ids only grow.
     */
    private static int startId;

    /**
     * Plays the host's part for the app's services from now on: the screens' bindService(..) of
     * AudioService and SoundboardService reaches a real instance, and runServices() hands every
     * startService(..) intent to its service.
     */
    public static void startServices() {
        // Only forgets the old instances; they are not destroyed.
        services.clear();
        bindIntents.clear();
        bindable(AudioService.class, "com.mivorio.dev729177.app931464.audio.action.START");
        bindable(SoundboardService.class, "com.mivorio.dev729177.app931464.soundboard.action.START");
    }

    private static void bindable(Class<? extends Service> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, cls);
        // FilterComparison matches intents by action, component and the like but not extras, so
        // runServices() can tell these intents apart from started ones.
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind runs once here, and that one binder answers every later bindService(..) with this
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
    }

    /** The running instance of a service class, created on first use. */
    public static Service service(Class<?> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Only onCreate runs; onStartCommand comes later from runServices().
            service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /**
     * Hands the intents started since the last call (not the bind intents) to their services'
     * onStartCommand, in order.
     */
    public static void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric also records bind intents as started services; those are skipped.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                // Start ids go 1, 2, 3, ... across all services.
                service(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Runs the main looper and the started services (whose background work runs on its own
     * threads) until the condition holds; fails after 10 s.
     */
    public static void runUntil(BooleanSupplier done) throws Exception {
        // 1000 rounds of a 10 ms sleep give the 10 s limit, plus the time the work itself takes.
        for (int i = 0; i < 1000; i++) {
            runServices();
            // Runs what the services' threads posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Gives a bundled asset artist, album and year tags for MediaMetadataRetriever (the media
     * shadow knows a descriptor by its offset, which is distinct for each asset in the package).
     */
    public static void tagAsset(String name, String artist, String album, String year) throws IOException {
        long offset;
        try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            offset = descriptor.getStartOffset();
        }
        // Every descriptor is named by its start offset alone, so any descriptor opened at this
        // offset reads these tags.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Lets the held responses finish; later ones are held again. */
    public static void release() {
        // Swapped before the countdown: responses that start after this point take the new latch
        // and are held again.
        CountDownLatch latch = held;
        held = new CountDownLatch(1);
        latch.countDown();
    }
}
